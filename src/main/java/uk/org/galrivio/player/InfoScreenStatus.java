/*
 * Builds the plain-text report shown in the info dialog by reading the app and XMDS settings, a
 * memory report, the file manager, task executor queues, the stat and log counters, the HTTP
 * connection pool and the DisplayManager's schedule. getStatus joins these into labelled lines
 * grouped under section headings, with labels taken from string resources. getLicenceMessage gives
 * the short warning shown beside it, and getLogMessages reads the newest rows of the log table.
 * Any failure while building the report is logged and yields an empty string, so the dialog never
 * receives partial text.
 */
package uk.org.galrivio.player;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Strings;

import java.util.Map;

import uk.org.galrivio.database.DatabaseHelper;
import uk.org.galrivio.database.LogCounter;
import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.database.StatCounter;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.TaskExecutor;
import uk.org.galrivio.xmds.XmdsSettings;

public class InfoScreenStatus {
    public String tag = "InfoScreen";
    protected Context context;
    /**
     * Supplies the screen size, the schedule list, scheduleKey and lastScheduleCheck; if it is
     * null, getStatus throws at the first use and returns an empty string.
     */
    protected DisplayManager scheduleManager;

    // Date / Time Format String
    private org.joda.time.format.DateTimeFormatter dateFormat = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Constructor taking the current DisplayManager
     * @param context
     * @param cursched
     */
    public InfoScreenStatus(Context context, DisplayManager cursched) {
        this.context = context;
        scheduleManager = cursched;
    }

    public String getLicenceMessage() {
        // Registration is checked first, so an unregistered player that is also unlicensed shows
        // only the registration error; an empty string means both checks passed.
        return (!AppSettings.getSessionFlag()) ? context.getResources().getString(StringResourceIds.infoscreen_dialog_register_error) :
                (!AppSettings.isLicensed(context)) ? context.getResources().getString(StringResourceIds.infoscreen_dialog_licence_error) : "";
    }

    /**
     * Get status information to display
     * @return
     */
    public String getStatus() {

        // Stays empty if any step below throws, because the assignment from the builder comes
        // last.
        String infoText = "";
        try {
            // Gathered once and reused for the storage percentage and both memory lines.
            MemoryReport m = MemoryReport.getFullReport(context);
            ImageBounds sizes = scheduleManager.getScreenSize();

            StringBuilder sb = new StringBuilder();

            // General
            sb.append(context.getString(StringResourceIds.status_general_information));
            sb.append("\n");

            // Date / Time
            sb.append(context.getString(StringResourceIds.status_date));
            sb.append(": ");
            sb.append(org.joda.time.DateTime.now().toString(dateFormat));
            sb.append("\n");

            // Version
            sb.append(context.getString(StringResourceIds.status_version));
            sb.append(": ");
            sb.append(AppSettings.getVersionName(context));
            sb.append("\n");

            // Version Code
            sb.append(context.getString(StringResourceIds.status_code_version));
            sb.append(": ");
            sb.append(AppSettings.getVersionCode(context));
            sb.append("\n");

            // XMDS / XMR
            sb.append(context.getString(StringResourceIds.status_content_management_system));
            sb.append(": ");
            sb.append(XmdsSettings.getServerAddress());
            sb.append(" (");
            // With XMR active the bracket holds its address and the uptime in the same date
            // pattern, otherwise a fixed "XMR N/A"; the line ends with ") " and a trailing space.
            if (XmdsSettings.isXmrActive()) {
                sb.append(XmdsSettings.getXmrAddress());
                sb.append(" - ");
                sb.append(Xibo.getUptime().toString(dateFormat));
            } else {
                sb.append("XMR N/A");
            }
            sb.append(") ");
            sb.append("\n");

            // Storage
            sb.append(context.getString(StringResourceIds.status_storage_selected));
            sb.append(": ");
            sb.append(FileManager.getStorageName());
            sb.append(". ");
            sb.append(m.storageUsedPercent);
            sb.append("%");
            sb.append("\n");

            // Display Name
            sb.append(context.getString(StringResourceIds.status_display_name));
            sb.append(": ");
            sb.append(XmdsSettings.getDisplayName());
            sb.append("\n");

            sb.append(context.getString(StringResourceIds.status_licenced));
            sb.append(": ");
            // Printed as "true" or "false", then the licence type in brackets.
            sb.append(AppSettings.isLicensed(context).toString());
            sb.append(" (");

            // A null type would throw at the comparison below, and the catch at the end would then
            // leave the whole report empty.
            String type = AppSettings.getLicenceType();
            sb.append(type);
            // Only a trial licence adds the days-remaining text, built by formatting the resource
            // string with the count.
            if (type.equals("trial")) {
                sb.append(", ");
                sb.append(
                        String.format(
                                context.getString(StringResourceIds.status_trial_days_remaining),
                                AppSettings.getDaysRemaining(context)));
            }
            sb.append(")");
            sb.append("\n");

            sb.append(context.getString(StringResourceIds.status_registered));
            sb.append(": ");
            sb.append(AppSettings.getSessionFlag().toString());
            sb.append("\n");

            sb.append(context.getString(StringResourceIds.status_current_layout));
            sb.append(": ");
            sb.append(AppSettings.getPlayerStatus());
            sb.append("\n");

            // Size of Screen
            sb.append(context.getString(StringResourceIds.status_screen_size));
            sb.append(": ");
            sb.append(sizes.getWidth());
            sb.append(" x ");
            sb.append(sizes.getHeight());
            sb.append("\n");

            // Memory
            sb.append(context.getString(StringResourceIds.status_memory_limit));
            sb.append(": ");
            sb.append(m.maxMemoryMb);
            sb.append(" MB");
            sb.append("\n");
            sb.append(context.getString(StringResourceIds.status_memory_allocation));
            sb.append(": ");
            sb.append(m.totalMemoryMb);
            sb.append(" MB");
            sb.append("\n");

            // Cache
            sb.append(context.getString(StringResourceIds.status_memory_image_cache));
            sb.append(": ");
            // Two decimals in the default locale, so a hit rate of 0.8567 prints as "0.86", or
            // "0,86" where a comma is the decimal separator.
            sb.append(String.format("%.2f", BitmapCache.getHitRate()));
            sb.append("\n");

            // Current Screen Shot Interval
            sb.append(context.getString(StringResourceIds.status_screen_shot_request_interval));
            sb.append(": ");
            sb.append(XmdsSettings.getScreenShotRequestInterval());
            sb.append("\n");

            sb.append(context.getString(StringResourceIds.status_use_surface_view));
            sb.append(": ");
            sb.append(XmdsSettings.isUseSurfaceVideoView());
            sb.append("\n");

            // Current Stats Backlog
            sb.append(context.getString(StringResourceIds.status_stats_backlog));
            sb.append(": ");
            sb.append(StatCounter.countStats(context));
            sb.append(" - ");
            sb.append(StatCounter.getClock().toString(dateFormat));
            sb.append("\n");

            // Current Logs Backlog
            sb.append(context.getString(StringResourceIds.status_logs_backlog));
            sb.append(": ");
            sb.append(LogCounter.countLogs(context));
            sb.append(" - ");
            // No newline here: the "\n\n" below ends this line and leaves a blank line before the
            // CMS section.
            sb.append(LogCounter.getClock().toString(dateFormat));

            sb.append("\n\n");
            sb.append(context.getString(StringResourceIds.status_cms_status));
            sb.append("\n");
            sb.append(context.getString(StringResourceIds.status_register));
            sb.append(": ");
            sb.append(AppSettings.getRegisterStatus());
            sb.append("\n");
            sb.append(context.getString(StringResourceIds.status_schedule));
            sb.append(": ");
            sb.append(AppSettings.getCmsStatus());
            sb.append("\n");
            sb.append(context.getString(StringResourceIds.status_required_files));
            sb.append(" (");
            // The download window status sits in brackets between the label and the XMDS status.
            sb.append(XmdsSettings.getDownloadWindowStatus());
            sb.append("): ");
            sb.append(AppSettings.getXmdsStatus());
            sb.append(". ");
            // Completed files are the download count minus the pending count, so 12 downloads with
            // 3 pending print as "9/12".
            sb.append(FileManager.getDownloadCount() - FileManager.getPendingCount());
            sb.append("/");
            sb.append(FileManager.getDownloadCount());
            sb.append("\n");

            // Network Tasks
            sb.append(context.getString(StringResourceIds.status_network_pending));
            // F is the file task count and N the XMDS task count; the HTTP figures are total and
            // idle connections in the shared client's pool.
            sb.append(" - F: ");
            sb.append(TaskExecutor.getFileTaskCount());
            sb.append(" / N: ");
            sb.append(TaskExecutor.getXmdsTaskCount());
            sb.append(". HTTP: ");
            sb.append(AppSettings.httpClient.connectionPool().connectionCount());
            sb.append(" / Idle: ");
            sb.append(AppSettings.httpClient.connectionPool().idleConnectionCount());
            sb.append("\n");

            sb.append(context.getString(StringResourceIds.count_failed_xmds_connection));
            sb.append(": ");
            // Left without a newline; the "\n\n" below ends it and opens the schedule section.
            sb.append(AppSettings.getRequestCount());

            // New Line
            sb.append("\n\n");

            // Each schedule entry's layoutId value goes into the full list and into exactly one of
            // the loaded or not-loaded lists. Every item is followed by ", ", so the lists keep a
            // trailing separator and are empty when the schedule is empty.
            StringBuilder scheduleSb = new StringBuilder();
            StringBuilder validSb = new StringBuilder();
            StringBuilder invalidSb = new StringBuilder();

            // Each entry is sorted by isLoaded into exactly one of the two lists.
            for (LayoutInfo al : scheduleManager.schedule) {
                scheduleSb.append(al.layoutId);
                scheduleSb.append(", ");
                if (al.isLoaded())
                {
                    validSb.append(al.layoutId);
                    validSb.append(", ");
                } else {
                    invalidSb.append(al.layoutId);
                    invalidSb.append(", ");
                }
            }

            // Update the infoTextView with the schedule
            sb.append(context.getString(StringResourceIds.status_schedule_status));
            sb.append("\n");
            sb.append(context.getString(StringResourceIds.status_all_layouts));
            sb.append(": ");
            // The schedule key is printed as it is, under the all-layouts label.
            sb.append(scheduleManager.scheduleKey);
            sb.append("\n");
            sb.append(context.getString(StringResourceIds.status_scheduled_layouts));
            sb.append(": ");
            sb.append(scheduleSb.toString());
            sb.append("\n");
            sb.append(context.getString(StringResourceIds.status_valid_layouts));
            sb.append(": ");
            sb.append(validSb.toString());
            sb.append("\n");
            sb.append(context.getString(StringResourceIds.status_invalid_layouts));
            sb.append(": ");
            sb.append(invalidSb.toString());
            sb.append("\n");
            sb.append(context.getString(StringResourceIds.status_next_schedule_update));
            sb.append(": ");
            sb.append(scheduleManager.lastScheduleCheck.toString(dateFormat));
            sb.append("\n");

            // Status
            sb.append("\n");
            sb.append(context.getString(StringResourceIds.status_blacklist));
            sb.append("\n");
            // Each flag prints on its own line as "[key] value"; an empty map leaves only the
            // heading.
            Map<String, String> flags = FileManager.getInstance(context).getFlags();
            for (Map.Entry<String, String> entry : flags.entrySet())
            {
                sb.append("[");
                sb.append(entry.getKey());
                sb.append("] ");
                sb.append(entry.getValue());
                sb.append("\n");
            }

            // Latest log messages
            sb.append("\n");
            sb.append(context.getString(StringResourceIds.status_log_messages));
            sb.append("\n");
            // The five newest log rows, each already ending in a newline.
            sb.append(getLogMessages(context, 5));

            // Current install service information
            sb.append("\n\n");
            sb.append(context.getString(StringResourceIds.install_service_status));
            sb.append("\n");

            sb.append(context.getString(StringResourceIds.install_service_update_window));
            sb.append(": ");
            // Start and end of the update window print as hours and minutes only.
            sb.append(XmdsSettings.getUpdateWindowStart().toString(org.joda.time.format.DateTimeFormat.forPattern("HH:mm")));
            sb.append(" - ");
            sb.append(XmdsSettings.getUpdateWindowEnd().toString(org.joda.time.format.DateTimeFormat.forPattern("HH:mm")));
            sb.append("\n");

            sb.append(context.getString(StringResourceIds.install_service_version_information));
            sb.append(": ");
            sb.append(XmdsSettings.getPendingUpdateJson());
            sb.append("\n");

            // The install message is added only when non-empty, while the install status is always
            // appended, as the last line with no newline.
            if (!Strings.isNullOrEmpty(XmdsSettings.getInstallServiceMessage())) {
                sb.append(XmdsSettings.getInstallServiceMessage());
                sb.append("\n");
            }

            sb.append(XmdsSettings.getInstallServiceStatus());
            infoText = sb.toString();
        } catch (Exception e) {
            TaskExecutor.submitLog(new LogWriter(context, "InfoScreen - getStatus", e.getMessage()));
        }

        return infoText;
    }

    /**
     * Static, so it can be called without an instance; it returns one "Method: … Message: …" line
     * per row, newest first, or an empty string for an empty table.
     */
    public static String getLogMessages(Context context, int limit)
    {
        String logText = "";

        try
        {
            StringBuilder logSb = new StringBuilder();

            SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
            String[] logColumns = { "method", "message" };

            // The limit is passed as text, so 5 becomes "5"; ordering by dt descending makes the
            // newest rows come first.
            Cursor cursor = db.query("log", logColumns, null, null, null, null, "dt DESC", "" + limit);
            // On an empty result the cursor is already past the end after this call, so the loop
            // body never runs.
            cursor.moveToFirst();

            while (!cursor.isAfterLast())
            {
                logSb.append("Method: ");
                logSb.append(cursor.getString(cursor.getColumnIndex("method")));
                logSb.append(". Message: ");
                logSb.append(cursor.getString(cursor.getColumnIndex("message")));
                logSb.append(". \n");

                cursor.moveToNext();
            }

            cursor.close();

            logText = logSb.toString();
        }
        catch (NullPointerException e)
        {
            // Only a NullPointerException is turned into text here, and its message may be null;
            // other exceptions reach the caller, where getStatus catches them.
            logText = e.getMessage();
        }

        return logText;
    }
}
