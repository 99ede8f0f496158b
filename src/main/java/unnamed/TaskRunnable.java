/*
 * Runs one step chosen by kind. Kinds 0 and 1 make a network request and post the result back
 * through the LoginView handler: kind 0 fetches boot data for a host with a key, and kind 1 posts
 * the login body. Kind 2 passes a login response to its Transform, kind 3 handles a back press
 * once, and other kinds give a downloaded file to an update callback.
 */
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

    public TaskRunnable(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * The kind 1 and kind 2 constructors put their arguments in different slots, and run reads
     * each slot through the cast its case expects, so any change here must match that case.
     */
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
        switch (this.kind) {
            case 0: {
                String host = (String) first;
                String key = (String) second;
                try {
                    apiResponse = ApiClient.requestWithOptions(UrlUtils.resolveUrl(host) + "/api/crm/boot", null, key, null, 58);
                } catch (IOException unused) {
                    apiResponse = null;
                }
                // The result, or null after an IOException, is posted with the host and key so
                // TaskRunnable2 handles it on the handler's thread.
                LoginView loginView = (LoginView) third;
                loginView.handler.post(new TaskRunnable2(loginView, apiResponse, host, key, 0));
                return;
            }
            case 1:
                JSONObject body = (JSONObject) first;
                try {
                    apiResponse = ApiClient.requestWithOptions(UrlUtils.defaultUrl + "/api/app/login", body, null, null, 60);
                } catch (IOException unused2) {
                    apiResponse = null;
                }
                LoginView loginView = (LoginView) third;
                // Posting a kind 2 task carries the response over to the handler's thread, where
                // case 2 applies it.
                loginView.handler.post(new TaskRunnable(loginView, (Transform) second, apiResponse));
                return;
            case 2:
                // The response is dropped if the LoginView has stopped running.
                if (((LoginView) third).running) {
                    ((Transform) first).transform((ApiResponse) second);
                    return;
                }
                return;
            case 3:
                MainActivity mainActivity = (MainActivity) third;
                BooleanHolder holder = (BooleanHolder) first;
                // The holder lets the action happen only once, since later runs see value already
                // set. A page with history goes back; otherwise the task is moved to the
                // background.
                if (!holder.value) {
                    holder.value = true;
                    WebView webView = (WebView) second;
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
                // The file reaches the callback only when the holder's flag is set; otherwise the
                // callback receives null.
                if (((BooleanHolder) second).value) {
                    file = (File) third;
                }
                ((UpdateDownloadCallback) first).transform(file);
                return;
        }
    }
}
