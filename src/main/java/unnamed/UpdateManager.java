/*
 * Coordinates update checks and installation. checkForUpdate shows an update that was already
 * found; otherwise it starts a background UpdateCheckTask, at most once a day unless the user
 * asked. installApk hands a downloaded APK to the system installer once unknown-source installs
 * are allowed. The volatile fields are shared with the worker thread.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;

import pro.opencrm.app.MainActivity;
import pro.opencrm.app.R;

public abstract class UpdateManager {
    public static volatile boolean checking;
    public static volatile UpdateInfo pendingUpdate;

    public static void checkForUpdate(MainActivity activity, boolean userInitiated) {
        AppHelpers.checkParamNotNull(activity, "a");
        UpdateInfo pending = pendingUpdate;
        if (pending != null) {
            activity.showUpdate(pending, true);
            return;
        }
        long now = System.currentTimeMillis();
        // The checking flag stops overlapping checks, and 86400000 ms is 24 hours, so after a
        // check recorded at noon, automatic checks are skipped until noon the next day.
        if (!checking && (userInitiated || now - CabStore.INSTANCE.getPrefs(activity).getLong("checked", 0L) >= 86400000L)) {
            checking = true;
            // The thread is given the application context rather than the activity.
            Context context = activity.getApplicationContext();
            new Thread(new UpdateCheckTask(context, now)).start();
        }
    }

    public static boolean installApk(MainActivity activity, File file) {
        AppHelpers.checkParamNotNull(activity, "a");
        AppHelpers.checkParamNotNull(file, "f");
        // Without install permission, the user is sent to this package's unknown-sources settings
        // screen, and false tells the caller that no install was started.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(activity, R.string.update_allow, Toast.LENGTH_SHORT).show();
            activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName())));
            return false;
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        activity.startActivity(intent.setDataAndType(AppHelpers.getFileUri(activity, file), "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
        return true;
    }

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
}
