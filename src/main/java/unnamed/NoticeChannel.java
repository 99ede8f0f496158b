/*
 * Keeps one notification polling connection per host and posts the items it receives. A thread
 * blocks in waitFor between polls. wake, stop and the alarm handled by AlarmReceiver end that wait
 * by setting woken or clearing active and then notifying lock. AlarmReceiver finds the channel
 * through the host carried in alarmIntent. lastPing, connection and alarmDeadline are read across
 * threads, which is why they are volatile. notifyItems turns an API response into single
 * notifications or a per-host summary.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONObject;

import pro.opencrm.app.NotifyService;
import pro.opencrm.app.R;

public final class NoticeChannel {
    public volatile boolean connected;
    public volatile boolean active = true;
    /**
     * Elapsed-realtime deadline of the current waitFor, or zero when no wait is running.
     * AlarmReceiver uses it to tell an early alarm from a due one.
     */
    public volatile long alarmDeadline;
    public final PendingIntent alarmIntent;
    public volatile HttpURLConnection connection;
    public final String host;
    /**
     * Monitor for waitFor. wake and AlarmReceiver notify it after setting woken.
     */
    public final Object lock = new Object();
    /**
     * Elapsed-realtime time of the last ping. Zero means none was recorded, which turns off the
     * silence checks in wake and AlarmReceiver.
     */
    public volatile long lastPing;
    public final NotifyService service;
    public volatile boolean interrupted;
    /**
     * Set once the polling loop has ended; NotifyService then starts a new channel in its place.
     */
    public volatile boolean cancelled;
    public volatile String cabKey;
    public volatile boolean woken;
    public final PowerManager.WakeLock wakeLock;

    public NoticeChannel(NotifyService notifyService, String host) {
        this.service = notifyService;
        this.host = host;
        PowerManager power = notifyService.power;
        // Construction fails if the service's power manager has not been set yet.
        if (power == null) {
            AppHelpers.throwUninitialized("power");
            throw null;
        }
        PowerManager.WakeLock newWakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OpenCRM:notice");
        // The lock is not reference counted, so one release undoes any number of acquire calls,
        // and isHeld alone decides whether to release.
        newWakeLock.setReferenceCounted(false);
        this.wakeLock = newWakeLock;
        // The host travels as the scheme-specific part of the intent data. This makes each
        // channel's PendingIntent distinct and lets AlarmReceiver look the channel up by host.
        this.alarmIntent = PendingIntent.getBroadcast(notifyService, 0, new Intent("pro.opencrm.app.ALARM", Uri.fromParts("opencrm", host, null)).setPackage(notifyService.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Stores the current time for this host in NotifyService.keyStates. A NotifyPollTask is posted
     * to the main thread when the previous record is more than 75 s old; a missing record counts
     * as zero. Example: previous 10 000 ms, now 90 000 ms, gap 80 000 > 75 000, so the task is
     * posted.
     */
    public final void recordActivity() {
        long currentTimeMillis = System.currentTimeMillis();
        Long l = (Long) NotifyService.keyStates.put(this.host, Long.valueOf(currentTimeMillis));
        if (currentTimeMillis - (l != null ? l.longValue() : 0) > 75000) {
            this.service.mainHandler.post(new NotifyPollTask(this, 1));
        }
    }

    /**
     * Clearing active first makes a running waitFor loop exit once it is notified. Alarm cancel
     * failures are ignored so the wake and the wake-lock release still run.
     */
    public final void stop() {
        this.active = false;
        try {
            AlarmManager am = this.service.alarmManager;
            if (am == null) {
                AppHelpers.throwUninitialized("alarmManager");
                throw null;
            }
            am.cancel(this.alarmIntent);
        } catch (Exception ignored) {
        }
        wake(true);
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
    }

    /**
     * Sets woken so that waitFor returns. The connection goes to a ResultRunnable on a new thread
     * only when forced or when the last ping is more than 90 s old; with lastPing at zero, only
     * force does that.
     */
    public final void wake(boolean force) {
        this.interrupted = true;
        this.woken = true;
        long ping = this.lastPing;
        if (force || (ping > 0 && SystemClock.elapsedRealtime() - ping > 90000)) {
            HttpURLConnection httpURLConnection = this.connection;
            if (httpURLConnection != null) {
                new Thread(new ResultRunnable(0, httpURLConnection)).start();
            }
        }
        // Wakes any thread blocked in lock.wait so it re-checks active and woken.
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
    }

    public final void waitFor(long timeoutMs) {
        try {
            // The deadline is stored in alarmDeadline so AlarmReceiver can compare the alarm's
            // arrival against it.
            long deadline = SystemClock.elapsedRealtime() + timeoutMs;
            this.alarmDeadline = deadline;
            // Waits under 5 s keep the CPU awake with the wake lock, set to lapse 2 s after the
            // wait would. Longer waits release the lock and rely on the alarm. Example: 3000 ms
            // holds the lock for 5000 ms, while 60 000 ms schedules an alarm at the deadline.
            if (timeoutMs < 5000) {
                this.wakeLock.acquire(2000 + timeoutMs);
            } else {
                scheduleAlarm(deadline);
                if (this.wakeLock.isHeld()) {
                    this.wakeLock.release();
                }
            }
            try {
                synchronized (this.lock) {
                    // The loop re-checks after every return from wait, so spurious wake-ups only
                    // shorten the next wait. It ends when the channel stops, is woken, or the
                    // deadline passes. woken is not cleared here.
                    while (this.active && !this.woken) {
                        long remaining = deadline - SystemClock.elapsedRealtime();
                        if (remaining <= 0) {
                            break;
                        }
                        this.lock.wait(remaining);
                    }
                }
            } finally {
                // Cleared on every exit, so a late alarm finds no deadline to wake.
                this.alarmDeadline = 0;
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as InterruptedException from wait are rethrown unchanged
            // without being declared.
            throw sneakyThrow(thrown);
        }
    }

    public final void scheduleAlarm(long at) {
        try {
            AlarmManager am = this.service.alarmManager;
            if (am == null) {
                AppHelpers.throwUninitialized("alarmManager");
                throw null;
            }
            // Exact alarms are used before API 31, or later only when the app is allowed them;
            // otherwise an inexact idle-allowed alarm is set. Failures are only logged, and the
            // wait still ends at its deadline through lock.wait.
            if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, this.alarmIntent);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, this.alarmIntent);
            }
        } catch (Exception e) {
            Log.w("OpenCRM", "no alarm: " + e);
        }
    }

    /**
     * Returns how many items have an id above since. It returns zero when there is no items array
     * or nothing new. Non-object array entries are skipped.
     */
    public final int notifyItems(Company company, long since, ApiResponse apiResponse) {
        JSONArray optJSONArray = apiResponse.json.optJSONArray("items");
        if (optJSONArray == null) {
            return 0;
        }
        IntRange range = AppHelpers.rangeUntil(0, optJSONArray.length());
        ArrayList items = new ArrayList();
        Iterator it = range.iterator();
        while (((IntProgressionIterator) it).more) {
            JSONObject optJSONObject = optJSONArray.optJSONObject(((IntProgressionIterator) it).advance());
            if (optJSONObject != null) {
                items.add(optJSONObject);
            }
        }
        ArrayList freshItems = new ArrayList();
        for (Object next : items) {
            if (((JSONObject) next).optLong("id") > since) {
                freshItems.add(next);
            }
        }
        if (freshItems.isEmpty()) {
            return 0;
        }
        long currentTimeMillis = System.currentTimeMillis();
        // clockOffset is the local clock minus the response timestamp and shifts each item's "at"
        // time onto the local clock. It stays zero when no timestamp was given.
        long timestamp = apiResponse.timestamp;
        long clockOffset = 0;
        if (timestamp > 0) {
            clockOffset = currentTimeMillis - timestamp;
        }
        // More than three new items, or items older than 15 minutes, go into the summary.
        ValuePair split;
        // With more than three fresh items, all of them go to the summarized list.
        if (freshItems.size() > 3) {
            split = new ValuePair(freshItems, new ArrayList());
        } else {
            ArrayList oldItems = new ArrayList();
            ArrayList recentItems = new ArrayList();
            for (Object next : freshItems) {
                // Example: now 1 000 000 ms and an item time of 50 000 ms give 950 000 > 900 000,
                // so the item is summarized. An item at 200 000 ms stays individual.
                if (currentTimeMillis - clampDelay(currentTimeMillis, clockOffset, (JSONObject) next) > 900000L) {
                    oldItems.add(next);
                    continue;
                }
                recentItems.add(next);
            }
            split = new ValuePair(oldItems, recentItems);
        }
        List summarized = (List) split.first;
        String name = company.name;
        String host = company.host;
        Context context = this.service;
        for (Object next : (List) split.second) {
            JSONObject jsonItem = (JSONObject) next;
            long when = clampDelay(currentTimeMillis, clockOffset, jsonItem);
            AppHelpers.checkParamNotNull(context, "c");
            String title = jsonItem.optString("title");
            if (StringUtils.isBlank(title)) {
                title = context.getString(R.string.app_name);
            }
            String body = jsonItem.optString("body");
            String itemTag = jsonItem.optString("tag");
            if (StringUtils.isBlank(itemTag)) {
                itemTag = "item" + jsonItem.optLong("id");
            }
            // The tag joins host and item tag, so a repeated item replaces its earlier
            // notification. Its hash gives each content intent its own request code.
            String notificationTag = host + "|" + itemTag;
            Notification.Builder builder = new Notification.Builder(context, "items").setSmallIcon(R.drawable.ic_notify).setColor(0xFF0F0F0F).setContentTitle(title).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body)).setAutoCancel(true).setWhen(when).setShowWhen(true).setCategory(Notification.CATEGORY_MESSAGE);
            String url = jsonItem.optString("url");
            AppHelpers.checkNotNullValue(url, "optString(...)");
            Notification.Builder withIntent = builder.setContentIntent(AppHelpers.createViewPendingIntent(context, company, url, notificationTag.hashCode()));
            AppHelpers.checkNotNullValue(withIntent, "setContentIntent(...)");
            // The company label is added only when more than one cab is active, to tell their
            // notifications apart.
            if (CabStore.INSTANCE.getActiveCabs(context).size() > 1) {
                withIntent.setSubText(StringUtils.isBlank(name) ? host : name);
            }
            context.getSystemService(NotificationManager.class).notify(notificationTag, 1, withIntent.build());
        }
        if (!summarized.isEmpty()) {
            Iterator it3 = summarized.iterator();
            if (!it3.hasNext()) {
                throw new NoSuchElementException();
            }
            // The summary is dated with the latest item time among the summarized items.
            long latest = clampDelay(currentTimeMillis, clockOffset, (JSONObject) it3.next());
            while (it3.hasNext()) {
                long candidate = clampDelay(currentTimeMillis, clockOffset, (JSONObject) it3.next());
                if (latest < candidate) {
                    latest = candidate;
                }
            }
            AppHelpers.checkParamNotNull(context, "c");
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            String summaryTag = host.concat("|*sum");
            // Count already shown in the existing summary notification, if any.
            int shownCount = 0;
            try {
                StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
                AppHelpers.checkNotNullValue(activeNotifications, "getActiveNotifications(...)");
                StatusBarNotification summary = null;
                for (StatusBarNotification statusBarNotification : activeNotifications) {
                    // The existing summary is found by tag and id 1. Any failure while reading it
                    // leaves shownCount at zero.
                    if (AppHelpers.areEqual(statusBarNotification.getTag(), summaryTag) && statusBarNotification.getId() == 1) {
                        summary = statusBarNotification;
                        break;
                    }
                }
                if (summary != null) {
                    Notification notification = summary.getNotification();
                    if (notification != null) {
                        Bundle extras = notification.extras;
                        if (extras != null) {
                            shownCount = extras.getInt("pro.opencrm.app.count", 0);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            // The single notifications of the summarized items are cancelled, since the summary
            // now counts them.
            for (Object next : summarized) {
                JSONObject jsonItem = (JSONObject) next;
                String itemTag = jsonItem.optString("tag");
                if (StringUtils.isBlank(itemTag)) {
                    itemTag = "item" + jsonItem.optLong("id");
                }
                notificationManager.cancel(host + "|" + itemTag, 1);
            }
            // The count builds up across calls through the extra stored below. Example: a summary
            // already showing 4, plus 3 new items, gives 7.
            int total = summarized.size() + shownCount;
            String label = StringUtils.isBlank(name) ? host : name;
            // Plural form chosen by the last one and two digits of the count.
            int lastDigit = total % 10;
            int lastTwoDigits = total % 100;
            // Example: 1 and 21 pick summary_one, 3 and 24 pick summary_few, and 11, 12 and 25
            // pick summary_many.
            String string = context.getString(lastDigit == 1 && lastTwoDigits != 11 ? R.string.summary_one
                    : 2 <= lastDigit && lastDigit < 5 && (12 > lastTwoDigits || lastTwoDigits >= 15) ? R.string.summary_few : R.string.summary_many,
                    Integer.valueOf(total), label);
            AppHelpers.checkNotNullValue(string, "getString(...)");
            if (summarized.isEmpty()) {
                throw new NoSuchElementException("List is empty.");
            }
            // The preview uses the last summarized item's body, or its title when the body is
            // blank. The content text stays unset when both are blank.
            JSONObject lastItem = (JSONObject) summarized.get(summarized.size() - 1);
            String preview = lastItem.optString("body");
            if (StringUtils.isBlank(preview)) {
                preview = lastItem.optString("title");
            }
            // setOnlyAlertOnce keeps updates of an existing summary from alerting again.
            Notification.Builder builder = new Notification.Builder(context, "items").setSmallIcon(R.drawable.ic_notify).setColor(0xFF0F0F0F).setContentTitle(string).setAutoCancel(true).setWhen(latest).setShowWhen(true).setOnlyAlertOnce(true).setGroup(host.concat("|quiet")).setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
            Bundle bundle = new Bundle();
            bundle.putInt("pro.opencrm.app.count", total);
            Notification.Builder withIntent = builder.addExtras(bundle).setContentIntent(AppHelpers.createViewPendingIntent(context, company, "/crm", summaryTag.hashCode()));
            AppHelpers.checkNotNullValue(withIntent, "setContentIntent(...)");
            AppHelpers.checkNotNull(preview);
            if (!StringUtils.isBlank(preview)) {
                withIntent.setContentText(context.getString(R.string.summary_last, preview));
            }
            notificationManager.notify(summaryTag, 1, withIntent.build());
        }
        return freshItems.size();
    }

    /**
     * Converts the item's "at" value from seconds to milliseconds, shifts it by clockOffset and
     * caps it at now, so no item is dated in the future. A missing or non-positive value gives
     * now. Example: at 1700.5 s with offset 2000 ms gives 1 702 500 ms.
     */
    public static final long clampDelay(long now, long clockOffset, JSONObject jsonItem) {
        double optDouble = jsonItem.optDouble("at", 0.0d);
        return optDouble > 0.0d ? Math.min(now, ((long) (optDouble * 1000)) + clockOffset) : now;
    }

    /**
     * An unchecked cast to a generic throwable type lets the caller rethrow any Throwable. The
     * method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
