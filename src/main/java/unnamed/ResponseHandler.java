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
                LoginView.setButtonBusy(this.view, false);
                Context context = loginView.activity;
                if (apiResponse == null) {
                    String string = context.getString(R.string.no_network);
                    AppHelpers.checkNotNullValue(string, "getString(...)");
                    loginView.showError(string);
                } else if (apiResponse.isSuccess()) {
                    JSONObject jSONObject = apiResponse.json;
                    String optString = jSONObject.optString("to");
                    if (StringUtils.isBlank(optString)) {
                        optString = loginView.email;
                    }
                    AppHelpers.checkNotNullValue(optString, "ifBlank(...)");
                    String string2 = context.getString(R.string.sent_to, optString);
                    loginView.hint.setText(string2);
                    loginView.stepPhone.setVisibility(View.GONE);
                    View view = loginView.stepCode;
                    view.setVisibility(View.VISIBLE);
                    EditText editText = loginView.codeField;
                    editText.setText("");
                    loginView.focusField(editText);
                    loginView.countdown = AppHelpers.coerceIn(jSONObject.optInt("wait", 60), 10, 600);
                    Handler handler = loginView.handler;
                    CountdownTask countdownTask = loginView.retryTask;
                    handler.removeCallbacks(countdownTask);
                    countdownTask.run();
                } else {
                    String string3 = context.getString(R.string.failed);
                    AppHelpers.checkNotNullValue(string3, "getString(...)");
                    loginView.showError(apiResponse.errorOr(string3));
                    JSONObject jSONObject2 = apiResponse.json;
                    int optInt = jSONObject2.optInt("wait", 0);
                    View view2 = loginView.stepCode;
                    if (optInt > 0 && view2.getVisibility() == View.VISIBLE) {
                        loginView.countdown = optInt;
                        Handler handler2 = loginView.handler;
                        CountdownTask countdownTask2 = loginView.retryTask;
                        handler2.removeCallbacks(countdownTask2);
                        countdownTask2.run();
                    }
                }
                return Unit.INSTANCE;
            default:
                TextView textView = this.view;
                Object[] objArr = {(Integer) obj};
                Object obj2 = this.owner;
                textView.setText(((MainActivity) obj2).getString(R.string.update_loading, objArr));
                return Unit.INSTANCE;
        }
    }
}
