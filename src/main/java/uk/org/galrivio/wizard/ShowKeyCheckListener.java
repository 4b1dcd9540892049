/*
 * Switches the secret key field between readable and masked text as the show-key box is checked or
 * cleared.
 */
package uk.org.galrivio.wizard;

import android.text.InputType;
import android.widget.CompoundButton;

class ShowKeyCheckListener implements CompoundButton.OnCheckedChangeListener {

    final CmsConnectActivity activity;

    ShowKeyCheckListener(final CmsConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // setInputType replaces the whole value, so both branches keep TYPE_CLASS_TEXT and change
        // only the password variation.
        if (isChecked) {
            // show password
            activity.keyField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            // hide password
            activity.keyField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }
}
