package uk.org.galrivio.alarms;

import a.a.a.c_2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import uk.org.galrivio.event.BitmapLoader;

public class ExternalScreenShotReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only image MIME types are handled; anything else is ignored.
        if (intent.getType().startsWith("image/")) {

            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // A missing EXTRA_STREAM leaves nothing to load, so the intent is dropped.
            if (uri != null) {
                BitmapLoader bitmapLoader = new BitmapLoader();
                bitmapLoader.path = uri.getPath();
                c_2.a().c(bitmapLoader);
            }
        }
    }
}
