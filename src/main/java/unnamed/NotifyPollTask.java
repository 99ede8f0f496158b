/*
 * Runs one long-lived notification loop for a single cabinet channel, or, for any other kind,
 * tells the open web page that notifications changed. The loop sends a hello request whenever the
 * cabinet key changes, then repeatedly long-polls the wait endpoint with a stored "after" cursor,
 * hands results to the channel and advances the cursor. Each request records lastPing and
 * schedules an alarm 90 s ahead, and clears lastPing when the request returns. Failures back off
 * through NotifyService.backoffSeconds. When the loop ends, the finally block tears down the alarm
 * and wake lock and posts a kind-1 ActionRunnable to the main thread.
 */
package unnamed;

import android.app.AlarmManager;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import java.io.IOException;

import pro.opencrm.app.NotifyService;

/**
 * Shared with the page-event path so one Runnable type can be posted for either job; kind selects
 * which.
 */
public final class NotifyPollTask implements Runnable {
    /**
     * 0 runs the polling loop on the calling thread until it stops; any other value only fires the
     * page event.
     */
    public final int kind;
    public final NoticeChannel channel;

    public NotifyPollTask(NoticeChannel channel, int kind) {
        this.kind = kind;
        this.channel = channel;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:

                NotifyService svc = channel.service;
                int waitSeconds = 0;
                String lastHelloKey = null;
                try {
                    while (true) {
                        // Checked at the top of every pass, so clearing channel.active or stopping
                        // the service ends the loop after the current request returns.
                        if (!channel.active || !channel.service.started) {
                            break;
                        }
                        CabStore store = CabStore.INSTANCE;

                        Company cab = null;
                        // The cabinet is looked up again on each pass, so a removed cabinet ends
                        // the loop instead of polling with a stale key.
                        for (Company candidate : store.getActiveCabs(svc)) {
                            if (candidate.host.equals(channel.host)) {
                                cab = candidate;
                                break;
                            }
                        }
                        if (cab == null) {
                            break;
                        }
                        channel.cabKey = cab.key;
                        String base = UrlUtils.resolveUrl(channel.host);
                        channel.woken = false;

                        try {
                            // The hello handshake is only repeated when the cabinet key changes.
                            String cabKey = cab.key;
                            // lastHelloKey starts null, so the first pass always says hello. A
                            // later pass repeats it only when the cabinet's key differs from the
                            // one last greeted.
                            if (!AppHelpers.areEqual(lastHelloKey, cabKey)) {
                                HelloRequest helloRequest = new HelloRequest(base, svc, cab, channel);
                                channel.lastPing = SystemClock.elapsedRealtime();
                                // lastPing holds the request's start time only while the hello is
                                // in flight, and the finally below resets it to 0 even when invoke
                                // throws.
                                channel.scheduleAlarm(channel.lastPing + 90000);
                                Object helloResponse = null;
                                try {
                                    helloResponse = helloRequest.invoke();
                                } finally {
                                    channel.lastPing = 0L;
                                }
                                ApiResponse helloRes = (ApiResponse) helloResponse;
                                if (!channel.active) {
                                    break;
                                }
                                // 401 and 403 mean the key was refused. If handleRevokedKey
                                // returns false, continue restarts the pass without setting
                                // lastHelloKey, so hello is sent again.
                                if (helloRes.status == 401 || helloRes.status == 403) {
                                    if (NotifyService.handleRevokedKey(channel.service, cab)) {
                                        break;
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (!helloRes.isSuccess()) {
                                        throw new IOException("hello: HTTP " + helloRes.status);
                                    }
                                    long responseAfter = helloRes.json.optLong("after", 0L);

                                    long savedAfter = store.getPrefs(svc).getLong("after:".concat(channel.host), -1L);
                                    // The server's cursor replaces the stored one only if none is
                                    // stored (-1) or the stored one is ahead. For example, stored
                                    // 120 and server 100 gives 100, while stored 80 and server 100
                                    // keeps 80.
                                    if (savedAfter < 0 || savedAfter > responseAfter) {
                                        store.getPrefs(svc).edit().putLong("after:".concat(channel.host), responseAfter).apply();
                                    }
                                    lastHelloKey = cab.key;
                                    channel.recordActivity();
                                }
                            }

                            // -1 when nothing is stored yet, which is then sent literally as
                            // after=-1.
                            long saved = store.getPrefs(svc).getLong("after:".concat(channel.host), -1L);
                            long startMillis = SystemClock.elapsedRealtime();
                            ApiResponse waitResponse = null;

                            channel.lastPing = SystemClock.elapsedRealtime();
                            channel.scheduleAlarm(channel.lastPing + 90000);
                            // 75 s for the long poll, within the 90 s alarm window scheduled just
                            // above.
                            long timeout = 75000L;
                            String waitUrl = base + "/api/crm/app/wait?after=" + saved;
                            // Kind 0 stores the open HttpURLConnection on the channel. The
                            // RequestListener side of either callback extends a held wake lock by
                            // 300 ms.
                            ResponseCallback callback0 = new ResponseCallback(0, channel);
                            ResponseCallback callback1 = new ResponseCallback(1, channel);
                            try {
                                waitResponse = ApiClient.request(waitUrl, null, cab.key, (int) timeout, callback0, callback1);
                            } finally {
                                channel.lastPing = 0L;
                            }
                            ApiResponse apiResponse = waitResponse;
                            // Keeps the device awake for up to 10 s while the response is checked
                            // and delivered.
                            channel.wakeLock.acquire(10000L);

                            if (!channel.active) {
                                break;
                            }
                            if (apiResponse.status == 401 || apiResponse.status == 403) {
                                if (NotifyService.handleRevokedKey(channel.service, cab)) {
                                    break;
                                } else {
                                    continue;
                                }
                            } else {
                                if (!apiResponse.isSuccess()) {
                                    throw new IOException("wait: HTTP " + apiResponse.status);
                                }
                                // The cabinet is read again after the wait because it may have
                                // been removed or re-keyed during the long poll.
                                Company latestCab = null;
                                for (Company candidate : store.getActiveCabs(svc)) {
                                    if (candidate.host.equals(channel.host)) {
                                        latestCab = candidate;
                                        break;
                                    }
                                }
                                // If the cabinet is gone or its key changed, the response is
                                // dropped and the cursor is not advanced. The next pass then
                                // either breaks or says hello with the new key.
                                if (latestCab == null) {
                                    continue;
                                } else if (!AppHelpers.areEqual(latestCab.key, cab.key)) {
                                    continue;
                                } else {
                                    channel.recordActivity();
                                    // Items newer than saved are handed to the channel, which
                                    // returns how many it delivered.
                                    int delivered = channel.notifyItems(latestCab, saved, apiResponse);

                                    long optLong = apiResponse.json.optLong("after", saved);
                                    // The cursor never moves backward. For example, saved 50 with
                                    // a response "after" of 40 stores 50, and a response without
                                    // "after" stores saved unchanged.
                                    long maxAfter = Math.max(saved, optLong);
                                    store.getPrefs(svc).edit().putLong("after:".concat(channel.host), maxAfter).apply();
                                    waitSeconds = 0;
                                    channel.interrupted = false;
                                    // An empty answer that came back in under a second adds a 2 s
                                    // pause, so a server that returns at once cannot spin the
                                    // loop.
                                    if (delivered == 0 && SystemClock.elapsedRealtime() - startMillis < 1000) {
                                        channel.waitFor(2000L);
                                    }
                                }
                            }
                        } catch (IOException e) {
                            if (!channel.active) {
                                break;
                            }
                            // A stop request on the channel turns the error into an immediate
                            // retry with the backoff counter reset.
                            if (channel.interrupted) {
                                channel.interrupted = false;
                                waitSeconds = 0;
                            } else {
                                // The index is capped at 5, so after six failures the delay stays
                                // at the last table entry. Without a network the wait is a
                                // flat 10 minutes instead.
                                long pause = !channel.service.online ? 600000L : NotifyService.backoffSeconds[Math.min(waitSeconds, 5)] * 1000;
                                waitSeconds++;
                                Log.i("OpenCRM", "notify " + channel.host + ": " + e.getMessage() + "; again in " + (pause / 1000) + " s");
                                channel.waitFor(pause);
                            }
                        } catch (Exception e2) {
                            // Unexpected errors always wait 30 s and leave the backoff counter
                            // unchanged.
                            Log.w("OpenCRM", "notify " + channel.host + ": " + e2);
                            channel.waitFor(30000L);
                            continue;
                        }
                    }
                } finally {
                    // Runs however the loop exits, including on a thrown error, so the alarm, wake
                    // lock and lastPing are never left behind.
                    channel.lastPing = 0L;
                    channel.cancelled = true;
                    try {
                        AlarmManager alarmManager = channel.service.alarmManager;
                        if (alarmManager == null) {
                            // A missing alarm manager throws here, and the catch below swallows
                            // that failure along with any from cancel.
                            AppHelpers.throwUninitialized("alarmManager");
                            throw null;
                        }
                        alarmManager.cancel(channel.alarmIntent);
                    } catch (Exception e3) {
                    }
                    if (channel.wakeLock.isHeld()) {
                        channel.wakeLock.release();
                    }

                    // Posted to the main handler so the follow-up kind-1 action runs on the UI
                    // thread, not on the polling thread.
                    channel.service.mainHandler.post(new ActionRunnable(channel.service, channel, 1));
                }
                return;

            default:
                // The event fires only when the web view shows this channel's cabinet on an
                // internal URL. The script's own try/catch keeps page errors from surfacing.
                if (AppHelpers.areEqual(WebViewManager.cabHost, this.channel.host) && WebViewManager.internalUrl) {
                    WebView webView = WebViewManager.webView;

                    if (webView != null) {
                        webView.evaluateJavascript("try{dispatchEvent(new Event('opencrmapp:notifications'))}catch(e){}", null);
                    }
                }
                return;

        }
    }
}
