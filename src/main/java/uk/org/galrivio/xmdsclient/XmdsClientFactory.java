package uk.org.galrivio.xmdsclient;

import android.content.Context;

import uk.org.galrivio.xmds.AppSettings;

/**
 * Hands out the XMDS client for the version that the CMS speaks.
 */
public class XmdsClientFactory {

    public static XmdsClient create(Context context) {
        // The version stored, or probed from the CMS when none is stored yet
        return (AppSettings.getXmdsVersion(context, false) >= 4) ? new XmdsV4Client() : new XmdsV3Client();
    }
}
