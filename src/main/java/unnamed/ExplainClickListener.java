/*
 * Button handler on the explanation screen. Both modes first record the "explained" flag in
 * CabStore; mode 0 then moves on to the notification request, and any other mode finishes setup.
 */
package unnamed;

import android.view.View;

import pro.opencrm.app.MainActivity;

public final class ExplainClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public ExplainClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                CabStore.INSTANCE.setFlag(activity, "explained");
                activity.requestNotifications(false);
                break;
            default:
                CabStore.INSTANCE.setFlag(activity, "explained");
                activity.onSetupComplete();
                break;
        }
    }

}
