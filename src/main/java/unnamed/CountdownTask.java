/*
 * Drives the resend countdown on the "again" text: each run shows the remaining seconds,
 * decrements LoginView.countdown and reposts itself a second later until the count reaches zero.
 */
package unnamed;

import android.widget.TextView;

import pro.opencrm.app.R;

public final class CountdownTask implements Runnable {
    public final LoginView login;
    public CountdownTask(LoginView login) {
        this.login = login;
    }

    @Override
    public final void run() {
        LoginView login = this.login;
        // Starting at 3, runs show 3, 2 and 1 a second apart, and the fourth run, seeing 0,
        // re-enables the text at full opacity.
        int tick = login.countdown;
        if (tick > 0) {
            login.againText.setText(login.activity.getString(R.string.again_in, tick));
            login.againText.setEnabled(false);
            login.againText.setAlpha(0.5F);
            login.countdown = tick - 1;
            login.handler.postDelayed(this, 1000L);
            return;
        }
        login.againText.setText(R.string.again);
        login.againText.setEnabled(true);
        login.againText.setAlpha(1.0F);
    }


}
