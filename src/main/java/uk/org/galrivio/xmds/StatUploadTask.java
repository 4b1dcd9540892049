package uk.org.galrivio.xmds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.xml.XmlEscapers;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.database.DatabaseHelper;
import uk.org.galrivio.database.StatCounter;
import uk.org.galrivio.xmdsclient.XmdsClientFactory;

/**
 * Runnable Task which uploads the Stat table
 */
public class StatUploadTask implements Runnable {

    // Constructed fields
    private Context context;
    private boolean repeat;
    private TaskExecutor executor;

    /**
     * Single-shot mode: run() calls uploadStats once, and each call takes at most 50 rows.
     */
    public StatUploadTask(Context context) {
        this.context = context;
        this.repeat = false;
    }

    public StatUploadTask(Context context, boolean repeat) {
        this.context = context;
        this.repeat = repeat;
    }

    @Override
    public void run() {
        // Upload the necessary data
        if (repeat) {
            // Repeat mode makes three passes of up to 300 rows each, 10 seconds apart, so one run
            // sends at most 900 rows. A pass that finds no rows still counts toward the three.
            int iterations = 3;

            // Repeat a few times
            while (iterations > 0) {
                try {
                    // Upload stats
                    uploadStats();

                    // Sleep for 10 seconds
                    Thread.sleep(10000);
                    // The count only drops after a full sleep. An interrupt during the sleep ends
                    // the task and skips the remaining passes.
                    iterations--;
                } catch (InterruptedException e) {
                    // Break out of retry
                    return;
                }
            }
        } else {
            uploadStats();
        }
    }

    /**
     * Upload all statistics
     */
    public void uploadStats() {
        // Unlicensed players mark and send nothing, so the rows stay in the table for a later run.
        boolean isLicensed = AppSettings.isLicensed(context);

        try {
            // Only upload stats if we're licensed
            if (isLicensed) {
                ContentValues values;

                // Update all the records we're going to process
                values = new ContentValues();
                values.put("processing", 1);

                // Flags the oldest rows by _id, up to the batch size. The limit is passed as a
                // bound string argument.
                String whereClause = "_id IN (SELECT _id FROM stat ORDER BY _id LIMIT ?)";
                String[] whereArgs = new String[]{repeat ? "300" : "50"};
                SQLiteDatabase sqLiteDatabase = DatabaseHelper.getInstance(context).getReadableDatabase();

                // Mark any records we're processing as processing=1
                int rows = sqLiteDatabase.update("stat", values, whereClause, whereArgs);

                // Zero rows means the table is empty. In that case no empty log is sent and the
                // clock is not moved.
                if (rows > 0) {
                    // Get all records marked as processing = 1
                    StringBuilder statsXml = new StringBuilder();

                    // Add the header
                    statsXml.append("<log>");

                    String[] clientStatTableColumns = new String[]{"type", "fromdt", "todt", "layoutid", "scheduleid", "mediaid", "tag"};
                    String clientStatTableWhereClause = "processing = ?";
                    String[] clientStatTableWhereArgs = new String[]{"1"};
                    // Reads back every row flagged processing = 1, ordered by fromdt, not only the
                    // rows updated above.
                    Cursor cursor = sqLiteDatabase.query("stat", clientStatTableColumns, clientStatTableWhereClause, clientStatTableWhereArgs, null, null, "fromdt ASC");

                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {

                        // A null column value is concatenated as the text "null". The media id and
                        // tag are escaped for the attribute, as they may hold any text.
                        String statTagString = "<stat type=\"" + cursor.getString(cursor.getColumnIndex("type")) +
                                "\" fromdt=\"" + cursor.getString(cursor.getColumnIndex("fromdt")) +
                                "\" todt=\"" + cursor.getString(cursor.getColumnIndex("todt")) +
                                "\" layoutid=\"" + cursor.getString(cursor.getColumnIndex("layoutid")) +
                                "\" scheduleid=\"" + cursor.getString(cursor.getColumnIndex("scheduleid")) +
                                "\" mediaid=\"" + XmlEscapers.xmlAttributeEscaper().escape(String.valueOf(cursor.getString(cursor.getColumnIndex("mediaid")))) +
                                "\" tag=\"" + XmlEscapers.xmlAttributeEscaper().escape(String.valueOf(cursor.getString(cursor.getColumnIndex("tag")))) + "\"></stat>";

                        statsXml.append(statTagString);

                        // Move to the next record
                        cursor.moveToNext();
                    }
                    // The delete runs only after submitStats returns. If sending throws, the rows are
                    // kept and the catch below clears their flag so they are picked up again.
                    cursor.close();

                    // Finalise the stats xml
                    statsXml.append("</log>");

                    // Send the log
                    XmdsClientFactory.create(context).submitStats(statsXml.toString());

                    // Delete all processed records
                    sqLiteDatabase.delete("stat", clientStatTableWhereClause, clientStatTableWhereArgs);

                    // Set the time that we last ran
                    StatCounter.setClock(LocalDateTime.now());

                }
            }
        } catch (Exception e) {
            // Something happened during stat uploads
            // Reset the processing column back to zero
            try {
                // Clears the flag on every row in the table, not just this batch. Any failure here
                // is ignored.
                ContentValues values = new ContentValues();
                values.put("processing", 0);
                DatabaseHelper.getInstance(context).getReadableDatabase().update("stat", values, null, null);
            } catch (Exception onCatch) {
                // do nothing
            }
        }
    }

    public void setExecutor(TaskExecutor executor) {
        this.executor = executor;
    }
}
