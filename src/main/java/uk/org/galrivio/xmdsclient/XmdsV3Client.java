/*
 * Talks to the XMDS v3 SOAP services. Each operation gets a request from request(), which adds the
 * server key, hardware key and version, then adds its own properties and passes it to call(),
 * which posts it and returns the response value. Text results are cast to String, file chunks are
 * base64-decoded, and boolean results are true only when the response text is exactly "true". call
 * makes up to two attempts with a 500 ms pause on transport errors, rethrows SOAP faults at once,
 * and resets or increments the request count in AppSettings. notifyStatus and submitScreenshot
 * always throw here.
 */
package uk.org.galrivio.xmdsclient;

import android.util.Base64;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * An XMDS client for v3 of the XMDS web services.
 */
public class XmdsV3Client extends XmdsClient {

    /**
     * The legacy version
     */
    private final int legacyVersion = 2;

    /**
     * The current version
     */
    protected int currentVersion = 3;

    public XmdsV3Client() {
        super();
    }

    @Override
    public int getVersion() {
        // This version is sent both as a request property and in the URL query built by call.
        return currentVersion;
    }

    @Override
    public String getResource(int layoutId, String regionId, String mediaId) throws Exception {
        // Make the request
        SoapObject request = request("getResource");
        // Numeric values are sent as strings by prefixing an empty string.
        request.addProperty("layoutId", "" + layoutId);
        request.addProperty("regionId", regionId);
        request.addProperty("mediaId", mediaId);

        return (String) call(request);
    }

    @Override
    public byte[] getFile(String filePath, String fileType, long chunkOffset, long chunkSize) throws Exception {
        // Make the request
        SoapObject request = request("getFile");
        request.addProperty("filePath", filePath);
        request.addProperty("fileType", fileType);
        // Offset and size are sent as decimal strings.
        request.addProperty("chunkOffset", "" + chunkOffset);
        request.addProperty("chuckSize", "" + chunkSize);

        // The chunk comes back as base64 text and is decoded to raw bytes with default flags.
        return Base64.decode(call(request).toString(), Base64.DEFAULT);
    }

    @Override
    public String registerDisplay(String clientVersion, int clientCode, String macAddress, String hardwareKey, String xmrPubKey) throws Exception {
        // Make the request
        SoapObject request = request("registerDisplay");
        // Only the display name is added to the common properties; the method's parameters are not
        // sent.
        request.addProperty("displayName", XmdsSettings.getDisplayName());

        return (String) call(request);
    }

    @Override
    public String getRequiredFiles() throws Exception {
        // Make the request
        SoapObject request = request("requiredFiles");

        return (String) call(request);
    }

    @Override
    public String getSchedule() throws Exception {
        // Make the request
        SoapObject request = request("schedule");

        return (String) call(request);
    }

    @Override
    public boolean notifyStatus(String statusStr) throws Exception {
        // This operation always throws, so callers must handle the exception.
        throw new Exception("Not available in v3");
    }

    @Override
    public boolean submitLog(String logXml) throws Exception {
        // Make the request
        SoapObject request = request("submitLog");
        request.addProperty("logXml", logXml);

        // Any response other than the exact text "true" gives false.
        return call(request).toString().equals("true");
    }

    @Override
    public boolean submitStats(String statXml) throws Exception {
        // Make the request
        SoapObject request = request("submitStats");
        request.addProperty("statXml", statXml);

        return call(request).toString().equals("true");
    }

    @Override
    public boolean submitScreenshot(byte[] file) throws Exception {
        throw new Exception("Not available in v3");
    }

    @Override
    public boolean submitMediaInventory(String mediaInventory) throws Exception {
        // Make the request
        SoapObject request = request("mediaInventory");
        request.addProperty("mediaInventory", mediaInventory);

        return call(request).toString().equals("true");
    }

    /**
     * A request for the method. Every request carries the server key, the hardware key and the
     * protocol version (currentVersion) before its method-specific properties.
     */
    protected SoapObject request(String method) {
        // The SOAP object has an empty namespace and uses the method name as its element name.
        SoapObject request = new SoapObject("", method);
        request.addProperty("serverKey", XmdsSettings.getServerKey());
        request.addProperty("hardwareKey", XmdsSettings.getHardwareKey());
        request.addProperty("version", currentVersion);
        return request;
    }

    /**
     * Makes the call and returns the server's response value.
     */
    protected Object call(SoapObject request) throws Exception {
        // One SOAP 1.1 envelope is reused for each attempt.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = request;

        // Make 2 attempts to make the request
        int attempts = 0;
        while (true) {
            try {
                OkHttpTransport androidHttpTransport = new OkHttpTransport(XmdsSettings.getServerUrl() + "?v=" + getVersion() + "&method=" + request.getName());
                androidHttpTransport.call("", envelope);

                // A successful call clears the request count kept by AppSettings.
                AppSettings.resetRequestCount();

                return envelope.getResponse();
            } catch (SoapFault soapFault) {
                // SOAP faults come from the server answering, so they are rethrown at once without
                // a retry.
                throw soapFault;
            } catch (Exception ex) {
                // First failure makes attempts 1, so the call sleeps 500 ms and retries; second
                // failure makes it 2, so the request count is incremented and the error is thrown.
                if (++attempts >= 2) {
                    // We have failed.
                    AppSettings.incrementRequestCount();
                    throw ex;
                }

                // Wait for 500ms
                Thread.sleep(500);
            }
        }
    }
}
