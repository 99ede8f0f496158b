/*
 * Main-thread actions that the web bridge posts for the page. Action 0 opens the company chooser,
 * 1 turns on edge-to-edge layout, and any other value (the bridge sends 2) asks for notification
 * permission. Actions 0 and 2 do nothing while no activity is open.
 */
package unnamed;

import pro.opencrm.app.MainActivity;

public final class UiTask implements Runnable {
    public final int action;

    public UiTask(int action) {
        this.action = action;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                {
                    MainActivity activity = WebViewManager.activity;
                    if (activity != null) {
                        activity.showCompanyChooser();
                    }
                    return;
                }
            case 1:
                {
                    // Edge-to-edge mode is switched on once the page asks for insets
                    if (!WebViewManager.edgeToEdge) {
                        // Setting the flag first means later calls skip this whole block, so the
                        // preference write and applyInsets run at most once per switch to edge-to-edge,
                        // even if no activity was open at that time.
                        WebViewManager.edgeToEdge = true;
                        MainActivity current = WebViewManager.activity;
                        if (current != null) {
                            CabStore.INSTANCE.getPrefs(current).edit().putBoolean("edge", true).apply();
                            current.applyInsets();
                        }
                    }
                    return;
                }
            default:
                {
                    MainActivity activity = WebViewManager.activity;
                    if (activity != null) {
                        activity.requestNotifications(true);
                    }
                    return;
                }
        }
    }
}
