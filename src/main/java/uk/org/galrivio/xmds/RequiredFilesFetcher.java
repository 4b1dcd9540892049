package uk.org.galrivio.xmds;

import android.content.Context;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.error.ConnectionException;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.MemoryReport;
import uk.org.galrivio.player.StringResourceIds;
import uk.org.galrivio.xmdsclient.XmdsClient;
import uk.org.galrivio.xmdsclient.XmdsClientFactory;

/**
 * Gets the required files from the WS, updates the file list and submits the downloads
 */
public class RequiredFilesFetcher {
	
	private final String logTag = "RequiredFiles";
	private Context context;
	private ArrayList<RequiredFile> files = new ArrayList<RequiredFile>();

	public RequiredFilesFetcher(Context context) {
		this.context = context;
    }

    /**
     * Update the file list
     * Request files due for download
     */
    public void downloadRequiredFiles() {

        // Check if the client is licenced before going any further
        if (!AppSettings.isLicensed(this.context)) {
            AppSettings.setXmdsStatus(this.context.getString(StringResourceIds.cms_status_not_licenced));
            return;
        }

        // Check if storage is writable
        if (!FileManager.isStorageWritable(this.context)) {
            AppSettings.setXmdsStatus(this.context.getString(StringResourceIds.status_storage_not_available));
            return;
        }

        try {
            // Set a status of pending trying to download the required files
            AppSettings.setXmdsStatus(this.context.getString(StringResourceIds.status_required_files_pending));

            // Get the required files from the WS
            XmdsClient soap = XmdsClientFactory.create(context);
            String rf = soap.getRequiredFiles();

            // If the result string is empty then the XMDS request has failed completely and we should try again the next call
            if (rf.isEmpty()) {
                return;
            }

            // Parse required files
            parseRequiredFiles(rf);
            // Populate a list of file names, so that we can tidy our library when this is complete
            ArrayList<String> currentFiles = new ArrayList<>();

            // Start retrieving required files
            long availableSpace = MemoryReport.getAvailableStorage(this.context);
            // For each on in turn (download those that failed before first?)
            for (RequiredFile rFile : this.files) {
                // Find out if this file is already fully downloaded (and do not download again)
                rFile.checkStatus();

                if (!rFile.upToDate) {
                    // Before tasking the download, check there is enough space.
                    if (rFile.size > availableSpace) {
                        // Not enough space, log the error.
                        TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_ERROR, this.logTag, "Insufficient storage for " + rFile.fileName));
                        continue;
                    } else {
                        // Stash the available space so we don't need to keep re-checking.
                        availableSpace -= rFile.size;

                        // If the file isn't up to date, then we should download it
                        try {
                            if (rFile.type.equals("resource")) {
                                // Ask for a remote resource to be fetched
                                TaskExecutor.submitXmdsRequest(new RemoteResourceRetriever(context, rFile, rFile.layoutId, rFile.regionId, rFile.mediaId, rFile.fileName));
                            } else if (rFile.fromHttp) {
                                // Ask for a remote resource to be fetched
                                TaskExecutor.submitXmdsRequest(new RemoteResourceRetriever(context, rFile, rFile.downloadUrl, rFile.fileName));
                            } else {
                                // Do a file download
                                TaskExecutor.submitFileDownload(new FileDownloadTask(context, rFile));
                            }
                        } catch (ConnectionException ex) {
                            // Log this as audit. Not exactly correct as the error was a connection exception which signifies the CMS is not yet available.
                            TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, logTag, ex.getMessage()));
                            continue;
                        }
                    }
                }

                currentFiles.add(rFile.fileName);
            }

            // Register the downloads
            FileManager.setDownloads(this.files);
            // Set the XMDS status - as it stands, the service thinks its up to date.
            AppSettings.setXmdsStatus(this.context.getString(StringResourceIds.cms_status_schedule_utd));
            // Report inventory
            FileManager.reportInventory(context);
            // Tidy the library.
            try {
                FileManager.cleanStaleFiles(this.context, currentFiles);
            } catch (Exception e) {
                TaskExecutor.submitLog(new LogWriter(context, logTag, "Unable to tidy the library. " + e.getMessage()));
            }

            // Clean up
            currentFiles.clear();
        } catch (SoapFault fault) {
            TaskExecutor.submitLog(new LogWriter(this.context, this.logTag, fault.getMessage()));

            // Update the status page so someone knows that re-filling the page won't help
            AppSettings.setXmdsStatus("SOAP " + this.context.getString(StringResourceIds.status_error));
        } catch (Exception e) {
            TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, logTag, e.getMessage()));

            // Unhandled non-SoapFault Exception. Complain
            // TODO: Do better with this information!
            AppSettings.setXmdsStatus(this.context.getString(StringResourceIds.status_error));
        }
    }

    /**
	 * Parse a string of required files, populating the file list
	 * @param xml the required files XML
	 */
	private void parseRequiredFiles(String xml) throws IOException, ParserConfigurationException, SAXException {
		// Clear the existing file list
		this.files.clear();
		// Save the XML for merging
		com.google.common.io.Files.write(xml.getBytes(), FileManager.getFile(this.context, "rf.xml"));

		//The registerDisplay call returns XML from the WS
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder  = dbFactory.newDocumentBuilder();
		
		// Parse the string we have as a document
		Document doc = dBuilder.parse(new InputSource(new StringReader(xml)));

        // If we are using SOAP version 3 or lower, then we need to set the version instructions in another way
		XmdsClient xmdsClient = XmdsClientFactory.create(context);

        if ( xmdsClient.getVersion() <= 3) {
            try {
                com.google.common.io.Files.write(doc.getDocumentElement().getAttribute("version_instructions").getBytes(), FileManager.getFile(this.context, "version.json"));
                XmdsSettings.setVersionInstructions(doc.getDocumentElement().getAttribute("version_instructions"));
            } catch (Exception e) {
                TaskExecutor.submitLog(new LogWriter(context, "populateRequiredFiles", "Unable to set version information."));
            }
        }

        NodeList nList = doc.getElementsByTagName("file");
		
		for (int i = 0; i < nList.getLength(); i++) {
            Node nNode = nList.item(i);

            if (!(nNode instanceof Element))
                continue;

            Element element = (Element) nNode;
            // We don't look at blacklisted items.
            if (element.getAttribute("type").equals("blacklist"))
                continue;

            RequiredFile rFile = new RequiredFile(this.context);
            rFile.type = element.getAttribute("type");
            rFile.id = element.getAttribute("id");

            if (rFile.type.equals("resource")) {
                try {
                    rFile.layoutId = Integer.parseInt(element.getAttribute("layoutid"));
                    rFile.updatedTime = Integer.parseInt(element.getAttribute("updated"));
                } catch (NumberFormatException e) {
                    rFile.layoutId = 0;
                    rFile.updatedTime = 0;
                }

                rFile.regionId = element.getAttribute("regionid");
                rFile.mediaId = element.getAttribute("mediaid");

            } else {
                rFile.fileName = element.getAttribute("path");
                rFile.md5 = element.getAttribute("md5");

                try {
                    rFile.size = Integer.parseInt(element.getAttribute("size"));
                } catch (NumberFormatException e) {
                    rFile.size = 0;
                }

                try {
                    if (element.getAttribute("download").equals("http")) {
                        String localFileName = element.getAttribute("saveAs");
                        rFile.fromHttp = true;
                        rFile.downloadUrl = rFile.fileName;

                        // Override the filename if there is nothing there
                        if (Strings.isNullOrEmpty(localFileName)) {
                            // Try to save it local as the name of the URL we got it from
                            localFileName = rFile.fileName.substring(rFile.fileName.lastIndexOf('/') + 1, rFile.fileName.length());
                        }

                        rFile.fileName = localFileName;
                    }
                } catch (Exception e) {
                    rFile.fromHttp = false;
                }
            }

            // Only accept file names that resolve to an entry directly inside the library
            String localName = rFile.type.equals("resource")
                    ? rFile.layoutId + "_" + rFile.regionId + "_" + rFile.mediaId + ".html"
                    : rFile.fileName;

            if (!isPlainFileName(localName)) {
                TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_ERROR, this.logTag, "Invalid file name " + localName));
                continue;
            }

            // Add the file
            this.files.add(rFile);
        }
	}

    /**
     * Whether the given name is a single file name without any directory component
     * @param name the file name
     * @return true if the name has no directory component
     */
    private static boolean isPlainFileName(String name) {
        if (name == null || name.equals(".") || name.equals("..")) {
            return false;
        }
        return new File(name).getName().equals(name);
    }
}
