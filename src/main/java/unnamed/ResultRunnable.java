/*
 * Runs one of two deferred actions on a posted payload: closing an HTTP connection, or showing an
 * update offer in the current activity.
 */
package unnamed;

import java.net.HttpURLConnection;

import pro.opencrm.app.MainActivity;

public final class ResultRunnable implements Runnable {
    public final int kind;
    public final Object payload;

    public ResultRunnable(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            // Kind 0 treats the payload as an HttpURLConnection and ignores any error from
            // disconnect, so closing a connection that is already dead is harmless.
            case 0:
                try {
                    ((HttpURLConnection) this.payload).disconnect();
                } catch (Exception unused) {
                }
                return;
            default:
                // Any other kind shows the UpdateInfo payload, and does nothing if no activity is
                // registered.
                MainActivity mainActivity = WebViewManager.activity;
                if (mainActivity != null) {
                    mainActivity.showUpdate((UpdateInfo) this.payload, true);
                }
                return;
        }
    }
}
