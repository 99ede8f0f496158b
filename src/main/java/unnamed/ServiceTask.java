/*
 * Runs on the main looper after the web bridge changes a key, and either logs out or enables the
 * notification service. Action 0 comes from a page logout and any other value from a newly stored
 * key. The open activity is used when there is one, and the bridge's context is used when none is
 * open.
 */
package unnamed;

import pro.opencrm.app.MainActivity;

public final class ServiceTask implements Runnable {
    public final int action;
    public final WebBridge bridge;

    public ServiceTask(WebBridge bridge, int action) {
        this.action = action;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        WebBridge bridge = this.bridge;
        switch (this.action) {
            case 0:
                {
                    MainActivity activity = WebViewManager.activity;
                    if (activity != null) {
                        activity.logout();
                    } else {
                        // With no activity to log out, the only step left is to turn the
                        // background service off.
                        CabStore.updateNotificationService(bridge.context, false);
                    }
                    return;
                }
            default:
                {
                    MainActivity activity = WebViewManager.activity;
                    if (activity != null) {
                        activity.updateShortcuts();
                        // While onboarding is pending, the explanation is shown instead and the
                        // service is not enabled by this task.
                        if (activity.needsOnboarding()) {
                            activity.showExplain();
                        } else {
                            CabStore.updateNotificationService(activity, true);
                        }
                    } else {
                        CabStore.updateNotificationService(bridge.context, true);
                    }
                    return;
                }
        }
    }
}
