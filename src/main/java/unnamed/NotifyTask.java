/*
 * Shows a key notification for a company from NotifyService and updates the open activity. When
 * the key was rejected, the notification is shown only if no resumed activity exists, using the
 * caller's alert flag, and an open activity logs out. Otherwise the notification always alerts and
 * the shortcuts are refreshed.
 */
package unnamed;

import pro.opencrm.app.MainActivity;
import pro.opencrm.app.NotifyService;

public final class NotifyTask implements Runnable {
    public final boolean rejected;
    public final NotifyService service;
    public final Company company;
    public final boolean alert;

    public NotifyTask(boolean rejected, NotifyService service, Company company, boolean alert) {
        this.rejected = rejected;
        this.service = service;
        this.company = company;
        this.alert = alert;
    }

    @Override
    public final void run() {
        MainActivity activity = WebViewManager.activity;
        Company company = this.company;
        boolean rejected = this.rejected;
        NotifyService service = this.service;
        if (rejected) {
            // A resumed activity skips the notification because the logout below runs in it.
            if (activity == null || !activity.resumed) {
                AppHelpers.showReloginNotification(service, company, alert);
            }
            if (activity != null) {
                activity.logout();
            }
        } else {
            AppHelpers.showReloginNotification(service, company, true);
            if (activity != null) {
                activity.updateShortcuts();
            }
        }
    }
}
