/*
 * Builds and drives a sign-in screen that switches between four steps inside one inflated layout:
 * entering an address, entering a six-digit code, picking a company and pasting a link. The
 * constructor binds every view and routes editor, text and click events through small listener
 * objects told apart by mode numbers. It then shows the picker if companies were passed and the
 * address step otherwise. Requests run on new threads through TaskRunnable, and setButtonBusy
 * disables the triggering button first. The email, countdown and handler fields are shared with
 * those helpers and with CountdownTask.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import pro.opencrm.app.MainActivity;
import pro.opencrm.app.R;

public final class LoginView {
    public final MainActivity activity;
    public final View root;

    public final TextView title;
    public final TextView hint;
    public final TextView msg;

    public final View stepPhone;
    public final View stepCode;
    public final LinearLayout stepPick;
    public final View stepLink;
    public final EditText linkField;
    public final Button openLinkButton;
    public final EditText phoneField;
    public final EditText codeField;
    public final Button getCodeButton;
    public final Button signInButton;
    public final TextView againText;

    /**
     * Lowercased address from the last first request that passed validation; resends and code
     * verification reuse it instead of re-reading the field.
     */
    public String email;

    /**
     * Seconds left before a resend is allowed; CountdownTask reads it and decrements it once per
     * tick.
     */
    public int countdown;

    public boolean running;

    /**
     * Bound to the main looper, so posted tasks such as the countdown and the delayed focus action
     * run on the UI thread.
     */
    public final Handler handler;

    /**
     * One shared instance, so removeCallbacks in showLogin and showPicker can cancel a pending
     * countdown tick.
     */
    public final CountdownTask retryTask;

    public LoginView(MainActivity a, ArrayList<Company> companies) {
        activity = a;
        root = a.getLayoutInflater().inflate(R.layout.login, null);
        email = "";
        running = true;
        handler = new Handler(Looper.getMainLooper());
        retryTask = new CountdownTask(this);
        View v = root.findViewById(R.id.title);
        title = (TextView) v;
        v = root.findViewById(R.id.hint);
        hint = (TextView) v;
        v = root.findViewById(R.id.msg);
        msg = (TextView) v;
        v = root.findViewById(R.id.stepPhone);
        stepPhone = v;
        v = root.findViewById(R.id.stepCode);
        stepCode = v;
        v = root.findViewById(R.id.stepPick);
        stepPick = (LinearLayout) v;
        v = root.findViewById(R.id.stepLink);
        stepLink = v;
        v = root.findViewById(R.id.link);
        linkField = (EditText) v;
        v = root.findViewById(R.id.openLink);
        openLinkButton = (Button) v;
        v = root.findViewById(R.id.phone);
        phoneField = (EditText) v;
        v = root.findViewById(R.id.code);
        codeField = (EditText) v;
        v = root.findViewById(R.id.getCode);
        getCodeButton = (Button) v;
        v = root.findViewById(R.id.signIn);
        signInButton = (Button) v;
        v = root.findViewById(R.id.again);
        againText = (TextView) v;
        // Mode numbers select the behaviour inside each listener, so the same classes serve
        // several views.
        phoneField.addTextChangedListener(new InputWatcher(this, 0));
        phoneField.setOnEditorActionListener(new EditorActionHandler(this, 1));
        getCodeButton.setOnClickListener(new ScreenClickListener(this, 1));
        codeField.addTextChangedListener(new InputWatcher(this, 1));
        codeField.setOnEditorActionListener(new EditorActionHandler(this, 2));
        signInButton.setOnClickListener(new ScreenClickListener(this, 2));
        againText.setOnClickListener(new ScreenClickListener(this, 3));
        root.findViewById(R.id.otherPhone).setOnClickListener(new ScreenClickListener(this, 4));
        root.findViewById(R.id.byLink).setOnClickListener(new ScreenClickListener(this, 5));
        root.findViewById(R.id.byMail).setOnClickListener(new ScreenClickListener(this, 6));
        openLinkButton.setOnClickListener(new ScreenClickListener(this, 7));
        linkField.setOnEditorActionListener(new EditorActionHandler(this, 0));
        // A non-null, non-empty list opens the picker with its "by phone" link; otherwise the
        // address step is shown.
        if (companies != null && !companies.isEmpty()) {
            showPicker(companies, true);
        } else {
            showLogin();
        }
    }

    public final void requestCode(boolean more) {
        try {
            // more is true for a resend from the "again" text, which reuses the stored email;
            // false is the first request, which validates the field.
            TextView btn = more ? againText : getCodeButton;
            // A disabled button means a request is in flight or the countdown is running, so
            // repeat taps do nothing.
            if (!btn.isEnabled()) {
                return;
            }
            if (!more) {
                String em = StringUtils.trim(phoneField.getText().toString()).toString().toLowerCase(Locale.ROOT);
                Pattern p = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]{2,}");
                Matcher m = p.matcher(em);
                if (!m.matches()) {
                    String s = activity.getString(R.string.need_phone);
                    showError(s);
                    return;
                }
                email = em;
            }
            // The button is disabled before the thread starts, so a second tap during the request
            // stops at the isEnabled check above.
            setButtonBusy(btn, true);
            JSONObject put = new JSONObject().put("email", email);
            ResponseHandler rh = new ResponseHandler(this, btn);
            new Thread(new TaskRunnable(put, this, rh)).start();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final void focusField(EditText field) {
        field.requestFocus();
        // Places the cursor after the existing text; the action posted below runs 200 ms later
        // with the same field.
        field.setSelection(field.getText().length());
        ActionRunnable action = new ActionRunnable(this, field, 0);
        handler.postDelayed(action, 200L);
    }

    public final void showLogin() {
        // Cancels any pending countdown tick so it cannot rewrite the "again" text after the code
        // step is left.
        handler.removeCallbacks(retryTask);
        title.setText(R.string.login_title);
        hint.setText(R.string.login_hint);
        stepPhone.setVisibility(View.VISIBLE);
        stepCode.setVisibility(View.GONE);
        stepPick.setVisibility(View.GONE);
        stepLink.setVisibility(View.GONE);
        msg.setVisibility(View.GONE);
        focusField(phoneField);
    }

    public final void showPicker(ArrayList<Company> companies, boolean showPhoneLink) {
        Context ctx = activity;
        InputMethodManager imm = ctx.getSystemService(InputMethodManager.class);
        // Hides the keyboard before the list replaces the input steps.
        imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
        handler.removeCallbacks(retryTask);
        title.setText(R.string.pick_title);
        hint.setText(R.string.pick_hint);
        stepPhone.setVisibility(View.GONE);
        stepCode.setVisibility(View.GONE);
        stepLink.setVisibility(View.GONE);
        msg.setVisibility(View.GONE);
        LinearLayout pick = stepPick;
        // Rows are rebuilt on every call, so showing the picker twice does not duplicate
        // companies.
        pick.removeAllViews();
        Resources res = ctx.getResources();
        float dp = res.getDisplayMetrics().density;
        Iterator<Company> iterator = companies.iterator();
        while (iterator.hasNext()) {
            Company co = iterator.next();
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackgroundResource(R.drawable.row);
            // Sizes are in dp scaled by screen density: at 2.0, 18 and 14 become 36 and 28 pixels,
            // and the row gap becomes 20.
            int pad = (int) (18 * dp);
            int vpad = (int) (14 * dp);
            row.setPadding(pad, vpad, pad, vpad);
            row.setClickable(true);
            row.setFocusable(true);
            row.setOnClickListener(new ClickHandler(this, co, 0));
            TextView name = new TextView(ctx);
            String label = co.name;
            // A blank name falls back to the host as the row title.
            boolean blank = StringUtils.isBlank(label);
            if (blank) {
                label = co.host;
            }
            name.setText(label);
            name.setTextColor(ctx.getColor(R.color.ink));
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
            name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            row.addView(name);
            // Localised role label; unknown roles fall back to the host below
            String s = co.role;
            // The case constants are string hash codes; each equals check confirms the match,
            // because different strings can share a hash.
            switch (s.hashCode()) {
                case -1081267614:
                    s = !s.equals("master") ? "" : ctx.getString(R.string.role_master);
                    break;
                case 92668751:
                    s = !s.equals("admin") ? "" : ctx.getString(R.string.role_admin);
                    break;
                case 106164915:
                    s = !s.equals("owner") ? "" : ctx.getString(R.string.role_owner);
                    break;
                default:
                    s = "";
            }
            TextView role = new TextView(ctx);
            // When no role text was produced, the host is shown as the second line instead.
            role.setText(s.length() != 0 ? s : co.host);
            role.setTextColor(ctx.getColor(R.color.muted));
            role.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5F);
            row.addView(role);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.bottomMargin = (int) (10 * dp);
            pick.addView(row, rowParams);
        }
        if (showPhoneLink) {
            TextView link = new TextView(ctx, null, 0, R.style.Link);
            link.setText(R.string.by_phone);
            // The link reports back through mode 0 of ScreenClickListener.
            link.setOnClickListener(new ScreenClickListener(this, 0));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (48 * dp));
            params.gravity = Gravity.CENTER_HORIZONTAL;
            pick.addView(link, params);
        }
        pick.setVisibility(View.VISIBLE);
    }

    public final void showError(String text) {
        msg.setText(text);
        msg.setVisibility(View.VISIBLE);
    }

    public final void verifyCode() {
        try {
            String code = codeField.getText().toString();
            // Exactly six characters are required; this check runs before the busy check, so a
            // short code shows the error even while a request is pending.
            if (code.length() != 6) {
                String s = activity.getString(R.string.need_code);
                showError(s);
                return;
            }
            View view = signInButton;
            if (!view.isEnabled()) {
                return;
            }
            setButtonBusy(view, true);
            // Sends the email stored by requestCode, not the current field text.
            JSONObject put = new JSONObject().put("email", email).put("code", code);
            new Thread(new TaskRunnable(put, this, new ResponseCallback(3, this))).start();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final void openLink() {
        View view = openLinkButton;
        if (!view.isEnabled()) {
            return;
        }
        // The whole pasted text is trimmed before parsing; a missing host or key becomes an empty
        // string, which then fails the checks below.
        Uri uri = Uri.parse(StringUtils.trim(linkField.getText().toString()).toString());
        String host = uri.getHost();
        if (host == null) {
            host = "";
        }
        String lower = host.toLowerCase(Locale.ROOT);
        String key = uri.getQueryParameter("key");
        if (key == null) {
            key = "";
        }
        boolean secure = AppHelpers.areEqual(uri.getScheme(), "https");
        boolean allowed = false;
        // Plain http is accepted only when UrlUtils.baseUrl is non-empty; otherwise the scheme
        // must be https.
        boolean local = UrlUtils.baseUrl.length() != 0;
        boolean okScheme = secure || local;
        if (okScheme && UrlUtils.isAllowedHost(lower)) {
            // The key must be 8 to 64 letters, digits, underscores or dashes: "abcd_123" passes,
            // while "abc" or "key with space" fail.
            Pattern p = Pattern.compile("[A-Za-z0-9_-]{8,64}");
            Matcher m = p.matcher(key);
            if (m.matches()) {
                allowed = true;
            }
        }
        if (!allowed) {
            String s = activity.getString(R.string.link_bad);
            showError(s);
            return;
        }
        setButtonBusy(view, true);
        // The lowercased host and the key are handed to the background task.
        new Thread(new TaskRunnable(lower, key, this, 0)).start();
    }

    /**
     * Shared toggle for request buttons: busy disables the button and dims it to 0.55 alpha, and
     * not busy restores it at full opacity.
     */
    public static final void setButtonBusy(View btn, boolean busy) {
        btn.setEnabled(!busy);
        btn.setAlpha(busy ? 0.55f : 1.0f);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is unchecked at runtime, so any Throwable passes through; the
        // RuntimeException return type only lets callers write throw sneakyThrow(th).
        throw (T) thrown;
    }
}
