package uk.org.galrivio.xmds;

import android.content.Context;

/**
 * Downloads a ticker's feed from its URL into the library under the ticker's XML file name. No
 * required file waits on it, so it is never refused and runs on the file pool.
 */
public class XmdsGetResource extends RemoteResourceRetriever {

    public XmdsGetResource(Context context, String feedUrl, String xmlFile) {
        super(context, feedUrl, xmlFile);
    }
}
