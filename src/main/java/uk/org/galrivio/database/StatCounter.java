/*
 * Keeps the shared clock that StatWriter uses to pace stat uploads. It also counts rows in the
 * stat table, returning 0 and submitting an error log when counting throws.
 */
package uk.org.galrivio.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.xmds.TaskExecutor;

public class StatCounter
{
	/**
	 * Separate from LogCounter's clock, so log uploads and stat uploads are paced independently.
	 */
	private static LocalDateTime clock;
	
	public static LocalDateTime getClock()
	{
		if (clock == null)
		{
			// Lazily starts an hour in the past, so StatWriter's first check clears both its
			// 60-second and 5-minute windows.
			clock = LocalDateTime.now().minusHours(1);
		}
		return clock;
	}
	
	public static void setClock(LocalDateTime clock)
	{
		StatCounter.clock = clock;
	}
	
	public static long countStats(Context context)
	{
		long count = 0;
		
		try
		{
			SQLiteOpenHelper store = DatabaseHelper.getInstance(context);	
			SQLiteDatabase db = store.getReadableDatabase();
			count = DatabaseUtils.queryNumEntries(db, "stat");
		}
		catch(Exception e)
		{
			TaskExecutor.submitLog(new LogWriter(context, "Stat - getTotalRecorded", 
					"Exception getting total recorded stats. E = " + e.getMessage()));
		}
		
		return count;
	}
}
