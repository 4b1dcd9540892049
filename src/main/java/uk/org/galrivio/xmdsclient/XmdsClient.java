package uk.org.galrivio.xmdsclient;

import android.content.Context;

import okhttp3.Request;
import okhttp3.Response;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.TaskExecutor;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * A client of the CMS web services (XMDS), one subclass for each version of them; plus checks
 * that the CMS answers and which version it speaks.
 */
public abstract class XmdsClient {

    /**
     * The XMDS version this client speaks.
     */
    public abstract int getVersion();

    /**
     * The HTML of one media item in a region of a layout.
     */
    public abstract String getResource(int layoutId, String regionId, String mediaId) throws Exception;

    /**
     * One chunk of a file: chunkSize bytes from chunkOffset.
     */
    public abstract byte[] getFile(String filePath, String fileType, long chunkOffset, long chunkSize) throws Exception;

    /**
     * Registers this display with the client's version name and code, its MAC address, its hardware
     * key and its XMR public key; the answer says whether it is ready.
     */
    public abstract String registerDisplay(String clientVersion, int clientCode, String macAddress, String hardwareKey, String xmrPubKey) throws Exception;

    /**
     * The XML list of the files the display needs.
     */
    public abstract String getRequiredFiles() throws Exception;

    /**
     * The XML schedule of the display.
     */
    public abstract String getSchedule() throws Exception;

    public abstract boolean notifyStatus(String statusStr) throws Exception;

    public abstract boolean submitLog(String logXml) throws Exception;

    public abstract boolean submitStats(String statXml) throws Exception;

    public abstract boolean submitScreenshot(byte[] file) throws Exception;

    public abstract boolean submitMediaInventory(String mediaInventory) throws Exception;

    /**
     * Does the CMS this display is set to answer?
     */
    public static boolean checkXmdsConnection(Context context) {
        return checkXmdsConnection(context, XmdsSettings.getServerUrl() + "?what");
    }

    /**
     * Does the XMDS at this URL answer? A failure is logged.
     */
    public static boolean checkXmdsConnection(Context context, String url) {
        try (Response response = AppSettings.newHttpClientBuilder().build().newCall(new Request.Builder().url(url).build()).execute()) {
            if (response.isSuccessful()) {
                return true;
            }
            TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_ERROR, "checkXmdsConnection", "XMDS at " + url + " answered HTTP " + response.code()));
        } catch (Exception e) {
            TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_ERROR, "checkXmdsConnection", "Cannot reach XMDS at " + url + ": " + e.getMessage()));
        }
        return false;
    }

    /**
     * The newest XMDS version that the CMS describes and this code has a client for, or 0 when
     * unknown.
     */
    public static int probeXmdsVersion(Context context) {
        for (XmdsClient client : new XmdsClient[] { new XmdsV4Client(), new XmdsV3Client() }) {
            if (checkXmdsConnection(context, XmdsSettings.getServerUrl() + "?wsdl&v=" + client.getVersion())) {
                return client.getVersion();
            }
        }
        return 0;
    }
}
