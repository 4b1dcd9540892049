package uk.org.galrivio.update;

import de.greenrobot.event.EventBus;

import android.content.Context;

import com.google.common.base.Strings;

import java.io.File;

import org.json.JSONObject;

import uk.org.galrivio.database.InstallHistory;
import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.event.UpdateReadyEvent;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.StringResourceIds;
import uk.org.galrivio.xmds.TaskExecutor;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * Update dispatch checker
 */
public class UpdateDispatcher {
    private Context context;

    public UpdateDispatcher(Context context) {
        this.context = context;
    }

    /**
     * Dispatch the installer if we have an update pending
     */
    public void dispatch() {
        // Check to see if we have an update ready
        try {
            // No pending JSON means there is nothing to do, and the status message is left
            // unchanged.
            if (Strings.isNullOrEmpty(XmdsSettings.getPendingUpdateJson()))
                return;

            // We have an update so install it, unless we're not ready
            JSONObject jsonObject = new JSONObject(XmdsSettings.getPendingUpdateJson());

            // Check to see if the file is ready?
            FileManager fileManager = FileManager.getInstance(context);
            // A missing file, or JSON without a "file" key, is logged as an audit entry and ends
            // the run.
            if (!fileManager.isFileAvailable(context, jsonObject.getString("file"))) {
                throw new Exception(context.getString(StringResourceIds.install_service_file_not_ready));
            }

            // The absolute path is the InstallHistory key. InstallService records the path it is
            // given, so both must use this form.
            File file = FileManager.getFile(context, jsonObject.getString("file"));

            // Have we already installed this?
            if (!InstallHistory.isInstalled(context, file.getAbsolutePath())) {
                // Outside the upgrade window, the status says an update is ready but no install starts.
                XmdsSettings.setStatusMessage(context.getString(StringResourceIds.install_service_new_update_ready));

                // Are we inside the upgrade window?
                if (XmdsSettings.isInUpgradeWindow()) {
                    // Fire the event on the event bus
                    EventBus.getDefault().post(new UpdateReadyEvent(file.getAbsolutePath()));
                }
            }
            else {
                XmdsSettings.setStatusMessage(context.getString(StringResourceIds.install_service_up_to_date));
            }
        } catch (Exception e) {
            TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, "UpdateDispatcher - dispatch", e.getMessage()));
        }
    }
}
