package uk.org.galrivio.player;

import android.content.DialogInterface;

class DismissClickListener2 implements DialogInterface.OnClickListener {
    final InfoScreenDialog dialog;

    DismissClickListener2(InfoScreenDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        // Dismissing runs onDismiss, which stops the refresh timer.
        arg0.dismiss();
    }
}
