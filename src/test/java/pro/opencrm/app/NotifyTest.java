/*
 * The notification service against the stand-in, and the onboarding that asks for the
 * permission; then the rules that they rest on.
 */
package pro.opencrm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import unnamed.AlarmReceiver;
import unnamed.ApiResponse;
import unnamed.CabStore;
import unnamed.Company;
import unnamed.NetworkStateCallback;
import unnamed.NoticeChannel;

public class NotifyTest extends Harness {
    static final String BELLA = "bella.worksuite.example";
    static final String NORD = "nord.worksuite.example";

    NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    /** Starts the service as CabStore.updateNotificationService asks Android to. */
    NotifyService startService() {
        // Passing true queues a start intent. The test takes it from the shadow, checks that it
        // names NotifyService, and builds the service from it, so onStartCommand sees that same
        // intent with start id 1.
        CabStore.updateNotificationService(app, true);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(NotifyService.class.getName(), intent.getComponent().getClassName());
        service = Robolectric.buildService(NotifyService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void servicePostsNewItemsAndDropsARefusedCompany() throws Exception {
        Company bella = cab(BELLA, "owner");
        signedIn(bella, cab(NORD, "admin"));
        CabStore.INSTANCE.getPrefs(app).edit().putLong("after:" + BELLA, 999999L).commit();
        NotifyService notify = startService();
        // One worker for each stored company, two here.
        assertEquals(2, notify.workers.size());
        idleUntil("hello", () -> CabStore.INSTANCE.getPrefs(app).getLong("after:" + BELLA, 999999L) < 999999L);

        JSONObject item = crm.addItem(BELLA, "Новая запись", "Анна, стрижка в 15:00", "/crm/visits/9");
        // A tag is made of the host, "|item" and the server's item id, and the notification id is
        // 1.
        String tag = BELLA + "|item" + item.getInt("id");
        idleUntil("the item", () -> shadowOf(notifications()).getNotification(tag, 1) != null);
        Notification single = shadowOf(notifications()).getNotification(tag, 1);
        assertEquals("Новая запись", title(single));
        Intent tap = shadowOf(single.contentIntent).getSavedIntent();
        assertEquals(crm.url + "/crm/visits/9", tap.getDataString());
        assertEquals(BELLA, tap.getStringExtra("host"));
        assertTrue(NotifyService.keyStates.containsKey(BELLA));

        synchronized (crm) {
            for (int i = 0; i < 4; i++) {
                crm.addItem(BELLA, "Запись " + i, "", "/crm");
            }
        }
        idleUntil("the summary", () -> shadowOf(notifications()).getNotification(BELLA + "|*sum", 1) != null);
        assertEquals(app.getString(R.string.summary_few, 4, BELLA), title(shadowOf(notifications()).getNotification(BELLA + "|*sum", 1)));

        // Once forgotten, NORD's key is refused. The test expects a relogin notification, the
        // company removed from the store and its worker ended.
        crm.forget(NORD);
        idleUntil("the relogin notice", () -> shadowOf(notifications()).getNotification("relogin:" + NORD, 1) != null);
        assertEquals(1, CabStore.INSTANCE.getCabs(app).size());
        idleUntil("the channel to end", () -> !notify.workers.containsKey(NORD));
    }

    @Test
    public void onboardingExplainsAsksAndThenStartsTheService() throws Exception {
        signedIn(cab(BELLA, "owner"));
        MainActivity activity = start();
        // A signed-in company whose notification permission is not yet answered gets the explain
        // screen on first start.
        assertEquals("explain", activity.screen);
        find(activity.overlay, activity.getString(R.string.allow)).performClick();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(CabStore.INSTANCE.getFlag(activity, "explained"));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Request code 2 and grant result 0, which is PERMISSION_GRANTED, are delivered as the
        // platform would deliver them. The grant comes first, so the activity's own permission
        // check agrees with the result.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
        assertEquals("", activity.screen);
        assertEquals("pro.opencrm.app.RESET", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void laterFinishesSetUpAndIsNotAskedAgain() throws Exception {
        // With notifications off from the start, Later ends onboarding without starting the
        // service, and needsOnboarding stays false afterwards.
        shadowOf(notifications()).setNotificationsEnabled(false);
        signedIn(cab(BELLA, "owner"));
        MainActivity activity = start();
        find(activity.overlay, activity.getString(R.string.later)).performClick();
        assertEquals("", activity.screen);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(activity.needsOnboarding());
    }

    @Test
    public void fewRecentItemsGoSingleManyOrOldOnesIntoTheSummary() throws Exception {
        Company bella = cab(BELLA, "owner");
        signedIn(bella);
        // The service is created but not started, so the channel is driven by hand with no polling
        // worker.
        service = Robolectric.buildService(NotifyService.class).create();
        NoticeChannel channel = new NoticeChannel(service.get(), BELLA);
        long now = System.currentTimeMillis();
        // The server's clock runs an hour behind; its "at" is moved onto ours, and a future one capped.
        long serverNow = now - 3600000L;
        JSONArray items = new JSONArray()
                .put(new JSONObject().put("id", 11).put("title", "Свежая").put("at", serverNow / 1000.0))
                .put(new JSONObject().put("id", 12).put("title", "Из будущего").put("at", serverNow / 1000.0 + 600))
                .put(new JSONObject().put("id", 13).put("title", "Старая").put("at", (serverNow - 1800000L) / 1000.0))
                .put(new JSONObject().put("id", 9).put("title", "Уже была"));
        // The return value 3 counts items 11, 12 and 13. Item 9 is not above the 10 passed as the
        // second argument, and the test expects no notification for it. serverNow is passed as the
        // response's third argument.
        assertEquals(3, channel.notifyItems(bella, 10L, new ApiResponse(200, new JSONObject().put("items", items), serverNow)));
        Notification fresh = shadowOf(notifications()).getNotification(BELLA + "|item11", 1);
        // Item 11 is stamped at serverNow, and after the shift onto this clock its time lands
        // within a minute of now.
        assertTrue(Math.abs(fresh.when - now) < 60000L);
        assertTrue(shadowOf(notifications()).getNotification(BELLA + "|item12", 1).when <= System.currentTimeMillis());
        // Item 13 is half an hour older and gets no single notification. It is the one item
        // counted by summary_one.
        assertNull(shadowOf(notifications()).getNotification(BELLA + "|item13", 1));
        assertNull(shadowOf(notifications()).getNotification(BELLA + "|item9", 1));
        assertEquals(app.getString(R.string.summary_one, 1, BELLA), title(shadowOf(notifications()).getNotification(BELLA + "|*sum", 1)));

        // The count adds up across summaries and picks the Russian plural: 1+3 few, +7 many, +10 one.
        int[] adds = {3, 7, 10};
        int[] plural = {R.string.summary_few, R.string.summary_many, R.string.summary_one};
        // The total starts at 1 from the summary above. Then 1+3=4 picks few, 4+7=11 picks many,
        // and 11+10=21 picks one.
        int total = 1;
        long id = 100;
        for (int step = 0; step < adds.length; step++) {
            JSONArray many = new JSONArray();
            for (int i = 0; i < adds[step]; i++) {
                // Ids run upward from 101, and each item is dated an hour before now, so every one
                // goes into the summary.
                many.put(new JSONObject().put("id", ++id).put("title", "t").put("at", (now - 3600000L) / 1000.0));
            }
            total += adds[step];
            channel.notifyItems(bella, 0L, new ApiResponse(200, new JSONObject().put("items", many), 0L));
            assertEquals(app.getString(plural[step], total, BELLA), title(shadowOf(notifications()).getNotification(BELLA + "|*sum", 1)));
        }
    }

    @Test
    public void aRefusedKeyDropsTheCompanyOnlyWhileItIsStillStored() throws Exception {
        Company bella = cab(BELLA, "owner");
        signedIn(bella, cab(NORD, "admin"));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = start();
        service = Robolectric.buildService(NotifyService.class).create();

        // The key differs from the stored one, so the call returns false and both companies stay.
        assertFalse(NotifyService.handleRevokedKey(service.get(), new Company("", BELLA, "an older key", "owner")));
        assertEquals(2, CabStore.INSTANCE.getCabs(app).size());

        // With the stored key the call returns true. The idle then runs the work it posted to the
        // main thread.
        assertTrue(NotifyService.handleRevokedKey(service.get(), bella));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, CabStore.INSTANCE.getCabs(app).size());
        // The open, resumed activity logs out to the picker instead of a notification.
        assertNull(shadowOf(notifications()).getNotification("relogin:" + BELLA, 1));
        assertEquals("login", activity.screen);

        // Once paused, the activity is no longer in front, so NORD's refusal is expected to post a
        // notification instead.
        controller.pause();
        assertTrue(NotifyService.handleRevokedKey(service.get(), CabStore.INSTANCE.getCabs(app).get(0)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.relogin_title), title(shadowOf(notifications()).getNotification("relogin:" + NORD, 1)));
    }

    @Test
    public void alarmsAndNetworkChangesWakeTheChannels() throws Exception {
        signedIn(cab(BELLA, "owner"));
        service = Robolectric.buildService(NotifyService.class).create();
        NotifyService notify = service.get();
        NoticeChannel channel = new NoticeChannel(notify, BELLA);
        notify.workers.put(BELLA, channel);
        Intent alarm = shadowOf(channel.alarmIntent).getSavedIntent();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);

        // The deadline is 5 s away. A broadcast arriving this early does not wake the channel and
        // re-arms the alarm for that deadline.
        channel.alarmDeadline = SystemClock.elapsedRealtime() + 5000L;
        app.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(channel.woken);
        assertEquals(channel.alarmDeadline, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());

        // A deadline only 500 ms away counts as due, so the receiver wakes the channel.
        channel.alarmDeadline = SystemClock.elapsedRealtime() + 500L;
        new AlarmReceiver(notify).onReceive(app, alarm);
        assertTrue(channel.woken);

        channel.woken = false;
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Losing the network recorded as active clears online and wakes the channel. A network
        // becoming available sets online and wakes it again.
        NetworkStateCallback network = new NetworkStateCallback(notify, 1);
        notify.activeNetwork = connectivity.getActiveNetwork();
        network.onLost(notify.activeNetwork);
        assertFalse(notify.online);
        assertTrue(channel.woken);
        channel.woken = false;
        network.onAvailable(connectivity.getActiveNetwork());
        assertTrue(notify.online);
        assertTrue(channel.woken);
    }
}
