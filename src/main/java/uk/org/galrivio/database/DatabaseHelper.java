package uk.org.galrivio.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite helper class
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
	private static DatabaseHelper instance;

	/**
	 * Gets the instance of the DatabaseHelper
	 * 
	 * @param context the context required to instantiate the DatabaseHelper
	 * @return the DatabaseHelper instance
	 */
	public static synchronized DatabaseHelper getInstance(Context context)
	{
		if (instance == null)
		{
			// The application context keeps the singleton from holding a shorter-lived context.
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	private DatabaseHelper(Context context)
	{
		// Schema version 2. Changing it runs onUpgrade or onDowngrade against existing databases.
		super(context, "XiboForAndroid.db", null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE stat (_id INTEGER PRIMARY KEY,"
				+ "fromdt DATETIME," + "todt DATETIME," + "type TEXT,"
				+ "layoutid INTEGER," + "mediaid TEXT,"
				+ "scheduleid INTEGER," + "tag TEXT,"
				+ "processing INTEGER " + ")");

		db.execSQL("CREATE TABLE log (_id INTEGER PRIMARY KEY, "
				+ "dt DATETIME," + "cat TEXT," + "method TEXT,"
				+ "message TEXT," + "processing INTEGER " + ")");

		// IF NOT EXISTS is needed because onUpgrade calls this without dropping history.
		db.execSQL("CREATE TABLE IF NOT EXISTS history (_id INTEGER PRIMARY KEY, "
				+ "installdt DATETIME," + "apklocation TEXT " + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// drop the old tables
		db.execSQL("DROP TABLE IF EXISTS stat");
		// history is not dropped, so install records survive a schema change while stat and log
		// rows are lost.
		db.execSQL("DROP TABLE IF EXISTS log");

		// create new tables
		onCreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// drop the old tables
		onUpgrade(db, oldVersion, newVersion);
	}
}
