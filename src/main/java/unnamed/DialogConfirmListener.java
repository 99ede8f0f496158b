/*
 * Answers a pending JavaScript dialog from a button click, so one class can serve both buttons of
 * the same dialog.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsResult result;

    public DialogConfirmListener(JsResult jsResult, int kind) {
        this.kind = kind;
        this.result = jsResult;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Kind 0 confirms the JsResult; every other kind cancels it.
        switch (this.kind) {
            case 0:
                this.result.confirm();
                break;
            default:
                this.result.cancel();
                break;
        }
    }
}
