/*
 * Runs on a background thread to fetch the app's version manifest and record when a check
 * succeeded. A valid newer update is kept as UpdateManager.pendingUpdate and in preferences, and
 * anything else clears the saved entry. A found update is announced by posting a ResultRunnable to
 * UpdateManager's main-thread handler, and the checking flag is cleared in every case so another
 * check can start.
 */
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
                    // The check time is stored only after a successful response, so a failed
                    // request leaves UpdateManager's daily throttle open for a retry.
                    cabStore.getPrefs(context).edit().putLong("checked", timestamp).apply();
                    JSONObject json = response.json;
                    int versionCode = json.optInt("version_code");
                    String versionName = json.optString("version_name");
                    AppHelpers.checkNotNullValue(versionName, "optString(...)");
                    String url = json.optString("url");
                    AppHelpers.checkNotNullValue(url, "optString(...)");
                    String hash = json.optString("sha256");
                    AppHelpers.checkNotNullValue(hash, "optString(...)");
                    // Lowercasing with Locale.ROOT lets an upper-case hex digest still pass the
                    // lower-case pattern below.
                    String sha256 = hash.toLowerCase(Locale.ROOT);
                    AppHelpers.checkNotNullValue(sha256, "toLowerCase(...)");
                    UpdateInfo info = new UpdateInfo(versionCode, versionName, url, sha256);
                    // With a non-empty baseUrl, any link starting with http is accepted; otherwise
                    // the URL must pass isOwnUrl.
                    boolean safeUrl = UrlUtils.baseUrl.length() > 0 ? StringUtils.startsWith(url, "http") : UrlUtils.isOwnUrl(url);
                    // Only version codes above 4 count as an update, and the digest must be
                    // exactly 64 lower-case hex characters.
                    if (versionCode > 4 && safeUrl) {
                        Pattern hexPattern = Pattern.compile("^[0-9a-f]{64}$");
                        AppHelpers.checkNotNullValue(hexPattern, "compile(...)");
                        if (hexPattern.matcher(sha256).matches()) {
                            UpdateManager.pendingUpdate = info;
                            String saved = new JSONObject().put("c", versionCode).put("n", versionName).put("u", url).put("s", sha256).toString();
                            AppHelpers.checkNotNullValue(saved, "toString(...)");
                            cabStore.getPrefs(context).edit().putString("update", saved).apply();
                            UpdateManager.mainHandler.post(new ResultRunnable(1, info));
                            return;
                        }
                    }
                    // A successful response that is not a usable update overwrites the saved entry
                    // with an empty string.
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
