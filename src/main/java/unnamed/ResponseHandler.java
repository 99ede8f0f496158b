/*
 * Serves two screens through Transform, with the constructor chosen fixing kind and what owner
 * holds. Kind 0 takes the ApiResponse from a code request and either moves the LoginView to the
 * code step or shows an error. Kind 1 writes a progress value into the TextView using the
 * update_loading string.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import kotlin.Unit;

import org.json.JSONObject;

import pro.opencrm.app.MainActivity;
import pro.opencrm.app.R;

public final class ResponseHandler implements Transform {
    public final int kind;
    public final TextView view;
    public final Object owner;

    public ResponseHandler(LoginView loginView, TextView textView) {
        this.kind = 0;
        this.view = textView;
        this.owner = loginView;
    }

    public ResponseHandler(TextView textView, MainActivity mainActivity) {
        this.kind = 1;
        this.view = textView;
        this.owner = mainActivity;
    }

    @Override
    public final Object transform(Object obj) {
        switch (this.kind) {
            case 0:
                ApiResponse apiResponse = (ApiResponse) obj;
                LoginView loginView = (LoginView) this.owner;
                // The button is released before any branch, so it stops showing busy after
                // success, failure and no-network alike.
                LoginView.setButtonBusy(this.view, false);
                Context context = loginView.activity;
                // A null response stands for a request that failed at the network level, and is
                // shown as the no_network message.
                if (apiResponse == null) {
                    String noNetwork = context.getString(R.string.no_network);
                    AppHelpers.checkNotNullValue(noNetwork, "getString(...)");
                    loginView.showError(noNetwork);
                } else if (apiResponse.isSuccess()) {
                    JSONObject json = apiResponse.json;
                    String sentTo = json.optString("to");
                    // If the server omits or blanks the to field, the hint falls back to the email
                    // the user entered.
                    if (StringUtils.isBlank(sentTo)) {
                        sentTo = loginView.email;
                    }
                    AppHelpers.checkNotNullValue(sentTo, "ifBlank(...)");
                    loginView.hint.setText(context.getString(R.string.sent_to, sentTo));
                    loginView.stepPhone.setVisibility(View.GONE);
                    loginView.stepCode.setVisibility(View.VISIBLE);
                    EditText editText = loginView.codeField;
                    editText.setText("");
                    loginView.focusField(editText);
                    // The wait seconds default to 60 when absent and go through coerceIn with
                    // bounds 10 and 600 before becoming the countdown.
                    loginView.countdown = AppHelpers.coerceIn(json.optInt("wait", 60), 10, 600);
                    Handler handler = loginView.handler;
                    CountdownTask countdownTask = loginView.retryTask;
                    // Removing any queued run of retryTask before running it directly means an
                    // earlier posted run does not fire as well.
                    handler.removeCallbacks(countdownTask);
                    countdownTask.run();
                } else {
                    String failedText = context.getString(R.string.failed);
                    AppHelpers.checkNotNullValue(failedText, "getString(...)");
                    loginView.showError(apiResponse.errorOr(failedText));
                    // A wait sent by the server only restarts the countdown while the code step is
                    // showing, and here it is used without the 10..600 bounds.
                    int wait = apiResponse.json.optInt("wait", 0);
                    if (wait > 0 && loginView.stepCode.getVisibility() == View.VISIBLE) {
                        loginView.countdown = wait;
                        Handler handler = loginView.handler;
                        CountdownTask countdownTask = loginView.retryTask;
                        handler.removeCallbacks(countdownTask);
                        countdownTask.run();
                    }
                }
                return Unit.INSTANCE;
            default:
                this.view.setText(((MainActivity) this.owner).getString(R.string.update_loading, obj));
                return Unit.INSTANCE;
        }
    }
}
