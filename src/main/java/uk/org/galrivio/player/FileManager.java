/*
 * Tracks downloaded media for the player with an in-memory table that maps each stored file name
 * to its MD5, kept in a private FILEMANAGER file through Java serialization, and a separate flag
 * table that records failures. Files resolve either to the configured external folder or to the
 * app's files directory, and every resolved path is checked to stay inside its folder. Static
 * download methods fetch over URL streams or OkHttp (with byte-range resume), check MD5s and
 * update the table through the shared singleton. Other statics hold the current download list and
 * pending count, report the inventory and delete stale files.
 */
package uk.org.galrivio.player;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.common.io.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.xmdsclient.XmdsClient;
import uk.org.galrivio.xmdsclient.XmdsClientFactory;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.DeviceIdentifier;
import uk.org.galrivio.xmds.RequiredFile;
import uk.org.galrivio.xmds.TaskExecutor;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * FileManager - manages all interactions with the file system
 *
 */
public class FileManager {
    /**
     * Maps a file name to the MD5 recorded for it by putPath; getMd5 returns "" for a missing
     * name, and isFileAvailable treats "" as not downloaded.
     */
    private Hashtable<String, String> entries = new Hashtable<>();
    /**
     * Any non-null value under a key makes hasFlag true and isFileAvailable false for that key;
     * downloadRemote stores its failure message here under the URL. Unlike entries, these flags
     * are not written by save.
     */
    private Hashtable<String, String> flags = new Hashtable<>();

    /**
     * Returns the live table, so a caller's changes affect hasFlag directly.
     */
    public Hashtable<String, String> getFlags() { return this.flags; }

    private static ArrayList<String> protectedFiles = new ArrayList<>();

    /**
     * Fills the list on the first call; synchronized so that two first callers cannot both add the
     * names. Protected names always resolve to internal storage and stay readable when external
     * storage is not writable.
     */
    private static synchronized boolean isProtectedFile(String filename) {
        if (protectedFiles.size() == 0) {
            protectedFiles.add("0.xlf");
            protectedFiles.add("logo.png");
            protectedFiles.add("splash.png");
            protectedFiles.add("rf.xml");
            protectedFiles.add("schedule.xml");
            protectedFiles.add("version.json");
        }

        return protectedFiles.contains(filename);
    }

    private static FileManager instance;
    /**
     * Creates the singleton on first use and loads the saved table through that context; later
     * calls ignore the context argument.
     */
    public static synchronized FileManager getInstance(Context context) {
        if (instance == null) {
            instance = new FileManager();
            instance.load(context);
        }

        return instance;
    }

    /**
     * With external storage off this is always true; otherwise it is whether the configured
     * external folder can be written.
     */
    public static synchronized boolean isStorageWritable(Context context) {
        // Are we internal or external storage mode?
        if (XmdsSettings.isExternalStorageEnabled())
        {
            // Is our external storage writable?
            return (new File(XmdsSettings.getExternalStoragePath()).canWrite());
        }
        else
        {
            return true;
        }
    }

    /**
     * Checks in order that storage is writable (protected names are exempt), that no flag is set,
     * that an MD5 is recorded and that the file is on disk. A recorded entry whose file is gone is
     * removed as a side effect, which load relies on to prune the table. Example: an entry for
     * a.mp4 whose file was deleted returns false and drops the entry.
     */
    public synchronized boolean isFileAvailable(Context context, String filename){
        // Is External Storage writeable?
        if (!isStorageWritable(context))
          if (!isProtectedFile(filename))
            return false;

        // Does the entry have a flag?
        if(hasFlag(filename))
        {
            return false;
        }

        // Does the entry have an associated path?
        if(getMd5(filename).equals(""))
        {
            return false;
        }
        else
        {
            File newFile = getFile(context, filename);
            boolean exists = newFile.exists();
            if(exists == false)
            {
                // path found but no file exists, clear the entry
                removeEntry(filename);
                return false;
            }
            else
            {
                return true;
            }
        }
    }

    public boolean hasFlag(String filename) {
        return this.flags.get(filename) != null;
    }

    /**
     * The empty string means no entry, so callers compare against "" rather than null.
     */
    public String getMd5(String filename) {
        String value = entries.get(filename);
        if (value == null) {
            return "";
        }
        else {
            return value;
        }
    }

    public void removeEntry(String filename) {
        entries.remove(filename);
    }

    /**
     * Stores the MD5 under the file name; only memory changes until save is called.
     */
    public void putPath(String filename, String value) {
        entries.put(filename, value);
    }

    public void setFlag(String filename, String value) {
        this.flags.put(filename, value);
    }

    /**
     * Opens an input stream on the given file
     */

    public FileInputStream openFile(Context context, String filename) throws FileNotFoundException {
        // Files that are not protected cannot be opened while external storage is unwritable; the
        // refusal is logged and surfaces as FileNotFoundException.
        if (!isStorageWritable(context))
            if (!isProtectedFile(filename)) {
                TaskExecutor.submitLog(new LogWriter(context.getApplicationContext(), "FileManager", "External Storage not present"));
                throw new FileNotFoundException("External Storage not present");
            }

        File file;
        // A path that escapes the storage folder becomes FileNotFoundException, so callers handle
        // a single exception type.
        try {
            file = getFile(context, filename);
        } catch (IllegalArgumentException e) {
            throw new FileNotFoundException(e.getMessage());
        }

        return new FileInputStream(file);
    }

    /**
     * Gets the file either from internal or external storage.
     */
    public static File getFile(Context context, String filename)
    {
        // Protected names skip this branch and resolve to the internal files directory even when
        // external storage is enabled.
        if (XmdsSettings.isExternalStorageEnabled() && !isProtectedFile(filename))
        {
            return insideFolder(new File(XmdsSettings.getExternalStoragePath(), ""), new File(XmdsSettings.getExternalStoragePath(), filename));
        }

        return insideFolder(context.getFilesDir(), new File(context.getFilesDir().getPath() + File.separator + filename));
    }

    /**
     * Resolves both paths canonically, following .. and symbolic links, and requires the file to
     * lie under base plus a trailing separator; the separator stops a sibling such as /data/files2
     * from matching /data/files. Example: the name ../x resolves outside base and throws
     * IllegalArgumentException; an I/O error while resolving throws the same exception.
     */
    private static File insideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            if (!file.getCanonicalPath().startsWith(basePath)) {
                throw new IllegalArgumentException("File name is outside the storage folder: " + file.getName());
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot resolve file path: " + e.getMessage());
        }
        return file;
    }

    /**
     * Gets either the setting folder, or the internal path
     */
    public static String getRootPath(Context context) {
        return (XmdsSettings.isExternalStorageEnabled() ? XmdsSettings.getExternalStoragePath() : context.getFilesDir().getPath());
    }

    public static String getStoragePath(Context context) {
        return (XmdsSettings.isExternalStorageEnabled() ? XmdsSettings.getExternalStoragePath() : context.getFilesDir().getPath());
    }

    public static String getStorageName() {
        return (XmdsSettings.isExternalStorageEnabled() ? "External Storage" : "Internal Storage");
    }

    /**
     * Any read failure, such as a missing file on first run or an incompatible stored object,
     * leaves an empty table. When storage is writable each key goes through isFileAvailable, which
     * drops entries whose files are gone, and the table is saved again only if its size changed.
     */
    private void load(Context context) {
        try {
            FileInputStream fis = context.openFileInput("FILEMANAGER");
            ObjectInputStream ois = new ObjectInputStream(fis);
            entries = (Hashtable<String, String>) ois.readObject();
            ois.close();
            fis.close();
        }
        catch (Exception e) {
            entries.clear();
        }

        if (isStorageWritable(context))
        {
            // check and cleanup path entries here
            int sizeBeforeCheck = entries.size();
            // Keys are copied first because isFileAvailable removes from entries, and removing
            // while iterating its keySet would end the loop with ConcurrentModificationException.
            ArrayList<String> items = new ArrayList<>();

            for(String key : entries.keySet()){
                items.add(key);
            }

            String item;
            for(Iterator<String> iter = items.iterator(); iter.hasNext();) {
                item = iter.next();
                isFileAvailable(context, item);
            }
            items.clear();
            if (sizeBeforeCheck != entries.size()) {
                save(context);
            }
        }
    }

    /**
     * Saves only the MD5 table, not the flags; I/O errors are ignored, so callers get no sign of a
     * failed write.
     */
    public void save(Context context) {
        try {
            FileOutputStream fos = context.openFileOutput("FILEMANAGER", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(entries);
            oos.flush();
            oos.close();
            fos.close();
        } catch (IOException e) {}
    }

    /**
     * Copies one of the assets to internal storage
     * @param aFilename the asset to copy
     */
    public void copyAsset(Context context,  String aFilename) {
        // Copies the asset into the app's files directory through getFileStreamPath whatever the
        // storage mode, then records its MD5; on any failure the entry is removed so the asset
        // does not count as available.
        try {
            AssetManager am = context.getAssets();
            File outFileName = context.getFileStreamPath(aFilename);

            // Both streams are closed by try-with-resources before md5Of reads the file back.
            try (InputStream in = am.open(aFilename); OutputStream out = Files.asByteSink(outFileName).openStream()) {
                ByteStreams.copy(in, out);
            }

            putPath(aFilename, RequiredFile.md5Of(outFileName));
        } catch (Exception e) {
            removeEntry(aFilename);
        }
    }

    /**
     * Same as downloadRemote with recordStats on, so a failure sets a flag under the URL instead
     * of writing an audit log.
     */
    public static void downloadResource(Context context, String remotePath, String localFileName) {
        downloadRemote(context, remotePath, localFileName, true);
    }

    /**
     * Streams the URL straight into the resolved file and records the MD5 of the result without
     * comparing it to any expected value. On failure the file's entry is always removed;
     * recordStats chooses between flagging the URL and logging.
     */
    public static void downloadRemote(Context context, String url, String filename, boolean recordStats) {
        FileManager fileManager = FileManager.getInstance(context);

        try {
            File out = getFile(context, filename);
            // copyTo closes both streams
            Resources.asByteSource(new URL(url)).copyTo(Files.asByteSink(out));

            fileManager.putPath(filename, RequiredFile.md5Of(out));
        } catch (Exception e) {
            if (recordStats) {
                // Record that this resource has failed.
                fileManager.setFlag(url, "Exception: " + e.getMessage());
            }
            else {
                TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, "FileManager - Save Remote Resource", "Unable to download: " + e.getMessage()));
            }

            fileManager.removeEntry(filename);
        }
    }

    /**
     * Downloads a file from the CMS and stores it in either internal or external storage
     */
    public static void downloadFile(Context context, RequiredFile requiredFile) {

        FileManager fileManager = FileManager.getInstance(context);

        try {
            File outFile = fileManager.getFile(context, requiredFile.fileName);
            OkHttpClient httpClient = AppSettings.newHttpClientBuilder()
                    .retryOnConnectionFailure(true)
                    .build();


            okio.BufferedSink sink;
            Request request;

            // A positive downloadedSize resumes: the file is opened for appending and a Range
            // header asks for the bytes from that offset, with identity encoding so the server's
            // offsets match the stored bytes. Example: downloadedSize 4096 sends "bytes=4096-" and
            // appends after the 4096 bytes already on disk.
            if (requiredFile.downloadedSize > 0) {
                // Download as a byte range, appending to the partial file.
                sink = okio.Okio.buffer(okio.Okio.appendingSink(outFile));
                request = new Request.Builder()
                        .url(requiredFile.downloadUrl)
                        .header("Range", "bytes=" + requiredFile.downloadedSize + "-")
                        .header("Accept-Encoding", "identity")
                        .header("Connection", "close")
                        .build();
            }
            else {
                // A fresh download uses Okio.sink, which truncates any partial file already there.
                sink = okio.Okio.buffer(okio.Okio.sink(outFile));
                request = new Request.Builder()
                        .url(requiredFile.downloadUrl)
                        .header("Connection", "close")
                        .build();
            }

            Response response =null;
            try
            {
                // Connection failures close the sink and are rethrown as a plain Exception, which
                // the outer catch logs before dropping the entry.
                response = httpClient.newCall(request).execute();
            } catch (IOException e) {
                TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, "FileManager - Save Remote Resource", "IOException downloading file, trace is: " + Log.getStackTraceString(e)));
                sink.close();
                throw new Exception("IOException, Cannot get response. " + e.getMessage());
            } catch (IllegalStateException e) {
                sink.close();
                throw new Exception("IllegalStateException, Cannot get response. " + e.getMessage());
            }

            try {
                // A resume needs 206 Partial Content; any other status means the body is not the
                // requested range, so the partial file is deleted instead of being appended to.
                if (requiredFile.downloadedSize > 0 && response.code() != 206) {
                    // Delete the file and throw an exception
                    boolean wasDeleted = outFile.delete();
                    throw new Exception("CMS Web Server does not support resuming partial downloads. Requested: " + requiredFile.downloadedSize + ". Deleted = " + wasDeleted);
                }

                if (!response.isSuccessful()) {
                    throw new Exception("File not found. " + response.code());
                }

                // Copies the whole body into the sink; the finally block closes the body and the
                // sink on every path.
                sink.writeAll(response.body().source());
                sink.close();
            } catch (IOException e) {
                TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, "FileManager - Save Remote Resource", "IOException for [" + requiredFile.fileName + "] trace: " + Log.getStackTraceString(e)));
                throw new Exception("IO Exception copying byte stream. Response size = " + ((response != null) ? response.body().contentLength() : "empty" ) + ". E = " + e.getMessage());
            } finally {
                response.body().close();
                sink.close();
            }

            // If we get in here then downloading has finished. Mark in progress as false
            requiredFile.inProgress = false;

            // Check the MD5
            String md5 = RequiredFile.md5Of(outFile);

            // The MD5 is taken over the whole file, appended range included, and compared
            // case-insensitively with the server's value; a mismatch removes the entry and marks
            // the file not up to date.
            if (!md5.equalsIgnoreCase(requiredFile.md5))
            {
                fileManager.removeEntry(requiredFile.fileName);
                requiredFile.upToDate = false;

                throw new Exception("MD5 error for downloaded file" + (requiredFile.downloadedSize > 0 ? " during range request" : "") + ": " + requiredFile.fileName + ". [Calculated: " + md5 + "] [Xmds: " + requiredFile.md5 + "]");
            }
            else
            {
                // Record the file in the Filemanager
                requiredFile.upToDate = true;
                // Persists the table at once so the record survives a restart.
                fileManager.putPath(requiredFile.fileName, RequiredFile.md5Of(outFile));
                fileManager.save(context);

                // We are done, return.
                return;
            }
        } catch (Exception e) {
            // Every failure, the MD5 mismatch included, ends here: the entry is removed, the
            // message is logged and nothing reaches the caller.
            fileManager.removeEntry(requiredFile.fileName);
            TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, "FileManager - Save Remote Resource", "[" + requiredFile.fileName + "] Unable to download: " + e.getMessage()));
        }
    }

    // Downloads variables
    private static final Object lock = new Object();
    /**
     * Count of files in the current list that were not up to date, set by setDownloads and lowered
     * by decrementPending; guarded by lock.
     */
    private static int pendingCount = 0;
    /**
     * Replaced as a whole by setDownloads, which keeps the caller's list object rather than a
     * copy.
     */
    private static ArrayList<RequiredFile> downloads = new ArrayList<>();

    public static int getPendingCount() {
        synchronized (lock) {
            return pendingCount;
        }
    }

    public static void decrementPending() {
        synchronized (lock) {
            pendingCount--;
        }
    }

    public static synchronized int getDownloadCount() {
        return downloads.size();
    }

    /**
     * Counts the entries with upToDate false at the moment of the call; later changes to those
     * entries only affect the count through decrementPending. Example: three files with one up to
     * date give 2.
     */
    public static void setDownloads(ArrayList<RequiredFile> downloads) {
        synchronized (lock) {
            FileManager.downloads = downloads;
            FileManager.pendingCount = 0;
            for (RequiredFile f : downloads) {
                if (!f.upToDate) {
                    FileManager.pendingCount++;
                }
            }
        }
    }

    /**
     * Builds inventory XML from the current download list and submits it over XMDS; a version 3
     * client gets a root element with client type, version, code and MAC address, any other a bare
     * files element. Each file adds its type, id, complete as 1 or 0, lastChecked formatted in the
     * default time zone, and md5. Any failure is logged, not thrown.
     */
    public static void reportInventory(Context context) {
        // Report the cached media inventory
        try {
            XmdsClient xmdsClient = XmdsClientFactory.create(context);
            String inventoryXml = (xmdsClient.getVersion() != 3) ? "<files>" : "<files clientType=\"android\" clientVersion=\"" + AppSettings.getVersionName(context) + "\" clientCode=\"" + AppSettings.getVersionCode(context) + "\" macAddress=\"" + DeviceIdentifier.getMacAddress2(context) + "\">";

            // Convert dates to strings and report the cache media inventory
            org.joda.time.format.DateTimeFormatter dateFormatter = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

            org.joda.time.DateTime lastChecked;

            for (RequiredFile file : downloads) {
                lastChecked = new org.joda.time.DateTime(file.lastChecked);

                inventoryXml += "<file type=\"" + file.type + "\" id=\"" + file.id + "\" complete=\"" + ((file.upToDate) ? "1" : "0") + "\" lastChecked=\"" + lastChecked.toString(dateFormatter) + "\" md5=\"" + file.md5 + "\" />";
            }

            inventoryXml += "</files>";

            xmdsClient.submitMediaInventory(inventoryXml);

        } catch (Exception e) {
            TaskExecutor.submitLog(new LogWriter(context, "FileManager", "Unable to report media inventory: " + e.getMessage()));
        }
    }

    /**
     * Cleans all stale files from the local storage
     * @param mediaFiles the files to keep
     */
    public static void cleanStaleFiles(Context context, ArrayList<String> mediaFiles) {
        // Deletes files in the active storage folder that are not in mediaFiles and were last
        // modified over seven days ago, or of any age once storage use reaches 90 percent; each
        // deleted name is dropped from the MD5 table, which is not saved here. The caller's list
        // grows in place by the names added below.
        FileManager fileManager = FileManager.getInstance(context);

        // Don't clean files if the storage isn't writable.
        if (!isStorageWritable(context)) {
            return;
        }
        
        // Add well known file types to the media files so they don't get deleted
        mediaFiles.add("XIBO");
        mediaFiles.add("FILEMANAGER");
        mediaFiles.add("schedule.xml");
        mediaFiles.add("rf.xml");
        mediaFiles.add("0.xlf");
        mediaFiles.add("logo.png");
        mediaFiles.add("splash.png");
        mediaFiles.add("legacy_jquery-cycle.min.js");
        mediaFiles.add("legacy_jquery.fittext.js");
        mediaFiles.add("legacy_jquery.marquee.js");
        mediaFiles.add("legacy_jquery.min.js");
        mediaFiles.add("legacy_xibo-text-render.js");
        
        if (!XmdsSettings.getSplashScreenReplacement().isEmpty()) {
            mediaFiles.add(XmdsSettings.getSplashScreenReplacement());
        }
        
        MemoryReport memoryReport = MemoryReport.getFullReport(context);

        // Seven days in milliseconds: 86,400,000 × 7 = 604,800,000, which fits in an int before
        // widening to long.
        final long staleOlderThan = (1000 * 60 * 60 * 24) * 7;
        // Only the top level of the active folder is scanned, so with external storage enabled the
        // internal protected files are not listed here.
        File[] files = (XmdsSettings.isExternalStorageEnabled()) ? new File(XmdsSettings.getExternalStoragePath()).listFiles() : context.getFilesDir().listFiles();

        for (File file : files) {
            // Only clean up the files that aren't in the list to keep.
            if (!mediaFiles.contains(file.getName()) && (file.lastModified() + staleOlderThan < System.currentTimeMillis() || memoryReport.storageUsedPercent >= 90)) {
                // Example: at 92 percent storage use an unlisted file modified an hour ago is
                // deleted; at 50 percent it stays until it is older than seven days.
                file.delete();
                fileManager.removeEntry(file.getName());
            }
        }
    }
}
