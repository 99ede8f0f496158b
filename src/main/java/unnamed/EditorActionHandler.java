/*
 * Handles the keyboard Go action on LoginView fields: kind 0 opens the entered link, kind 1 clicks
 * the get-code button, and any other kind verifies the entered code.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final int kind;
    public final LoginView loginView;

    public EditorActionHandler(LoginView loginView, int kind) {
        this.kind = kind;
        this.loginView = loginView;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        switch (this.kind) {
            case 0:
                // Returning false for any other action leaves it to the default editor handling,
                // while true marks Go as consumed.
                if (actionId != EditorInfo.IME_ACTION_GO) {
                    return false;
                }
                this.loginView.openLink();
                return true;
            case 1:
                if (actionId != EditorInfo.IME_ACTION_GO) {
                    return false;
                }
                this.loginView.getCodeButton.performClick();
                return true;
            default:
                if (actionId != EditorInfo.IME_ACTION_GO) {
                    return false;
                }
                this.loginView.verifyCode();
                return true;
        }
    }
}
