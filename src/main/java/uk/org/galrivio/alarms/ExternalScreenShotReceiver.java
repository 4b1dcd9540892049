/*
 * Turns an incoming image broadcast into a BitmapLoader event: when the intent's MIME type starts
 * with "image/" and it carries an EXTRA_STREAM Uri, that Uri's path is posted on the default
 * EventBus.
 */
package uk.org.galrivio.alarms;

import de.greenrobot.event.EventBus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import uk.org.galrivio.event.BitmapLoader;

public class ExternalScreenShotReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getType().startsWith("image/")) {

            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                BitmapLoader bitmapLoader = new BitmapLoader();
                // Only the Uri's path component is passed on; its scheme and authority are
                // dropped.
                bitmapLoader.path = uri.getPath();
                EventBus.getDefault().post(bitmapLoader);
            }
        }
    }
}
