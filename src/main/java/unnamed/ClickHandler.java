/*
 * Handles a click, with kind choosing the action. Kind 0 switches the LoginView's activity to the
 * Company in arg. Any other kind opens the app store listing for the package named by a KeyValue.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import pro.opencrm.app.MainActivity;

public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object arg;

    public ClickHandler(Object target, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View it) {
        switch (this.kind) {
            case 0:
                LoginView loginView = (LoginView) this.target;
                Company company = (Company) this.arg;
                loginView.activity.switchCompany(company);
                return;
            default:
                MainActivity activity = (MainActivity) this.target;
                KeyValue keyValue = (KeyValue) this.arg;
                String packageName = keyValue.name;
                Context context = activity;
                AppHelpers.checkParamNotNull(context, "c");
                // A null name falls back to the WebView package, so a KeyValue with no name opens
                // details?id=com.google.android.webview.
                if (packageName == null) {
                    packageName = "com.google.android.webview";
                }
                // Open the store app first, fall back to the store web page.
                try {
                    context.startActivity(new Intent("android.intent.action.VIEW",
                            Uri.parse("market://details?id=".concat(packageName))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException e) {
                    // If no app handles the market scheme, the same listing is tried as an https
                    // page; if that also finds no handler, the click does nothing.
                    try {
                        context.startActivity(new Intent("android.intent.action.VIEW",
                                Uri.parse("https://play.google.com/store/apps/details?id=".concat(packageName)))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (ActivityNotFoundException e1) {
                    }
                }
                return;
        }
    }
}
