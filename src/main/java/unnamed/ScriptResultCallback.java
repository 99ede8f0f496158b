/*
 * Receives a script result from the WebView and decides whether a pending timeout task must still
 * fire. The shared BooleanHolder marks success, and once it is true later results are ignored.
 */
package unnamed;

import android.os.Handler;
import android.webkit.ValueCallback;

import pro.opencrm.app.MainActivity;

public final class ScriptResultCallback implements ValueCallback<String> {
    public final BooleanHolder state;
    public final MainActivity activity;
    public final TaskRunnable timeoutTask;
    @Override
    public final void onReceiveValue(String code) {
        MainActivity activity = this.activity;
        if (!this.state.value) {
            Handler handler = activity.handler;
            TaskRunnable timeoutTask = this.timeoutTask;
            // The scheduled timeout is cancelled first so it runs at most once: a "true" result
            // records success, and anything else runs the timeout immediately.
            handler.removeCallbacks(timeoutTask);
            if (AppHelpers.areEqual(code, "true")) {
                this.state.value = true;
            } else {
                timeoutTask.run();
            }
        }
    }

    public ScriptResultCallback(BooleanHolder state, MainActivity activity, TaskRunnable timeoutTask) {
        this.state = state;
        this.activity = activity;
        this.timeoutTask = timeoutTask;
    }

}
