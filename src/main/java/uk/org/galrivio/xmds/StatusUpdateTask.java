/*
 * Sends one JSON status report to the server on an executor thread. Each constructor builds the
 * JSON: the current layout, one key/value pair with the app's package name and label, or free and
 * total storage. run sends it only while the player is interactive and logs any failure.
 */
package uk.org.galrivio.xmds;

import android.content.Context;

import com.google.common.base.Strings;

import org.json.JSONObject;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.player.MemoryReport;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmdsclient.XmdsClientFactory;

public class StatusUpdateTask implements Runnable {
    private final String tag = "LayoutStatusUpdateDispatch";

    private Context context;
    private String json;
    private Thread thread;
    private TaskExecutor executor;

    public StatusUpdateTask(Context context, int layoutId) {
        this.context = context;
        // The layout id is written as a quoted string, for example 12 becomes
        // {"currentLayoutId":"12"}.
        this.json = "{\"currentLayoutId\":\"" + layoutId + "\"}";
    }

    public StatusUpdateTask(Context context, String key, String value) {
        this.context = context;

        try {
            JSONObject obj = new JSONObject();
            obj.put(key, value);
            obj.put("packageName", AppSettings.getPackageName(context));
            obj.put("applicationName", AppSettings.getAppLabel(context));
            // If building the object throws, json stays null and run sends nothing.
            this.json = obj.toString();
        } catch (Exception e) {
        }
    }

    public StatusUpdateTask(Context context, MemoryReport mem) {
        this.context = context;
        this.json = "{\"availableSpace\":\"" + mem.freeStorage + "\", \"totalSpace\":\"" + mem.totalStorage + "\"}";
    }

    public void setExecutor(TaskExecutor executor) {
        this.executor = executor;
    }

    public void setThread(Thread thread) {
        // This locks on the executor, so setExecutor must be called first, as
        // TaskExecutor.submitStatusUpdate does.
        synchronized (executor) {
            this.thread = thread;
        }
    }

    @Override
    public void run() {
        if (!Strings.isNullOrEmpty(json)) {
            try {
                setThread(Thread.currentThread());

                if (Xibo.isInteractive()) {
                    XmdsClientFactory.create(context).notifyStatus(json);
                }
            } catch (Exception e) {
                TaskExecutor.submitLog(new LogWriter(context, tag + " - Run", e.getMessage()));
            }
        }
    }
}
