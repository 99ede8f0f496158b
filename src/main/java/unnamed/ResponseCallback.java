/*
 * Serves two callers through one class. For a notice channel it records the in-flight connection
 * and refreshes a held wake lock while a request runs. For the login view it turns the server's
 * sign-in answer into stored cabinets, a cabinet picker or an error message. The kind chosen at
 * construction decides which of these transform performs, and owner is cast to the matching type.
 */
package unnamed;

import android.widget.EditText;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;

import pro.opencrm.app.MainActivity;
import pro.opencrm.app.R;

/**
 * Kind 0 or 2 with a NoticeChannel owner, or any other kind with a LoginView owner; a mismatched
 * pair fails with a cast error.
 */
public final class ResponseCallback implements Transform, RequestListener {
    public final int kind;
    public final Object owner;

    public ResponseCallback(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public Object invoke() {
        // Invoke always assumes a NoticeChannel owner. It only extends a lock that is already
        // held, so it never wakes the device on its own.
        NoticeChannel noticeChannelOwner = (NoticeChannel) this.owner;
        if (noticeChannelOwner.wakeLock.isHeld()) {
            noticeChannelOwner.wakeLock.acquire(300L);
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object transform(Object result) {
        switch (this.kind) {
            // Kinds 0 and 2 behave identically, keeping the live connection on the channel.
            case 0:
                ((NoticeChannel) this.owner).connection = (HttpURLConnection) result;
                return Unit.INSTANCE;
            case 2:
                ((NoticeChannel) this.owner).connection = (HttpURLConnection) result;
                return Unit.INSTANCE;
            default:
                ApiResponse r = (ApiResponse) result;

                LoginView loginView = (LoginView) this.owner;
                LoginView.setButtonBusy(loginView.signInButton, false);
                MainActivity ownerActivity = loginView.activity;
                // A null response means no reply at all, which is shown as a network error.
                if (r == null) {
                    String noNetwork = ownerActivity.getString(R.string.no_network);
                    AppHelpers.checkNotNullValue(noNetwork, "getString(...)");
                    loginView.showError(noNetwork);
                } else {
                    boolean isSuccess = r.isSuccess();
                    JSONObject json = r.json;
                    EditText editText = loginView.codeField;

                    if (isSuccess) {
                        // A missing "cabinets" array is treated as empty, which ends in the
                        // no-cabinets message.
                        JSONArray cabinets = json.optJSONArray("cabinets");
                        if (cabinets == null) {
                            cabinets = new JSONArray();
                        }
                        JSONArray cabinetArray = cabinets;
                        IntProgression until = AppHelpers.rangeUntil(0, cabinetArray.length());
                        ArrayList arrayList = new ArrayList();

                        Iterator iterator = until.iterator();
                        while (((IntProgressionIterator) iterator).more) {

                            JSONObject it = cabinetArray.optJSONObject(((IntProgressionIterator) iterator).advance());

                            Company company = null;
                            // Entries that are not objects, or that have an empty key or a host
                            // rejected by isAllowedHost, are skipped.
                            if (it != null) {
                                String rawHost = it.optString("host");
                                AppHelpers.checkNotNullValue(rawHost, "optString(...)");
                                String trimmedHost = StringUtils.trim(rawHost).toString();
                                String lowercaseHost = trimmedHost.toLowerCase(Locale.ROOT);
                                AppHelpers.checkNotNullValue(lowercaseHost, "toLowerCase(...)");

                                String withoutScheme = StringUtils.startsWith(lowercaseHost, "https://") ? lowercaseHost.substring(8) : lowercaseHost;
                                AppHelpers.checkNotNullValue(withoutScheme, "substring(...)");

                                String hostname = StringUtils.substringBefore(withoutScheme, '/');
                                String cabKey = it.optString("key");
                                AppHelpers.checkNotNull(cabKey);

                                if (cabKey.length() != 0 && UrlUtils.isAllowedHost(hostname)) {
                                    String cabName = it.optString("name");
                                    AppHelpers.checkNotNullValue(cabName, "optString(...)");
                                    String cabRole = it.optString("role");
                                    AppHelpers.checkNotNullValue(cabRole, "optString(...)");
                                    company = new Company(cabName, hostname, cabKey, cabRole);
                                }
                            }
                            if (company != null) {
                                arrayList.add(company);
                            }
                        }
                        if (arrayList.isEmpty()) {
                            String noCabinets = ownerActivity.getString(R.string.no_cabinets);
                            AppHelpers.checkNotNullValue(noCabinets, "getString(...)");
                            loginView.showError(noCabinets);
                            editText.setText("");
                        } else {
                            // The list replaces the stored cabinets before any navigation, so the
                            // opened cabinet is already saved.
                            CabStore.INSTANCE.setCabs(ownerActivity, arrayList);
                            // A single cabinet opens directly; two or more show the picker.
                            if (arrayList.size() == 1) {
                                ownerActivity.openCabinet((Company) arrayList.get(0));
                            } else {
                                loginView.showPicker(arrayList, false);
                            }
                        }
                    } else {
                        int status = r.status;
                        // For 429 and 403 the view returns to the login step and shows the
                        // server's error, falling back to the generic failure text.
                        if (status == 429 || status == 403) {
                            loginView.showLogin();
                            String failedText = ownerActivity.getString(R.string.failed);
                            AppHelpers.checkNotNullValue(failedText, "getString(...)");

                            loginView.showError(r.errorOr(failedText));
                        } else {
                            // Other failures keep the code step, clear the field and append the
                            // remaining tries. For example, "left": 3 adds the localized
                            // tries-left text with 3, while 0 or a missing value adds nothing.
                            int optInt = json.optInt("left", 0);
                            String failedMessage = ownerActivity.getString(R.string.failed);
                            AppHelpers.checkNotNullValue(failedMessage, "getString(...)");

                            String errorOr = r.errorOr(failedMessage);
                            String result2;
                            if (optInt > 0) {
                                result2 = ownerActivity.getString(R.string.tries_left, Integer.valueOf(optInt));
                            } else {
                                result2 = "";
                            }
                            loginView.showError(errorOr + result2);
                            editText.setText("");
                            loginView.focusField(editText);
                        }
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
