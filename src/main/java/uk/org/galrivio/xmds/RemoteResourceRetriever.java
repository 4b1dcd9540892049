package uk.org.galrivio.xmds;

import android.content.Context;

import java.io.File;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.event.AssessScheduleEvent;
import uk.org.galrivio.event.LayoutDownloadedEvent;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.xmdsclient.XmdsClient;
import uk.org.galrivio.xmdsclient.XmdsClientFactory;

import de.greenrobot.event.EventBus;

public class RemoteResourceRetriever implements Runnable {

	private Context context;
	private final String logTag = "RetrieveRemoteResource";
	private Thread worker;
	private String path;
    private int layoutId;
    private String regionId;
    private String mediaId;
    private double viewportWidth;
    private String saveName;
	private TaskExecutor executor;
	private RequiredFile requiredFile;
	private boolean isResource = false;
	
	
	/**
	 * Construct a Remote Resource Retriever operating under basic mode
	 * @param ctx The Application context
	 * @param path The URL of the object to be downloaded
	 * @param saveName The file name to save the file as
	 */
	public RemoteResourceRetriever(Context ctx, String path, String saveName) {
		this.context = ctx;
		this.path = path;
		this.saveName = saveName;
    }
	
	public RemoteResourceRetriever(Context ctx, RequiredFile requiredFile, String path, String saveName) {
		this(ctx, path, saveName);
		setRequiredFile(requiredFile);
	}
	
	/**
	 * Construct a Remote Resource Retriever operating under Resource mode
	 * @param context The Application context
	 * @param layoutId The Layout ID required
     * @param regionId The Region ID required
     * @param mediaId The Media ID required
	 * @param saveName The file name to save the file as
	 */
	public RemoteResourceRetriever(Context context, int layoutId, String regionId, String mediaId, double viewportWidth, String saveName) {
		this.context = context;
		this.isResource = true;
		this.layoutId = layoutId;
        this.regionId = regionId;
        this.mediaId = mediaId;
        this.viewportWidth = viewportWidth;
        this.saveName = saveName;
    }
	
	public RemoteResourceRetriever(Context context, RequiredFile requiredFile, int layoutId, String regionId, String mediaId, String saveName) {
		this(context, layoutId, regionId, mediaId, 0, saveName);
		setRequiredFile(requiredFile);
	}
	
	/**
	 * Worker Thread
	 */
	@Override
	public void run() {
		try {
			// Set the thread to the worker object
			setWorker(Thread.currentThread());

			if (this.requiredFile != null)
				this.requiredFile.inProgress = true;
			
			String html;
			if (this.isResource) {
				// We are going to download a resource
				try {
				    // Get a webservice client
                    XmdsClient wc = XmdsClientFactory.create(this.context);

                    // Call get resource
                    html = wc.getResource(this.layoutId, this.regionId, this.mediaId);

                    // Set the in progress flag to false
                    if (requiredFile != null)
                        this.requiredFile.inProgress = false;

                    // Merge the viewport in if we have one
                    if (this.viewportWidth > 0) {
                        html = html.replace("[[ViewPortWidth]]", this.viewportWidth + "");
                    }

                    // Get the file to save the resource to
                    File file = FileManager.getFile(this.context, this.saveName);

                    // Write the saved HTML to disk
                    com.google.common.io.Files.write(html.getBytes(), file);

                    // Set up to date
                    if (this.requiredFile != null)
                        this.requiredFile.upToDate = true;
				} catch (Exception e) {
					TaskExecutor.submitLog(new LogWriter(this.context, LogWriter.TYPE_AUDIT, this.logTag, "Unable to get: " + this.saveName + ". E = " + e.getMessage()));
                }
			} else {
				if (this.requiredFile != null) {
					// Download this file
					FileManager.downloadFile(this.context, this.requiredFile);
				} else {
					// Download this URL
					FileManager.downloadResource(this.context, this.path, this.saveName);
				}
			}
		} catch (Exception e) {
			TaskExecutor.submitLog(new LogWriter(this.context, this.logTag + " - Run", e.getMessage()));
		}
		
		// Reset/Release
		if (this.requiredFile != null) {
            // Raise an event for a layout that is no longer in progress
            if (!this.requiredFile.inProgress) {
                try {
                    if (XmdsSettings.isExpireModifiedLayouts() && this.requiredFile.type.equals("layout")) {
                        EventBus.getDefault().post(new LayoutDownloadedEvent(Integer.parseInt(this.requiredFile.id)));
                    }
                } catch (NumberFormatException e) {
                }
            }

			this.requiredFile.inProgress = false;
			FileManager.decrementPending();

			// If there are no pending downloads them report inventory and have the schedule assessed
			if (FileManager.getPendingCount() <= 0) {
				FileManager.reportInventory(this.context);
                EventBus.getDefault().post(new AssessScheduleEvent());
			}
		}
	}
	
	/**
	 * Set a reference back to the task executor
	 * @param executor
	 */
	public void setExecutor(TaskExecutor executor) {
		this.executor = executor;
	}
	
	/**
	 * Set the thread worker instance
	 * @param worker
	 */
	public void setWorker(Thread worker) {
		synchronized(executor) {
			this.worker = worker;
		}
	}
	
	public void setRequiredFile(RequiredFile requiredFile) {
		this.requiredFile = requiredFile;
    }
	
	public boolean hasRequiredFile() {
		return this.requiredFile != null;
    }
	
	public boolean isResource() {
		return this.isResource;
    }
}
