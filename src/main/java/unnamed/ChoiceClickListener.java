/*
 * Click handler for a choice row. It sets the global allowUnsupportedWebView flag, clears the
 * activity's pending guard, resets the screen and then opens the bound company with the chosen
 * value.
 */
package unnamed;

import android.view.View;

import pro.opencrm.app.MainActivity;

public final class ChoiceClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Company item;
    public final String choiceValue;
    public ChoiceClickListener(MainActivity activity, Company item, String choiceValue) {
        this.activity = activity;
        this.item = item;
        this.choiceValue = choiceValue;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        AppHelpers.allowUnsupportedWebView = true;
        activity.pendingGuard = null;
        // The flag and the guard are changed before openCompany runs.
        activity.showScreen(null, "");
        activity.openCompany(this.item, this.choiceValue);
    }


}
