package uk.org.galrivio.xmdsclient;

import android.content.Context;

import uk.org.galrivio.xmds.AppSettings;

/**
 * Hands out the XMDS client for the version that the CMS speaks.
 */
public class XmdsClientFactory {

    public static XmdsClient create(Context context) {
        // Learns the version (probing the CMS when none is stored yet); XmdsV3Client is the one
        // client there is, so it serves whatever version that is.
        AppSettings.getXmdsVersion(context, false);

        return new XmdsV3Client();
    }
}
