/*
 * Stores the list of companies (cabs) and the selected one as JSON in one shared preferences file,
 * and starts or stops the notification service to match. Every read goes through getCabs, which
 * parses the stored array again each time. Every write goes through saveCabs, which rewrites the
 * whole list and the cur key together. setCabs, removeCab and selectCab hold the instance lock
 * across their read and write, so their updates cannot interleave. A cab counts as usable only
 * when its key is non-empty.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import pro.opencrm.app.MainActivity;
import pro.opencrm.app.NotifyService;

public final class CabStore {
    /**
     * Opened lazily by getPrefs; it is volatile because of the double-checked lock there.
     */
    public static volatile SharedPreferences prefs;
    /**
     * The one instance; the stored-data methods read and write through it.
     */
    public static final CabStore INSTANCE = new CabStore();

    /**
     * Double-checked lazy opening of the opencrm preferences in private mode, using the
     * application context. Reading the volatile field outside the lock lets calls after the first
     * skip synchronisation.
     */
    public SharedPreferences getPrefs(Context context) {
        SharedPreferences sharedPreferences = prefs;
        if (sharedPreferences == null) {
            synchronized (this) {
                sharedPreferences = prefs;
                if (sharedPreferences == null) {
                    sharedPreferences = context.getApplicationContext().getSharedPreferences("opencrm", Context.MODE_PRIVATE);
                    prefs = sharedPreferences;
                }
            }
            AppHelpers.checkNotNullValue(sharedPreferences, "synchronized(...)");
        }
        return sharedPreferences;
    }

    /**
     * Parses the cabs key into companies in stored order. A missing key reads as an empty array,
     * and unparsable text gives an empty list instead of an exception. Entries that are not
     * objects, or whose host is empty, are skipped; a missing name, key or role becomes an empty
     * string. Example: an object with host a, a bare number and an object with an empty host yield
     * one company.
     */
    public ArrayList<Company> getCabs(Context c) {
        AppHelpers.checkParamNotNull(c, "c");
        JSONArray arr;
        try {
            arr = new JSONArray(getPrefs(c).getString("cabs", "[]"));
        } catch (Exception e) {
            arr = new JSONArray();
        }
        // Walks the indexes from 0 up to, but not including, the array length.
        IntRange range = AppHelpers.rangeUntil(0, arr.length());
        ArrayList arrayList = new ArrayList();
        Iterator it = range.iterator();
        while (true) {
            if (((IntProgressionIterator) it).more) {
                int i = ((IntProgressionIterator) it).advance();
                JSONObject jsonObjectOptJSONObject = arr.optJSONObject(i);
                Company companyOf = null;
                if (jsonObjectOptJSONObject != null) {
                    String strOptString = jsonObjectOptJSONObject.optString("host");
                    AppHelpers.checkNotNull(strOptString);
                    if (strOptString.length() != 0) {
                        String strOptString2 = jsonObjectOptJSONObject.optString("name");
                        AppHelpers.checkNotNullValue(strOptString2, "optString(...)");
                        String strOptString3 = jsonObjectOptJSONObject.optString("key");
                        AppHelpers.checkNotNullValue(strOptString3, "optString(...)");
                        String strOptString4 = jsonObjectOptJSONObject.optString("role");
                        AppHelpers.checkNotNullValue(strOptString4, "optString(...)");
                        companyOf = new Company(strOptString2, strOptString, strOptString3, strOptString4);
                    }
                }
                if (companyOf != null) {
                    arrayList.add(companyOf);
                }
            } else {
                break;
            }
        }
        return arrayList;
    }

    /**
     * Merges companies into the stored list. Stored cabs whose host appears in companies are
     * dropped, the others keep their order, and companies is appended after them as given,
     * duplicates included. The current selection is left as it was. Example: stored A, B, C and
     * incoming B', D give A, C, B', D.
     */
    public void setCabs(Context c, List<Company> companies) {
        AppHelpers.checkParamNotNull(c, "c");
        synchronized (this) {
            ArrayList<String> hosts = new ArrayList<>(IterableUtils.collectionSizeOrDefault(companies));
            Iterator<Company> companyIterator = companies.iterator();
            while (companyIterator.hasNext()) {
                hosts.add(companyIterator.next().host);
            }
            // The host set is sized to the input: a shared empty set, a singleton or a
            // LinkedHashSet. It is used only for contains checks.
            Set incoming = Collections.emptySet();
            int size = hosts.size();
            if (size != 0) {
                if (size != 1) {
                    incoming = new LinkedHashSet<>(AppHelpers.capacityFor(hosts.size()));
                    for (String host : hosts) {
                        incoming.add(host);
                    }
                } else {
                    incoming = Collections.singleton(hosts.get(0));
                    AppHelpers.checkNotNullValue(incoming, "singleton(...)");
                }
            }
            ArrayList<Company> stored = INSTANCE.getCabs(c);
            ArrayList<Company> kept = new ArrayList<>();
            for (Company cab : stored) {
                if (!incoming.contains(cab.host)) {
                    kept.add(cab);
                }
            }
            ArrayList<Company> merged = new ArrayList<>(companies.size() + kept.size());
            merged.addAll(kept);
            merged.addAll(companies);
            INSTANCE.saveCabs(c, merged, INSTANCE.getPrefs(c).getString("cur", null));
        }
    }

    /**
     * Removes the cab with the given host and returns true. It returns false when no cab has that
     * host, or when expectedKey is non-null and differs from the cab's key. If the removed cab was
     * current, cur is cleared, and the after:host preference is deleted as well.
     */
    public boolean removeCab(Context c, String host, String expectedKey) {
        AppHelpers.checkParamNotNull(c, "c");
        synchronized (this) {
            ArrayList<Company> cabs = INSTANCE.getCabs(c);
            Company found = null;
            for (Company cab : cabs) {
                // Only the first cab with this host is checked against expectedKey, yet every
                // entry with that host is removed below.
                if (cab.host.equals(host)) {
                    found = cab;
                    break;
                }
            }
            if (found == null) {
                return false;
            }
            if (expectedKey != null && !AppHelpers.areEqual(found.key, expectedKey)) {
                return false;
            }
            String currentCab = INSTANCE.getPrefs(c).getString("cur", null);
            ArrayList<Company> remaining = new ArrayList<>();
            for (Company cab : cabs) {
                if (!cab.host.equals(host)) {
                    remaining.add(cab);
                }
            }
            INSTANCE.saveCabs(c, remaining, !AppHelpers.areEqual(currentCab, host) ? currentCab : null);
            // This separate edit uses apply, so it is written asynchronously, after the
            // synchronous commit inside saveCabs.
            INSTANCE.getPrefs(c).edit().remove("after:" + host).apply();
            return true;
        }
    }

    /**
     * Serialises the four fields of every cab into the cabs key and sets or removes cur in the
     * same editor. It then commits synchronously, so a getCabs right afterwards sees the new data.
     * It takes no lock itself; setCabs, removeCab and selectCab hold one around it. Any exception
     * is rethrown unchecked.
     */
    public void saveCabs(Context c, ArrayList<Company> cabs, String cur) {
        try {
            JSONArray jsonarray = new JSONArray();
            Iterator it = cabs.iterator();
            while (it.hasNext()) {
                Company cab = (Company) it.next();
                JSONObject jsonobject = new JSONObject();
                jsonarray.put(jsonobject
                    .put("name", cab.name)
                    .put("host", cab.host)
                    .put("key", cab.key)
                    .put("role", cab.role));
            }
            SharedPreferences.Editor e = getPrefs(c).edit().putString("cabs", jsonarray.toString());
            if (cur == null) {
                e.remove("cur");
            } else {
                e.putString("cur", cur);
            }
            e.commit();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Replaces the key of every cab with this host, keeping its name, role and place; a null key
     * is stored as the empty one, which leaves the cab without a key. cur is left as it was.
     */
    public void setHostKey(Context c, String host, String key) {
        synchronized (this) {
            ArrayList<Company> updated = new ArrayList<>();
            for (Company cab : INSTANCE.getCabs(c)) {
                updated.add(cab.host.equals(host) ? new Company(cab.name, cab.host, key == null ? "" : key, cab.role) : cab);
            }
            INSTANCE.saveCabs(c, updated, INSTANCE.getPrefs(c).getString("cur", null));
        }
    }

    /**
     * Filters getCabs down to the cabs with a non-empty key, keeping their order.
     */
    public ArrayList<Company> getActiveCabs(Context c) {
        AppHelpers.checkParamNotNull(c, "c");
        ArrayList<Company> cabs = getCabs(c);
        ArrayList<Company> active = new ArrayList<>();
        for (Company cab : cabs) {
            if (cab.key.length() > 0) {
                active.add(cab);
            }
        }
        return active;
    }

    /**
     * Returns the stored cab whose host equals cur and whose key is non-empty. Returns null when
     * cur is unset, or when it names a cab that has no key or is no longer stored.
     */
    public Company getCurrentCab(Context c) {
        Object obj;
        AppHelpers.checkParamNotNull(c, "c");
        String curHost = getPrefs(c).getString("cur", null);
        if (curHost == null) {
            return null;
        }
        Iterator it = getCabs(c).iterator();
        while (true) {
            if (!it.hasNext()) {
                obj = null;
                break;
            }
            Object element = it.next();
            Company cab = (Company) element;
            if (cab.host.equals(curHost) && cab.key.length() > 0) {
                obj = element;
                break;
            }
        }
        return (Company) obj;
    }

    /**
     * Flags default to false, and setFlag can only turn one on; no method here turns a flag off.
     */
    public boolean getFlag(MainActivity c, String flag) {
        return getPrefs(c).getBoolean(flag, false);
    }

    public void setFlag(Context c, String flag) {
        AppHelpers.checkParamNotNull(c, "c");
        getPrefs(c).edit().putBoolean(flag, true).apply();
    }

    /**
     * Stores host as cur without checking that such a cab exists; for an unknown host,
     * getCurrentCab then returns null.
     */
    public void selectCab(MainActivity c, String host) {
        synchronized (this) {
            INSTANCE.saveCabs(c, INSTANCE.getCabs(c), host);
        }
    }

    /**
     * Keeps the notification service running only while at least one cab has a key, notifications
     * are enabled, and the items channel is absent or above importance 0. When those hold, a live
     * instance is told to sync its workers. Otherwise the service is started in the foreground,
     * with the RESET action when withReminders is true. When they do not hold, a service marked
     * running or still holding an instance is stopped.
     */
    public static void updateNotificationService(Context c, boolean withReminders) {
        AppHelpers.checkParamNotNull(c, "c");
        if (!INSTANCE.getActiveCabs(c).isEmpty()) {
            NotificationManager mgr = c.getSystemService(NotificationManager.class);
            if (mgr.areNotificationsEnabled()) {
                NotificationChannel ch = mgr.getNotificationChannel("items");
                if (ch == null || ch.getImportance() != NotificationManager.IMPORTANCE_NONE) {
                    NotifyService ns = NotifyService.instance;
                    if (ns != null) {
                        ns.syncWorkers(withReminders, true);
                        return;
                    }
                    try {
                        Intent intent = new Intent(c, NotifyService.class);
                        if (withReminders) intent.setAction("pro.opencrm.app.RESET");
                        c.startForegroundService(intent);
                        // Marked as running right after the start request, so a later call knows
                        // there is a service to stop.
                        NotifyService.running = true;
                        return;
                    } catch (Exception e) {
                        // A failed start is only logged, and running stays false.
                        Log.w("CabinetApp", "notify service not started: " + e);
                        return;
                    }
                }
            }
        }
        if (NotifyService.running || NotifyService.instance != null) {
            NotifyService.running = false;
            c.stopService(new Intent(c, NotifyService.class));
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
