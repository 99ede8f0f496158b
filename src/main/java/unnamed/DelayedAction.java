/*
 * Runnable posted to the activity's handler that carries out one of four deferred jobs chosen by
 * mode. Each job rechecks the activity's state when it finally runs, because the screen may have
 * changed or the activity may have been destroyed in the meantime.
 */
package unnamed;

import android.os.Handler;

import pro.opencrm.app.MainActivity;

public final class DelayedAction implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public DelayedAction(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                // Reloads only while the offline screen is showing and the activity is resumed,
                // then restarts offlineTimeout for 15 seconds; removing it first keeps a single
                // pending timeout.
                if (AppHelpers.areEqual(activity.screen, "offline") && activity.resumed) {
                    WebViewManager.reloadPage();
                    Handler handler = activity.handler;
                    Runnable offlineTimeout = activity.offlineTimeout;
                    handler.removeCallbacks(offlineTimeout);
                    handler.postDelayed(offlineTimeout, 15000L);
                }
                break;
            case 1:
                if (!activity.isDestroyed() && WebViewManager.webView == null) {
                    activity.setupWebView();
                }
                break;
            case 2:
                if (!activity.isDestroyed()) {
                    UpdateManager.checkForUpdate(activity, true);
                }
                break;
            default:
                // Mode 3 is posted by NetworkStateCallback when a network becomes available; it
                // reloads without the resumed check.
                if (AppHelpers.areEqual(activity.screen, "offline")) {
                    WebViewManager.reloadPage();
                }
                break;
        }
    }


}
