package uk.org.galrivio.xmds;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

import org.ksoap2.SoapFault;

import de.greenrobot.event.EventBus;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.event.AssessScheduleEvent;
import uk.org.galrivio.event.LayoutDownloadedEvent;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.xmdsclient.XmdsClient;
import uk.org.galrivio.xmdsclient.XmdsClientFactory;

/**
 * Downloads one required file from XMDS chunk by chunk, appending each chunk to the local file,
 * then checks the MD5 and records the result in the FileManager. Every run ends by decrementing
 * the pending count, and the run that brings it to zero reports the inventory.
 */
public class FileDownloadTask implements Runnable {
    private Context context;
    private RequiredFile requiredFile;
    private TaskExecutor owner;
    private Thread thread;
    private final String tag = "GetFile";

    public FileDownloadTask(Context context, RequiredFile requiredFile) {
        this.context = context;
        this.requiredFile = requiredFile;

    }

    public void setOwner(TaskExecutor owner) {
        this.owner = owner;
    }

    public void setThread(Thread thread) {
        // Locks on the owner, so setOwner must be called before run; with no owner set,
        // synchronizing on null throws a NullPointerException.
        synchronized (owner) {
            this.thread = thread;
        }
    }

    @Override
    public void run() {
        setThread(Thread.currentThread());
        requiredFile.inProgress = true;

        try {
            // Get the file in chunks until we have it all
            while (!requiredFile.upToDate) {

                // A failed chunk throws out of the loop, so the file is left holding only the
                // chunks written so far.
                downloadChunk();

                // Advance our position in the chunk table
                advanceChunk();
            }

            // We are finished with this file
            requiredFile.inProgress = false;

            // Run the MD5 checksum on this file
            String md5 = RequiredFile.md5Of(FileManager.getFile(context, requiredFile.fileName));
            FileManager fileManager = FileManager.getInstance(context);

            // Confirm the file passes MD5 validation
            if (md5.equalsIgnoreCase(requiredFile.md5)) {
                // Indicate that we are up to date
                requiredFile.upToDate = true;
                // The path is recorded only when the MD5 matches, so a partial or corrupt file is
                // not registered as usable.
                fileManager.putPath(requiredFile.fileName, requiredFile.md5);
            } else {
                // Stop using this file
                TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, tag, "MD5 error for downloaded file: " + requiredFile.fileName + ". [Calculated: " + md5 + "] [Xmds: " + requiredFile.md5 + "]"));
                fileManager.removeEntry(requiredFile.fileName);
                // The chunk loop has already set upToDate to true, so it must be reset here, or a
                // file that failed validation would count as current.
                requiredFile.upToDate = false;
            }

            // Persist the file manager changes
            fileManager.save(context);

        } catch (SoapFault soapFault) {
            TaskExecutor.submitLog(new LogWriter(context, tag, soapFault.getMessage()));
        } catch (Exception ex) {
            // Covers an empty chunk and a path outside the library folder. In both cases upToDate
            // stays false.
            TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, tag, ex.getMessage()));
        }

        // Announce the downloaded layout
        if (XmdsSettings.isExpireModifiedLayouts() && requiredFile.type.equals("layout")) {
            try {
                EventBus.getDefault().post(new LayoutDownloadedEvent(Integer.parseInt(requiredFile.id)));
            } catch (NumberFormatException formatException) {
                // The layout id is not numeric, nothing to announce
            }
        }

        // Reached on success and on any caught exception, so each task decrements the pending
        // count exactly once.
        requiredFile.inProgress = false;
        FileManager.decrementPending();

        // Uses <= rather than == so the batch is still reported if the count has gone below zero.
        if (FileManager.getPendingCount() <= 0) {
            // This file is the last of a batch.
            FileManager.reportInventory(context);

            EventBus.getDefault().post(new AssessScheduleEvent());
        }

    }

    // Iterate one chunk of data
    private void advanceChunk() {
        if (requiredFile.type.equals("layout")) {
            // One chunk is enough for layouts
            requiredFile.upToDate = true;
        } else {
            // Iterate through the media chunks
            requiredFile.downloadedSize += requiredFile.chunkSize;

            // If we have something left to request skip forward to it
            if (requiredFile.size > requiredFile.downloadedSize) {
                // Shrinks the last request to what is left. For size 2500 and chunkSize 1000, the
                // offsets are 1000 and then 2000, the third request asks for 500, and at 2500 the
                // file is up to date.
                long remaining = requiredFile.size - requiredFile.downloadedSize;

                if (remaining < requiredFile.chunkSize)
                    requiredFile.chunkSize = remaining;

            } else {
                // We are finished with the current file
                requiredFile.upToDate = true;
            }
        }
    }

    private void downloadChunk() throws Exception {

        XmdsClient xmdsClient = XmdsClientFactory.create(context);

        // XMDS version 3 identifies files by name. Every other version uses the id.
        int xmdsVersion = xmdsClient.getVersion();

        // Get a chunk of file from XMDS
        byte[] data = xmdsClient.getFile((xmdsVersion == 3 ? requiredFile.fileName : "" + requiredFile.id), requiredFile.type, requiredFile.downloadedSize, requiredFile.chunkSize);

        // Stops an empty reply from advancing downloadedSize past bytes that were never written.
        if (data.length == 0)
            throw new Exception("Empty response from web service");

        // Write it to the local file
        File mediaFile = resolveMediaFile();
        // Append mode writes chunks in request order. The first chunk (offset zero) starts the file
        // afresh, so no bytes of an older or partial copy stay in front of them.
        FileOutputStream fileOutputStream = new FileOutputStream(mediaFile, requiredFile.downloadedSize > 0);
        try {
            fileOutputStream.write(data);
        } finally {
            fileOutputStream.close();
        }
    }

    // Resolve the local file and make sure it stays inside the library folder
    private File resolveMediaFile() throws Exception {
        File mediaFile = FileManager.getFile(context, requiredFile.fileName);
        // The folder a bare file name (path parts stripped) would resolve into. This is the folder
        // the requested name must stay inside.
        File baseFolder = FileManager.getFile(context, new File(requiredFile.fileName).getName()).getAbsoluteFile().getParentFile();

        if (baseFolder != null) {
            String basePath = baseFolder.getCanonicalPath();
            // Adding the trailing separator stops a sibling such as "library2" from matching the
            // prefix "library".
            if (!basePath.endsWith(File.separator))
                basePath += File.separator;

            // Canonical paths resolve ".." and links, so a name like "../x" is compared by where
            // it really points.
            if (!mediaFile.getCanonicalPath().startsWith(basePath))
                throw new Exception("File name outside the library folder: " + requiredFile.fileName);
        }

        return mediaFile;
    }
}
