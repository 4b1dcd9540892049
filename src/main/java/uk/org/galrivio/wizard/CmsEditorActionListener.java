/*
 * Starts a connection attempt from the secret key field's editor actions; returning true marks the
 * action handled, while any other action id returns false so default handling continues.
 */
package uk.org.galrivio.wizard;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import uk.org.galrivio.player.ViewIds;

class CmsEditorActionListener implements TextView.OnEditorActionListener {

    final CmsConnectActivity activity;

    CmsEditorActionListener(final CmsConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (id == ViewIds.wizard_cms_url || id == EditorInfo.IME_NULL) {
            activity.attemptConnect();
            return true;
        }

        return false;
    }
}
