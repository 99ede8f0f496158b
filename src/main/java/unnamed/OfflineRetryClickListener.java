/*
 * Click handler that reloads the page through WebViewManager on every tap, with no state checks.
 */
package unnamed;

import android.view.View;

public final class OfflineRetryClickListener implements View.OnClickListener {
    public OfflineRetryClickListener() {
    }

    @Override
    public final void onClick(View view) {
        WebViewManager.reloadPage();
    }
}
