package com.solvania.sdk.listeners;

/**
 * A document type tapped in a list, as its raw name.
 */
public interface TypeClickListener {
    void onTypeSelected(String type);
}
