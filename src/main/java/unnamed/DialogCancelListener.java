/*
 * Cancels a JavaScript dialog's JsResult when the dialog is dismissed without a button, so the
 * page is never left waiting for an answer.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final JsResult result;

    public DialogCancelListener(JsResult jsResult) {
        this.result = jsResult;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        this.result.cancel();
    }
}
