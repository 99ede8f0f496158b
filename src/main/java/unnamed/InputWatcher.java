/*
 * Watches text edits on LoginView fields to hide the message line. Kind 0 hides it on every
 * change, while other kinds hide it once text is present and submit the code when it reaches six
 * characters.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

public final class InputWatcher implements TextWatcher {
    public final int kind;
    public final LoginView owner;

    public InputWatcher(LoginView loginView, int kind) {
        this.kind = kind;
        this.owner = loginView;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        switch (this.kind) {
            case 0:
                AppHelpers.checkParamNotNull(editable, "s");
                this.owner.msg.setVisibility(View.GONE);
                return;
            default:
                AppHelpers.checkParamNotNull(editable, "s");
                if (editable.length() > 0) {
                    this.owner.msg.setVisibility(View.GONE);
                }
                // Auto-submit also needs signInButton to be enabled, so a sixth character typed
                // while the button is disabled submits nothing.
                if (editable.length() == 6) {
                    LoginView loginView = this.owner;
                    if (loginView.signInButton.isEnabled()) {
                        loginView.verifyCode();
                        return;
                    }
                    return;
                }
                return;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
