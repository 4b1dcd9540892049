package uk.org.galrivio.xmdsclient;

import android.util.Base64;

import org.ksoap2.serialization.SoapObject;

import uk.org.galrivio.xmds.XmdsSettings;

/**
 * An XMDS client for v4 of the XMDS web services. It calls as v3 does, but registration sends the
 * client's details and is answered with the display's settings, files are asked for by id, and the
 * status and screen shots are sent.
 */
public class XmdsV4Client extends XmdsV3Client {

    public XmdsV4Client() {
        currentVersion = 4;
    }

    /**
     * Registers this display with the client's details and returns the server's display XML.
     */
    @Override
    public String registerDisplay(String clientVersion, int clientCode, String macAddress, String hardwareKey, String xmrPubKey) throws Exception {
        SoapObject request = request("registerDisplay");
        request.addProperty("displayName", XmdsSettings.getDisplayName());
        request.addProperty("clientType", "android");
        request.addProperty("clientVersion", clientVersion);
        request.addProperty("clientCode", clientCode);
        request.addProperty("macAddress", macAddress);
        request.addProperty("xmrPubKey", xmrPubKey);

        return (String) call(request);
    }

    /**
     * Fetches one chunk of the file with this id.
     */
    @Override
    public byte[] getFile(String fileId, String fileType, long chunkOffset, long chunkSize) throws Exception {
        SoapObject request = request("getFile");
        request.addProperty("fileId", fileId);
        request.addProperty("fileType", fileType);
        request.addProperty("chunkOffset", "" + chunkOffset);
        request.addProperty("chunkSize", "" + chunkSize);

        return Base64.decode(call(request).toString(), Base64.DEFAULT);
    }

    /**
     * Sends the status JSON.
     */
    @Override
    public boolean notifyStatus(String statusStr) throws Exception {
        SoapObject request = request("notifyStatus");
        request.addProperty("status", statusStr);

        return call(request).toString().equals("true");
    }

    /**
     * Sends the picture, as Base64.
     */
    @Override
    public boolean submitScreenshot(byte[] file) throws Exception {
        SoapObject request = request("submitScreenShot");
        request.addProperty("screenShot", Base64.encodeToString(file, Base64.NO_WRAP));

        return call(request).toString().equals("true");
    }
}
