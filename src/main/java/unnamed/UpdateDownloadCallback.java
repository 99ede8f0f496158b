/*
 * Completion callback for the update download: it receives the downloaded file or null and updates
 * the button and status text to match, doing nothing when the activity has already been destroyed.
 */
package unnamed;

import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import kotlin.Unit;

import pro.opencrm.app.MainActivity;
import pro.opencrm.app.R;

public final class UpdateDownloadCallback implements Transform {
    public final MainActivity activity;
    public final Button actionButton;
    public final TextView statusText;
    public UpdateDownloadCallback(MainActivity activity, Button actionButton, TextView statusText) {
        this.activity = activity;
        this.actionButton = actionButton;
        this.statusText = statusText;
    }

    @Override
    public final Object transform(Object result) {
        File apk = (File) result;
        MainActivity activity = this.activity;
        if (!activity.isDestroyed()) {
            Button actionBtn = this.actionButton;
            actionBtn.setEnabled(true);
            actionBtn.setAlpha(1.0f);
            TextView statusText = this.statusText;
            // Null means the download failed; the button becomes a retry, and the next click
            // starts a new download.
            if (apk == null) {
                statusText.setText(R.string.update_failed);
                actionBtn.setText(R.string.retry);
            } else {
                // Storing the file lets a later click install it without downloading again;
                // installation is also attempted at once.
                activity.apkFile = apk;
                statusText.setText(R.string.update_text);
                actionBtn.setText(R.string.update_go);
                activity.installPending = !UpdateManager.installApk(activity, apk);
            }
        }
        return Unit.INSTANCE;
    }


}
