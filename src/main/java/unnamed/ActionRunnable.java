/*
 * Runs one of two deferred actions, chosen by kind. Kind 0 shows the soft keyboard for the
 * EditText in arg, but only while the LoginView target is still running. Any other kind drops a
 * finished NoticeChannel from the NotifyService's worker map and, while the service is started,
 * resyncs its workers.
 */
package unnamed;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import pro.opencrm.app.NotifyService;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;

    public ActionRunnable(Object target, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                LoginView loginView = (LoginView) this.target;
                if (loginView.running) {
                    loginView.activity.getSystemService(InputMethodManager.class).showSoftInput((EditText) this.arg, InputMethodManager.SHOW_IMPLICIT);
                    return;
                }
                return;
            default:
                NotifyService service = (NotifyService) this.target;
                NoticeChannel pull = (NoticeChannel) this.arg;
                // The identity check removes the entry only if it still maps to this same channel,
                // so a newer worker registered for the same host is kept.
                if (service.workers.get(pull.host) == pull) {
                    service.workers.remove(pull.host);
                }
                if (service.started) {
                    service.syncWorkers(false, false);
                    return;
                }
                return;
        }
    }
}
