/*
 * Handles clicks on the LoginView screens, with kind choosing the action. Kinds 0, 4 and 6 return
 * to the login step; 1 and 3 request a code, passing false and true; 2 verifies the code; 5
 * switches to the link step; any other kind opens the entered link.
 */
package unnamed;

import android.view.View;

import pro.opencrm.app.R;

public final class ScreenClickListener implements View.OnClickListener {
    public final int kind;
    public final LoginView loginView;

    public ScreenClickListener(LoginView loginView, int kind) {
        this.kind = kind;
        this.loginView = loginView;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.loginView.showLogin();
                return;
            case 1:
                this.loginView.requestCode(false);
                return;
            case 2:
                this.loginView.verifyCode();
                return;
            case 3:
                this.loginView.requestCode(true);
                return;
            case 4:
                this.loginView.showLogin();
                return;
            case 5:
                LoginView loginView = this.loginView;
                // The retry task is stopped first so that a pending countdown run does not fire
                // while the link step is shown.
                loginView.handler.removeCallbacks(loginView.retryTask);
                loginView.title.setText(R.string.link_title);
                loginView.hint.setText(R.string.link_hint_text);
                loginView.stepPhone.setVisibility(View.GONE);
                loginView.stepCode.setVisibility(View.GONE);
                loginView.stepPick.setVisibility(View.GONE);
                loginView.stepLink.setVisibility(View.VISIBLE);
                loginView.msg.setVisibility(View.GONE);
                loginView.focusField(loginView.linkField);
                return;
            case 6:
                this.loginView.showLogin();
                return;
            default:
                this.loginView.openLink();
                return;
        }
    }
}
