package unnamed;

import android.content.Context;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class UpdateCheckTask implements Runnable {
    public final Context context;
    public final long timestamp;

    public UpdateCheckTask(Context context, long timestamp) {
        this.context = context;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        try {
            Context context = this.context;
            long timestamp = this.timestamp;
            try {
                ApiResponse response = ApiClient.requestWithOptions(UrlUtils.defaultUrl + "/app/version.json", null, null, null, 62);
                if (response.isSuccess()) {
                    CabStore cabStore = CabStore.INSTANCE;
                    AppHelpers.checkNotNull(context);
                    cabStore.getPrefs(context).edit().putLong("checked", timestamp).apply();
                    JSONObject json = response.json;
                    int c = json.optInt("version_code");
                    String string = json.optString("version_name");
                    AppHelpers.checkNotNullValue(string, "optString(...)");
                    String u = json.optString("url");
                    AppHelpers.checkNotNullValue(u, "optString(...)");
                    String s = json.optString("sha256");
                    AppHelpers.checkNotNullValue(s, "optString(...)");
                    String toLowerCase = s.toLowerCase(Locale.ROOT);
                    AppHelpers.checkNotNullValue(toLowerCase, "toLowerCase(...)");
                    UpdateInfo info = new UpdateInfo(c, string, u, toLowerCase);
                    boolean safeUrl = UrlUtils.baseUrl.length() > 0 ? StringUtils.startsWith(u, "http") : UrlUtils.isOwnUrl(u);
                    if (c > 4 && safeUrl) {
                        Pattern compile = Pattern.compile("^[0-9a-f]{64}$");
                        AppHelpers.checkNotNullValue(compile, "compile(...)");
                        if (compile.matcher(toLowerCase).matches()) {
                            UpdateManager.pendingUpdate = info;
                            String jSONObject = new JSONObject().put("c", c).put("n", string).put("u", u).put("s", toLowerCase).toString();
                            AppHelpers.checkNotNullValue(jSONObject, "toString(...)");
                            cabStore.getPrefs(context).edit().putString("update", jSONObject).apply();
                            UpdateManager.mainHandler.post(new ResultRunnable(1, info));
                            return;
                        }
                    }
                    cabStore.getPrefs(context).edit().putString("update", "").apply();
                }
            } catch (IOException unused) {
            } finally {
                UpdateManager.checking = false;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
