/*
 * Foreground service that keeps one NoticeChannel, each polling on its own thread, per company
 * with a key. It creates the "items" channel, follows the default network (NetworkStateCallback
 * mode 1) and its channels' alarms (AlarmReceiver), and stops itself when no company has a key.
 */
package pro.opencrm.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.AlarmReceiver;
import unnamed.CabStore;
import unnamed.Company;
import unnamed.NetworkStateCallback;
import unnamed.NoticeChannel;
import unnamed.NotifyPollTask;
import unnamed.NotifyTask;
import unnamed.WindowBarUtils;

public final class NotifyService extends Service {
    public static volatile NotifyService instance;
    public static volatile boolean running;
    /**
     * Per host, the wall-clock time of the last good answer from its server.
     */
    public static final ConcurrentHashMap<String, Long> keyStates = new ConcurrentHashMap<>();
    public static final long[] vibrationPattern = {0L, 250L, 150L, 250L};
    /**
     * Seconds to wait after the first, second, ... failure in a row; the last step repeats.
     */
    public static final long[] backoffSeconds = {5L, 15L, 30L, 60L, 120L, 300L};

    /**
     * Channels by host; touched on the main thread only.
     */
    public final HashMap<String, NoticeChannel> workers = new HashMap<>();
    public volatile boolean started;
    public volatile Network activeNetwork;
    /**
     * Whether a network is there; without one a failed poll waits ten minutes.
     */
    public volatile boolean online;
    public PowerManager power;
    public AlarmManager alarmManager;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public AlarmReceiver alarmReceiver;
    public NetworkStateCallback networkCallback;

    /**
     * Drops the cab whose key the server refused, only while that key is still the stored one,
     * and tells the user; returns whether it was dropped.
     */
    public static boolean handleRevokedKey(NotifyService service, Company cab) {
        if (!CabStore.INSTANCE.removeCab(service, cab.host, cab.key)) {
            return false;
        }
        // With other companies left, the notification names the one to sign in to again.
        service.mainHandler.post(new NotifyTask(true, service, cab, !CabStore.INSTANCE.getCabs(service).isEmpty()));
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        running = true;
        power = getSystemService(PowerManager.class);
        alarmManager = getSystemService(AlarmManager.class);
        NotificationChannel channel = new NotificationChannel("items", getString(R.string.channel_items), NotificationManager.IMPORTANCE_HIGH);
        channel.setVibrationPattern(vibrationPattern);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        // The group's summary-only alerts keep the service's own notification silent.
        WindowBarUtils.startForeground(this, new Notification.Builder(this, "items").setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(getString(R.string.service_title)).setOngoing(true)
                .setGroup("service|quiet").setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY).build());
        alarmReceiver = new AlarmReceiver(this);
        IntentFilter filter = new IntentFilter("pro.opencrm.app.ALARM");
        filter.addDataScheme("opencrm");
        registerReceiver(alarmReceiver, filter, RECEIVER_NOT_EXPORTED);
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        activeNetwork = connectivity.getActiveNetwork();
        online = activeNetwork != null;
        networkCallback = new NetworkStateCallback(this, 1);
        connectivity.registerDefaultNetworkCallback(networkCallback, mainHandler);
        started = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        syncWorkers(intent != null && "pro.opencrm.app.RESET".equals(intent.getAction()), false);
        return START_STICKY;
    }

    /**
     * Matches the channels to the companies with a key: ended channels and those of dropped
     * companies stop, new companies get a polling thread. reset restarts every channel (a new
     * hello each); wake makes the waiting ones reconnect now. With no company left it stops.
     */
    public void syncWorkers(boolean reset, boolean wake) {
        HashSet<String> hosts = new HashSet<>();
        for (Company cab : CabStore.INSTANCE.getActiveCabs(this)) {
            hosts.add(cab.host);
        }
        Iterator<NoticeChannel> iterator = workers.values().iterator();
        while (iterator.hasNext()) {
            NoticeChannel channel = iterator.next();
            if (reset || channel.cancelled || !hosts.contains(channel.host)) {
                channel.stop();
                iterator.remove();
            } else if (wake) {
                channel.wake(true);
            }
        }
        if (hosts.isEmpty()) {
            running = false;
            stopSelf();
            return;
        }
        for (String host : hosts) {
            if (!workers.containsKey(host)) {
                NoticeChannel channel = new NoticeChannel(this, host);
                workers.put(host, channel);
                new Thread(new NotifyPollTask(channel, 0), "notify " + host).start();
            }
        }
    }

    @Override
    public void onDestroy() {
        started = false;
        running = false;
        if (instance == this) {
            instance = null;
        }
        for (NoticeChannel channel : workers.values()) {
            channel.stop();
        }
        workers.clear();
        unregisterReceiver(alarmReceiver);
        getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
