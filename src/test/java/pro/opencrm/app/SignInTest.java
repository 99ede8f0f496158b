/*
 * Sign-in by code and by link, the company picker, opening the current company or a
 * notification's page, the old-WebView screen and the shortcuts; then the rules that they rest on.
 */
package pro.opencrm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import unnamed.AppHelpers;
import unnamed.CabStore;
import unnamed.Company;
import unnamed.LoginView;
import unnamed.UrlUtils;
import unnamed.WebBridge;

public class SignInTest extends Harness {
    static final String BELLA = "bella.worksuite.example";
    static final String NORD = "nord.worksuite.example";

    /** Asks for a code for email and waits for the code step. */
    static LoginView askCode(MainActivity activity, String email) throws Exception {
        LoginView login = activity.loginView;
        login.phoneField.setText(email);
        login.getCodeButton.performClick();
        // Clicking only starts the request; the code step appears once its answer is handled on
        // the main looper, so the test waits for it instead of asserting at once.
        idleUntil("the code step", () -> login.stepCode.getVisibility() == View.VISIBLE);
        return login;
    }

    @Test
    public void signsInByMailCode() throws Exception {
        MainActivity activity = start();
        // With no saved company the app is expected to open on the login screen.
        assertEquals("login", activity.screen);
        LoginView login = activity.loginView;
        // An address with no dot after the @ is expected to be refused on the spot with
        // need_phone, before any request.
        login.phoneField.setText("oleg@bella");
        login.getCodeButton.performClick();
        assertEquals(activity.getString(R.string.need_phone), login.msg.getText().toString());

        login.phoneField.setText(" Oleg@Bella.test ");
        login.getCodeButton.performClick();
        idleUntil("the code step", () -> login.stepCode.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.sent_to, "oleg@bella.test"), login.hint.getText().toString());
        // The resend link stays disabled while the countdown that starts with the code step runs.
        assertFalse(login.againText.isEnabled());

        // Three digits are refused locally with need_code.
        login.codeField.setText("123");
        login.signInButton.performClick();
        assertEquals(activity.getString(R.string.need_code), login.msg.getText().toString());

        String code = crm.code("oleg@bella.test");
        // Picks whichever of 000000 and 111111 differs from the mailed code, so the entry is
        // surely wrong. No sign-in click follows, so the app is expected to submit by itself once
        // the field holds a full code.
        login.codeField.setText(code.equals("000000") ? "111111" : "000000");
        idleUntil("the wrong-code error", () -> login.msg.getText().toString().startsWith("Неверный код"));
        // The first wrong entry is expected to leave four tries, shown after the server's error
        // text.
        assertTrue(login.msg.getText().toString().endsWith(activity.getString(R.string.tries_left, 4)));

        login.codeField.setText(code);
        // The test expects no picker for this address, so the page opens directly. Company hosts
        // resolve to crm.url (see the URL test), so a signed-in page is crm.url plus /crm.
        idleUntil("the cabinet page", () -> (crm.url + "/crm").equals(lastUrl()));
        assertEquals(BELLA, CabStore.INSTANCE.getCurrentCab(activity).host);
        assertEquals("master", CabStore.INSTANCE.getCurrentCab(activity).role);
    }

    @Test
    public void resendWaitsForTheCountdownAndOtherAddressGoesBack() throws Exception {
        MainActivity activity = start();
        LoginView login = activity.loginView;
        login.phoneField.setText("anna@bella.test");
        login.getCodeButton.performClick();
        idleUntil("the code step", () -> login.stepCode.getVisibility() == View.VISIBLE);
        String first = crm.code("anna@bella.test");
        // Robolectric's paused main looper runs delayed work only when idled; 61 seconds takes the
        // clock past the resend countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(login.againText.isEnabled());

        // The stand-in still holds its own window: 429 with the seconds left restarts the countdown.
        login.againText.performClick();
        idleUntil("the too-often error", () -> login.msg.getVisibility() == View.VISIBLE);
        assertEquals("Код уже отправлен, подождите", login.msg.getText().toString());
        assertFalse(login.againText.isEnabled());

        // Zero lets the next request through. The looper must still idle past the app's restarted
        // countdown before the link can be clicked again.
        crm.resendSeconds = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        login.againText.performClick();
        // A changed code proves a second mail went out.
        idleUntil("a new code", () -> !first.equals(crm.code("anna@bella.test")));

        login.root.findViewById(R.id.otherPhone).performClick();
        assertEquals(View.VISIBLE, login.stepPhone.getVisibility());
        assertEquals(View.GONE, login.stepCode.getVisibility());
    }

    @Test
    public void fifthWrongCodeEndsTheTriesAndReturnsToTheAddress() throws Exception {
        MainActivity activity = start();
        LoginView login = askCode(activity, "oleg@bella.test");
        String code = crm.code("oleg@bella.test");
        String wrong = code.equals("000000") ? "111111" : "000000";
        // Four wrong entries count the tries left down from 4 to 1; each message is the error text
        // followed by tries_left.
        for (int left = 4; left >= 1; left--) {
            login.codeField.setText(wrong);
            String expected = "Неверный код" + activity.getString(R.string.tries_left, left);
            idleUntil("tries left " + left, () -> login.msg.getText().toString().equals(expected));
        }
        // The fifth wrong entry uses up the tries. The app is expected to go back to the address
        // step, show the server's message and save no company.
        login.codeField.setText(wrong);
        idleUntil("the address step", () -> login.stepPhone.getVisibility() == View.VISIBLE);
        assertEquals("Попытки закончились, запросите новый код", login.msg.getText().toString());
        assertNull(CabStore.INSTANCE.getCurrentCab(activity));
    }

    @Test
    public void signsInByLink() throws Exception {
        MainActivity activity = start();
        LoginView login = activity.loginView;
        login.root.findViewById(R.id.byLink).performClick();
        assertEquals(View.VISIBLE, login.stepLink.getVisibility());
        // Each link is expected to be refused locally with link_bad: no key, a three-letter key,
        // and an empty host with a nine-character key, so both host and key are checked. The
        // assertion message names the failing link.
        for (String bad : Arrays.asList("https://" + BELLA + "/login", "https://" + BELLA + "/login?key=abc", "https:///login?key=abcdefgh1")) {
            login.linkField.setText(bad);
            login.openLinkButton.performClick();
            assertEquals(bad, activity.getString(R.string.link_bad), login.msg.getText().toString());
        }

        // A well-formed link whose 32-character key the server does not know gives the dead-link
        // message, and the button is enabled again for another try.
        login.linkField.setText("https://" + NORD + "/login?key=" + "Z".repeat(32));
        login.openLinkButton.performClick();
        idleUntil("the dead-link error", () -> activity.getString(R.string.link_dead).contentEquals(login.msg.getText()));
        assertTrue(login.openLinkButton.isEnabled());

        // A fresh owner key for BELLA, padded with spaces the app is expected to trim; the stored
        // name and role come from the server's answer.
        login.linkField.setText(" https://" + BELLA + "/login?key=" + crm.newKey(BELLA, "owner") + " ");
        login.openLinkButton.performClick();
        idleUntil("the cabinet page", () -> (crm.url + "/crm").equals(lastUrl()));
        Company cab = CabStore.INSTANCE.getCurrentCab(activity);
        assertEquals("Салон «Белла»", cab.name);
        assertEquals("owner", cab.role);
    }

    @Test
    public void picksACompanyAndThePageSwitchesAgain() throws Exception {
        MainActivity activity = start();
        LoginView login = askCode(activity, "anna@bella.test");
        login.codeField.setText(crm.code("anna@bella.test"));
        // Waits for both rows as well as the visible step, since the rows are added only after the
        // answer arrives.
        idleUntil("the picker", () -> login.stepPick.getVisibility() == View.VISIBLE && login.stepPick.getChildCount() == 2);
        assertEquals("Салон «Белла»\nВладелец\n", texts(login.stepPick.getChildAt(0)));
        assertEquals("Nord Barbershop\nАдминистратор\n", texts(login.stepPick.getChildAt(1)));

        // Picking a row is expected to take effect at once: the page loads and NORD becomes
        // current.
        login.stepPick.getChildAt(1).performClick();
        assertEquals(crm.url + "/crm", lastUrl());
        assertEquals(NORD, CabStore.INSTANCE.getCurrentCab(activity).host);

        // switchCompany on the page bridge is expected to return to login with a picker built from
        // the saved companies.
        new WebBridge(app).switchCompany();
        idleUntil("the picker again", () -> activity.screen.equals("login"));
        ViewGroup pick = activity.loginView.stepPick;
        // The two companies plus a third row, by_phone, for signing in with another address.
        assertEquals(3, pick.getChildCount());
        assertEquals(activity.getString(R.string.by_phone), texts(pick.getChildAt(2)).trim());
    }

    @Test
    public void opensTheCurrentCompanyAtStartAndANotificationsPage() throws Exception {
        Company bella = cab(BELLA, "owner");
        Company nord = cab(NORD, "admin");
        signedIn(bella, nord);
        start();
        assertEquals(crm.url + "/crm", lastUrl());
        // The activity is torn down so that the next start is a fresh launch carrying the
        // notification's intent.
        controller.pause().stop().destroy();

        // The intent saved in the PendingIntent a notification would carry: company NORD, path
        // /crm/visits/7 and id 7.
        Intent view = shadowOf(AppHelpers.createViewPendingIntent(app, nord, "/crm/visits/7", 7)).getSavedIntent();
        MainActivity activity = start(view);
        // The path is appended to crm.url, and NORD is expected to become current even though
        // another company was opened before.
        assertEquals(crm.url + "/crm/visits/7", lastUrl());
        assertEquals(NORD, CabStore.INSTANCE.getCurrentCab(activity).host);
    }

    @Test
    public void oldWebViewOffersTheStoreOrContinues() throws Exception {
        // With a WebView older than the app accepts, the app is expected to show the webview
        // screen and load no page until the user chooses.
        webViewVersion("100.0.4896.58");
        signedIn(cab(BELLA, "owner"));
        MainActivity activity = start();
        assertEquals("webview", activity.screen);
        assertNull(lastUrl());
        find(activity.overlay, activity.getString(R.string.webview_update)).performClick();
        // The update button opens the store page of the system WebView package.
        assertEquals("market://details?id=com.google.android.webview", shadowOf(activity).getNextStartedActivity().getDataString());

        find(activity.overlay, activity.getString(R.string.webview_continue)).performClick();
        // Continuing loads the page anyway and sets the static allowUnsupportedWebView flag.
        assertEquals(crm.url + "/crm", lastUrl());
        assertTrue(AppHelpers.allowUnsupportedWebView);
    }

    @Test
    public void withoutAnyWebViewThereIsNothingToContinueWith() throws Exception {
        // With no WebView package at all, the screen is still shown but offers no continue button,
        // since nothing could run the page.
        org.robolectric.shadows.ShadowWebView.setCurrentWebViewPackage(null);
        signedIn(cab(BELLA, "owner"));
        MainActivity activity = start();
        assertEquals("webview", activity.screen);
        assertNull(find(activity.overlay, activity.getString(R.string.webview_continue)));
    }

    @Test
    public void shortcutsOpenEachCompanyWithAKey() throws Exception {
        // The third company has an empty key, so it is expected to get no shortcut: two shortcuts
        // for three companies.
        signedIn(cab(BELLA, "owner"), cab(NORD, "admin"), new Company("Old", "old.worksuite.example", "", "owner"));
        MainActivity activity = start();
        List<ShortcutInfo> shortcuts = activity.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(2, shortcuts.size());
        // Shortcut order isn't fixed, so the NORD shortcut is picked by its id, which equals the
        // host.
        Intent intent = (shortcuts.get(0).getId().equals(NORD) ? shortcuts.get(0) : shortcuts.get(1)).getIntent();
        assertEquals(NORD, intent.getStringExtra("host"));
        assertEquals(Intent.ACTION_VIEW, intent.getAction());

        start(intent);
        assertEquals(NORD, CabStore.INSTANCE.getCurrentCab(controller.get()).host);
    }

    @Test
    public void ownUrlsAreTheStandInsOriginAndHttpsUnderTheDomain() {
        assertTrue(UrlUtils.isOwnUrl(crm.url + "/crm"));
        // The same address with its trailing port swapped for 1: another port on the same host
        // must not count as own.
        assertFalse(UrlUtils.isOwnUrl(crm.url.replaceAll(":(\\d+)$", ":1") + "/crm"));
        // Any subdomain over https, and the bare domain in any letter case, count as own.
        assertTrue(UrlUtils.isOwnUrl("https://a.worksuite.example/crm"));
        assertTrue(UrlUtils.isOwnUrl("https://WORKSUITE.example/"));
        // An explicit port, plain http, a host that only begins with the domain, and an empty
        // string are each rejected.
        assertFalse(UrlUtils.isOwnUrl("https://a.worksuite.example:8443/crm"));
        assertFalse(UrlUtils.isOwnUrl("http://a.worksuite.example/crm"));
        assertFalse(UrlUtils.isOwnUrl("https://worksuite.example.evil.test/"));
        assertFalse(UrlUtils.isOwnUrl(""));
        assertFalse(UrlUtils.isAllowedHost(" "));
        // resolveUrl maps a company host to the address its pages load from; here every host maps
        // to crm.url.
        assertEquals(crm.url, UrlUtils.resolveUrl(BELLA));
    }

    @Test
    public void storeMergesByHostAndKeepsCurrentOnlyWithAKey() {
        Company a = new Company("A", "a", "ka", "");
        Company b = new Company("B", "b", "kb", "");
        Company c = new Company("C", "c", "kc", "");
        signedIn(a, b, c);
        // Merging B2 (same host b) and D yields A, C, B2, D. An entry whose host is in the new
        // list is dropped from its place, and the new list is appended after the rest.
        CabStore.INSTANCE.setCabs(app, Arrays.asList(new Company("B2", "b", "kb2", ""), new Company("D", "d", "kd", "")));
        List<String> names = new ArrayList<>();
        for (Company cab : CabStore.INSTANCE.getCabs(app)) {
            names.add(cab.name);
        }
        assertEquals(Arrays.asList("A", "C", "B2", "D"), names);
        // The current company survives the merge because its host a still has a key.
        assertEquals("a", CabStore.INSTANCE.getCurrentCab(app).host);

        // Removal needs the stored key: a wrong key for a, or an unknown host, changes nothing and
        // returns false.
        assertFalse(CabStore.INSTANCE.removeCab(app, "a", "old key"));
        assertFalse(CabStore.INSTANCE.removeCab(app, "x", null));
        // Clearing a's key keeps A listed first but unable to be current. Only B2, C and D still
        // have keys, which makes three active companies.
        CabStore.INSTANCE.setHostKey(app, "a", null);
        assertNull(CabStore.INSTANCE.getCurrentCab(app));
        assertEquals("A", CabStore.INSTANCE.getCabs(app).get(0).name);
        assertEquals(3, CabStore.INSTANCE.getActiveCabs(app).size());

        // commit writes synchronously, so removeCab sees d as current along with its after:d
        // value. Removing d is expected to clear both.
        CabStore.INSTANCE.getPrefs(app).edit().putString("cur", "d").putLong("after:d", 9L).commit();
        assertTrue(CabStore.INSTANCE.removeCab(app, "d", "kd"));
        assertNull(CabStore.INSTANCE.getPrefs(app).getString("cur", null));
        assertFalse(CabStore.INSTANCE.getPrefs(app).contains("after:d"));
    }
}
