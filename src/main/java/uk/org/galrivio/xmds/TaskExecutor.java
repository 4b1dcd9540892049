/*
 * Routes background work to one of three thread pools held by a single instance: server requests
 * and uploads, file downloads and non-resource retrievals, and database writes, log writes,
 * clear-outs and commands. Static submit methods set the task's back-reference to the instance and
 * then queue it. Most network submissions first check that the player is interactive. Downloads
 * and required-file requests throw ConnectionException when it is not, while uploads, status
 * updates and screenshots are dropped without notice.
 */
package uk.org.galrivio.xmds;

import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import uk.org.galrivio.command.RunnableCommand;
import uk.org.galrivio.database.LogClearer;
import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.database.StatClearer;
import uk.org.galrivio.database.StatWriter;
import uk.org.galrivio.error.ConnectionException;
import uk.org.galrivio.player.Xibo;

public class TaskExecutor {

    private final ThreadPoolExecutor xmdsExecutor;
    private final ThreadPoolExecutor dbExecutor;
    private final ThreadPoolExecutor fileExecutor;
    private static TaskExecutor instance = null;
    static {
        // Creating the instance in a static initialiser means it exists before any static method
        // reads it.
        instance = new TaskExecutor();
    }

    private TaskExecutor() {
        // Setup Queues in a thread safe manner
        final LinkedBlockingQueue<Runnable> xmdsQueue = new LinkedBlockingQueue<Runnable>();
        final LinkedBlockingQueue<Runnable> fileQueue = new LinkedBlockingQueue<Runnable>();
        final LinkedBlockingQueue<Runnable> dbQueue = new LinkedBlockingQueue<Runnable>();

        // Setup the thread pools
        xmdsExecutor = new ThreadPoolExecutor(2, 4, 1, TimeUnit.MINUTES, xmdsQueue,
                new ThreadFactoryBuilder().setNameFormat("xmds-mgr-%d").build());
        // Because each queue is unbounded, a pool never starts threads past its two core threads,
        // so at most two tasks run at once per pool.
        dbExecutor = new ThreadPoolExecutor(2, 4, 2, TimeUnit.MINUTES, dbQueue,
                new ThreadFactoryBuilder().setNameFormat("db-mgr-%d").build());
        fileExecutor = new ThreadPoolExecutor(2, 4, 1, TimeUnit.MINUTES, fileQueue,
                new ThreadFactoryBuilder().setNameFormat("file-mgr-%d").build());
    }

    public static int getFileTaskCount() {
        // This counts running tasks plus queued ones, so zero means the pool is idle.
        return instance.fileExecutor.getActiveCount() + instance.fileExecutor.getQueue().size();
    }

    public static int getXmdsTaskCount() {
        return instance.xmdsExecutor.getActiveCount() + instance.xmdsExecutor.getQueue().size();
    }

    public static void submitFileDownload(FileDownloadTask task) throws ConnectionException {
        if (!Xibo.isInteractive()) {
            throw new ConnectionException("XMDS unavailable");
        }

        task.setOwner(instance);
        instance.fileExecutor.execute(task);
    }

    public static void submitXmdsRequest(RemoteResourceRetriever task) throws ConnectionException {
        // Only tasks that need a required file are refused while offline; other requests are still
        // queued.
        if (task.hasRequiredFile() && !Xibo.isInteractive()) {
            throw new ConnectionException("XMDS unavailable");
        }

        task.setExecutor(instance);
        if (task.isResource()) {
            instance.xmdsExecutor.execute(task);
        } else {
            // Non-resource retrievals share the file pool with downloads rather than the request
            // pool.
            instance.fileExecutor.execute(task);
        }
    }

    public static void submitDbWrite(StatWriter task) {
        // When stats are disabled the write is dropped without notice.
        if (XmdsSettings.isStatsEnabled()) {
            task.setMonitor(instance);
            instance.dbExecutor.execute(task);
        }
    }

    public static void submitLog(LogWriter task) {
        // Check to see if the message is null
        if (Strings.isNullOrEmpty(task.getMessage())) {
            // Logs with a null or empty message are dropped before they reach the database queue.
            return;
        }

        // Check for errors
        if (task.isError()) {
            // Errors also go to the Android log at once, before the queued database write runs.
            Log.e(task.getMethod(), task.getMessage());
        }

        // Dispatch the task
        task.setMonitor(instance);
        instance.dbExecutor.execute(task);
    }

    public static void submitStatUpload(StatUploadTask task) {
        if (Xibo.isInteractive()) {
            task.setExecutor(instance);
            instance.xmdsExecutor.execute(task);
        }
    }

    public static void submitLogUpload(LogUploader task) {
        if (Xibo.isInteractive()) {
            task.setExecutor(instance);
            instance.xmdsExecutor.execute(task);
        }
    }

    public static void submitStatusUpdate(StatusUpdateTask task) {
        if (Xibo.isInteractive()) {
            task.setExecutor(instance);
            instance.xmdsExecutor.execute(task);
        }
    }

    public static void submitScreenShot(ScreenShotSender task) {
        if (Xibo.isInteractive()) {
            task.setExecutor(instance);
            instance.xmdsExecutor.execute(task);
        }
    }

    public static void submit(StatClearer task) {
        instance.dbExecutor.execute(task);
    }

    public static void submit(LogClearer task) {
        instance.dbExecutor.execute(task);
    }

    public static void submitCommand(RunnableCommand task) {

        // Commands share the database pool, so they wait behind any queued log and stat writes.
        instance.dbExecutor.execute(task);
    }
}
