/*
 * Holds one process-wide instance, created lazily under the class lock, whose flag records whether
 * the React side has reported itself ready.
 */
package eu.calvinix.android;

public class AppStateManager {

    private static AppStateManager instance;
    private boolean reactReady = false;

    private AppStateManager() { }

    public static synchronized AppStateManager getInstance() {
        if (instance == null) {
            instance = new AppStateManager();
        }
        return instance;
    }

    public boolean isReactReady() {
        return reactReady;
    }

    public void setReactReady(boolean isReady) {
        this.reactReady = isReady;
    }
}
