/*
 * The update offered by the stand-in is downloaded, verified and handed to the installer
 * through Files; then the rules of the check, the verification and the provider.
 */
package pro.opencrm.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import unnamed.CabStore;
import unnamed.UpdateManager;

public class UpdateTest extends Harness {
    @Before
    public void installsAllowed() {
        // Installs are allowed so the installer can be started. The Files provider is registered
        // under the authority its content URIs use.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Robolectric.setupContentProvider(pro.opencrm.app.Files.class, "pro.opencrm.app.files");
    }

    /** A package built by aapt, as a release would be. */
    static File apk(String packageName, int versionCode) throws Exception {
        // A folder per package and version keeps builds from overwriting each other's files.
        File dir = new File("target/apk-" + packageName + "-" + versionCode);
        dir.mkdirs();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + versionCode + "\"><application/></manifest>").getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, "app.apk");
        // Needs aapt on the path and framework resources at this fixed path; a nonzero exit fails
        // the test here.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    MainActivity offered(File apk, int versionCode) throws Exception {
        // The version name is derived from the code, 1.0.5 for 5. The app is expected to show the
        // update screen once its check at start finds the offer.
        crm.offerPackage(apk, versionCode, "1.0." + versionCode);
        MainActivity activity = start();
        idleUntil("the update screen", () -> activity.screen.equals("update"));
        return activity;
    }

    @Test
    public void newerVersionIsDownloadedVerifiedAndInstalled() throws Exception {
        File apk = apk("pro.opencrm.app", 5);
        MainActivity activity = offered(apk, 5);
        Button go = (Button) find(activity.overlay, activity.getString(R.string.update_go));
        // The status text is the overlay's second child, and the test depends on that layout.
        TextView status = (TextView) ((android.view.ViewGroup) activity.overlay).getChildAt(1);
        StringBuilder shown = new StringBuilder();
        // Progress text changes quickly, so every text shown is recorded and the 100 % text is
        // looked for afterwards rather than read at the end.
        status.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.append(s).append('\n');
            }

            public void afterTextChanged(android.text.Editable s) {
            }
        });
        go.performClick();
        // The button stays disabled while the download runs and is enabled again once the
        // installer is started.
        assertFalse(go.isEnabled());
        idleUntil("the installer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is handed out as a content URI of Files under updates, named by its version
        // code, and must hold exactly the built bytes.
        assertEquals(Uri.parse("content://pro.opencrm.app.files/updates/opencrm-5.apk"), install.getData());
        assertArrayEquals(Files.readAllBytes(apk.toPath()), app.getContentResolver().openInputStream(install.getData()).readAllBytes());
        assertTrue(go.isEnabled());
        assertTrue(shown.toString(), shown.toString().contains(activity.getString(R.string.update_loading, 100)));
    }

    @Test
    public void aPackageThatIsNotTheOneOfferedFailsWithARetry() throws Exception {
        File apk = apk("pro.opencrm.app", 6);
        MainActivity activity = offered(apk, 6);
        // Overwrites the offered file with a version-7 package after the offer was shown, so the
        // download no longer matches what was announced for version 6.
        Files.copy(apk("pro.opencrm.app", 7).toPath(), apk.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        find(activity.overlay, activity.getString(R.string.update_go)).performClick();
        TextView status = (TextView) ((android.view.ViewGroup) activity.overlay).getChildAt(1);
        idleUntil("the failure", () -> activity.getString(R.string.update_failed).contentEquals(status.getText()));
        // On failure a retry button is offered, no installer is started and the downloaded file is
        // expected to be gone from the cache.
        assertTrue(find(activity.overlay, activity.getString(R.string.retry)).isEnabled());
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertFalse(new File(app.getCacheDir(), "updates/opencrm-6.apk").exists());
    }

    @Test
    public void aPackageOfAnotherAppFailsToo() throws Exception {
        // Right version code but another package name: verification is expected to fail as well.
        MainActivity activity = offered(apk("com.other.app", 8), 8);
        find(activity.overlay, activity.getString(R.string.update_go)).performClick();
        TextView status = (TextView) ((android.view.ViewGroup) activity.overlay).getChildAt(1);
        idleUntil("the failure", () -> activity.getString(R.string.update_failed).contentEquals(status.getText()));
    }

    @Test
    public void anOfferSeenTodayComesBackAfterARestartUntilADueCheckFindsNone() throws Exception {
        offered(apk("pro.opencrm.app", 5), 5);
        // Clearing the static offer makes the restart rely on what was saved when the offer was
        // first seen.
        UpdateManager.pendingUpdate = null;
        MainActivity again = start();
        assertEquals("update", again.screen);
        find(again.overlay, again.getString(R.string.update_go)).performClick();
        idleUntil("the installer", () -> shadowOf(again).peekNextStartedActivity() != null);

        // Withdraws the offer and marks the last check exactly a day old, so the next start is
        // expected to check again and drop the saved offer.
        crm.offerPackage(null, 0, null);
        CabStore.INSTANCE.getPrefs(app).edit().putLong("checked", System.currentTimeMillis() - 86400000L).apply();
        UpdateManager.pendingUpdate = null;
        MainActivity nextDay = start();
        idleUntil("the due check", () -> !UpdateManager.checking);
        assertNull(UpdateManager.pendingUpdate);
        assertFalse(nextDay.screen.equals("update"));
    }

    @Test
    public void checkRunsDailyUnlessAskedAndOffersOnlyNewerVersions() throws Exception {
        // Version code 4 is expected not to count as newer, so the check stores an empty update
        // entry and offers nothing.
        crm.offerPackage(apk("pro.opencrm.app", 4), 4, "1.0.3");
        MainActivity activity = start();
        idleUntil("the check", () -> !UpdateManager.checking && CabStore.INSTANCE.getPrefs(app).contains("update"));
        assertNull(UpdateManager.pendingUpdate);
        assertEquals("", CabStore.INSTANCE.getPrefs(app).getString("update", null));

        // Right after a check, a call that isn't forced does nothing. Passing true starts one at
        // once, and checking is already set when the call returns.
        UpdateManager.checkForUpdate(activity, false);
        assertFalse(UpdateManager.checking);
        UpdateManager.checkForUpdate(activity, true);
        assertTrue(UpdateManager.checking);
        idleUntil("the asked check", () -> !UpdateManager.checking);
    }

    @Test
    public void filesServesOnlyItsFolders() throws Exception {
        // A file in the cache's shots folder is served, with its type taken from the jpg
        // extension.
        File shot = new File(app.getCacheDir(), "shots/a.jpg");
        shot.getParentFile().mkdirs();
        Files.write(shot.toPath(), new byte[]{7});
        assertEquals(1, app.getContentResolver().openInputStream(Uri.parse("content://pro.opencrm.app.files/shots/a.jpg")).readAllBytes().length);
        assertEquals("image/jpeg", app.getContentResolver().getType(Uri.parse("content://pro.opencrm.app.files/shots/a.jpg")));
        // Each of these must be refused with FileNotFoundException: another folder, an encoded
        // path climbing out of shots, a hidden file, and a file outside any folder.
        for (String path : new String[]{"prefs/a.jpg", "shots/..%2F..%2Fshared_prefs%2Fopencrm.xml", "shots/.hidden", "a.jpg"}) {
            try {
                app.getContentResolver().openInputStream(Uri.parse("content://pro.opencrm.app.files/" + path));
                throw new AssertionError(path + " was served");
            } catch (FileNotFoundException refused) {
            }
        }
    }
}
