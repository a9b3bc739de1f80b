package eu.melvetra.android.logging_lib;

public final class R {
  private R() {}
}
