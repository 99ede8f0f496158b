/*
 * Click handler for the update button. It installs an already downloaded APK when the file is
 * still present. Otherwise it starts a background download that reports progress to the status
 * text, and UpdateDownloadCallback handles the result when the download ends.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import pro.opencrm.app.MainActivity;

public final class UpdateClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Button updateButton;
    public final UpdateInfo updateInfo;
    public final TextView statusText;
    public UpdateClickListener(MainActivity activity, Button updateButton, UpdateInfo updateInfo, TextView statusText) {
        this.activity = activity;
        this.updateButton = updateButton;
        this.updateInfo = updateInfo;
        this.statusText = statusText;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        // A file that was recorded earlier but has since been deleted counts as absent, so a new
        // download starts.
        File apk = activity.apkFile;
        if (apk == null) {
            apk = null;
        } else if (!apk.exists()) {
            apk = null;
        }
        if (apk != null) {
            // installPending is set whenever installApk reports false.
            activity.installPending = !UpdateManager.installApk(activity, apk);
            return;
        }
        Button updateButton = this.updateButton;
        // The button stays dimmed and disabled until UpdateDownloadCallback re-enables it.
        updateButton.setEnabled(false);
        updateButton.setAlpha(0.6f);
        TextView statusText = this.statusText;
        ResponseHandler progress = new ResponseHandler(statusText, activity);
        UpdateDownloadCallback done = new UpdateDownloadCallback(activity, updateButton, statusText);
        Context applicationContext = activity.getApplicationContext();
        // The download thread gets the application context rather than the activity.
        new Thread(new TaskRunnable2(applicationContext, this.updateInfo, progress, done, 1)).start();
    }


}
