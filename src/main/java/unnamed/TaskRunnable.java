package unnamed;

import android.webkit.WebView;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

import pro.opencrm.app.MainActivity;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public TaskRunnable(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    public TaskRunnable(JSONObject jSONObject, LoginView loginView, Transform transform) {
        this.kind = 1;
        this.first = jSONObject;
        this.third = loginView;
        this.second = transform;
    }

    public TaskRunnable(LoginView loginView, Transform transform, ApiResponse apiResponse) {
        this.kind = 2;
        this.third = loginView;
        this.first = transform;
        this.second = apiResponse;
    }

    @Override
    public final void run() {
        ApiResponse apiResponse;
        Object obj = this.third;
        Object obj2 = this.second;
        Object obj3 = this.first;
        switch (this.kind) {
            case 0: {
                String str = (String) obj3;
                String str2 = (String) obj2;
                try {
                    apiResponse = ApiClient.requestWithOptions(UrlUtils.resolveUrl(str) + "/api/crm/boot", null, str2, null, 58);
                } catch (IOException unused) {
                    apiResponse = null;
                }
                LoginView loginView = (LoginView) obj;
                loginView.handler.post(new TaskRunnable2(loginView, apiResponse, str, str2, 0));
                return;
            }
            case 1:
                JSONObject jSONObject = (JSONObject) obj3;
                try {
                    apiResponse = ApiClient.requestWithOptions(UrlUtils.defaultUrl + "/api/app/login", jSONObject, null, null, 60);
                } catch (IOException unused2) {
                    apiResponse = null;
                }
                LoginView loginView = (LoginView) obj;
                loginView.handler.post(new TaskRunnable(loginView, (Transform) obj2, apiResponse));
                return;
            case 2:
                if (((LoginView) obj).running) {
                    ((Transform) obj3).transform((ApiResponse) obj2);
                    return;
                }
                return;
            case 3:
                MainActivity mainActivity = (MainActivity) obj;
                BooleanHolder holder = (BooleanHolder) obj3;
                if (!holder.value) {
                    holder.value = true;
                    WebView webView = (WebView) obj2;
                    if (webView.canGoBack()) {
                        webView.goBack();
                        return;
                    } else {
                        mainActivity.moveTaskToBack(true);
                        return;
                    }
                }
                return;
            default:
                File file = null;
                if (((BooleanHolder) obj2).value) {
                    file = (File) obj;
                }
                ((UpdateDownloadCallback) obj3).transform(file);
                return;
        }
    }
}
