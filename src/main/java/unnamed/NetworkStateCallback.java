/*
 * Network callback shared by the activity and the notification service, with mode deciding which
 * one the wrapper is. In mode 0 the wrapper must be MainActivity: an available network posts a
 * reload check, and a lost network goes to the base class. In other modes the wrapper must be
 * NotifyService: the callback tracks the current network, switches the online flag and wakes
 * every NoticeChannel worker so it can react to the change.
 */
package unnamed;

import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.Network;

import java.util.Iterator;

import pro.opencrm.app.MainActivity;
import pro.opencrm.app.NotifyService;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    public final int mode;
    public final ContextWrapper wrapper;
    public NetworkStateCallback(ContextWrapper wrapper, int mode) {
        this.mode = mode;
        this.wrapper = wrapper;
    }

    @Override
    public void onLost(Network network) {
        switch (this.mode) {
            default:
                super.onLost(network);
                break;
            case 1:
                // Only the loss of the tracked network matters; losing some other network leaves
                // the state untouched.
                if (!network.equals(((NotifyService) this.wrapper).activeNetwork)) break;
                NotifyService service = (NotifyService) this.wrapper;
                service.activeNetwork = null;
                service.online = false;
                Iterable iterable = service.workers.values();
                Iterator iterator = iterable.iterator();
                while (iterator.hasNext()) {
                    Object element = iterator.next();
                    NoticeChannel w = (NoticeChannel) element;
                    // After a loss every worker is woken with true.
                    w.wake(true);
                }
                break;
        }
    }

    @Override
    public final void onAvailable(Network network) {
        switch (this.mode) {
            case 0:
                MainActivity activity = (MainActivity) this.wrapper;
                // DelayedAction mode 3 runs on the activity's handler and reloads only if the
                // offline screen is showing.
                activity.handler.post(new DelayedAction(activity, 3));
                break;
            default:
                NotifyService service = (NotifyService) this.wrapper;
                Network previous = service.activeNetwork;
                // A switch between two networks forces the workers to reconnect
                boolean changed = previous != null && !AppHelpers.areEqual(previous, network);
                service.activeNetwork = network;
                service.online = true;
                Iterable workers = service.workers.values();
                Iterator iterator = workers.iterator();
                while (iterator.hasNext()) {
                    Object element = iterator.next();
                    NoticeChannel w = (NoticeChannel) element;
                    // Each worker holds its wake lock for up to 10 seconds while it handles the
                    // wake.
                    w.wakeLock.acquire(10000L);
                    w.wake(changed);
                }
                break;
        }
    }

}
