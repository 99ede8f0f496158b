/*
 * Handles this service's alarm broadcasts for notice channels. The host in the intent data picks
 * the channel from service.workers, and unknown hosts are ignored. A channel with a recorded ping
 * that has been silent for 85 s or more holds its wake lock for 10 s and hands its connection to a
 * ResultRunnable. Otherwise, an alarm that arrives during a wait is re-armed if it came more than
 * 1 s early, or ends the wait.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.HashMap;

import pro.opencrm.app.NotifyService;

public final class AlarmReceiver extends BroadcastReceiver {
    public final NotifyService service;

    public AlarmReceiver(NotifyService notifyService) {
        this.service = notifyService;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        AppHelpers.checkParamNotNull(context, "c");
        AppHelpers.checkParamNotNull(intent, "i");
        HashMap workers = this.service.workers;
        Uri data = intent.getData();
        NoticeChannel noticeChannel = (NoticeChannel) workers.get(data != null ? data.getSchemeSpecificPart() : null);
        if (noticeChannel != null) {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            long lastPing = noticeChannel.lastPing;
            long deadline = noticeChannel.alarmDeadline;
            if (lastPing > 0) {
                long silence = elapsedRealtime - lastPing;
                if (silence >= 85000) {
                    noticeChannel.wakeLock.acquire(10000);
                    Log.i("OpenCRM", "notify " + noticeChannel.host + ": no answer in " + (silence / 1000) + " s, reconnecting");
                    HttpURLConnection httpURLConnection = noticeChannel.connection;
                    if (httpURLConnection != null) {
                        new Thread(new ResultRunnable(0, httpURLConnection)).start();
                    }
                }
            } else if (deadline > 0) {
                // Example: 4000 ms before the deadline the alarm is set again for the same
                // deadline, while 500 ms before it the wait ends now.
                if (deadline - elapsedRealtime > 1000) {
                    noticeChannel.scheduleAlarm(deadline);
                    return;
                }
                noticeChannel.wakeLock.acquire(10000);
                noticeChannel.woken = true;
                synchronized (noticeChannel.lock) {
                    noticeChannel.lock.notifyAll();
                }
            }
        }
    }
}
