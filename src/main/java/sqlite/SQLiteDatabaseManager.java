/*
 * Wraps an SQLiteOpenHelper for the given name and version and forwards its create and upgrade
 * callbacks to the subclass. open must be called before getDb returns a database, and close closes
 * the helper's database.
 */
package sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the named database, which the subclass creates and upgrades.
 */
public abstract class SQLiteDatabaseManager {
	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public SQLiteDatabaseManager(Context context, String name, int version) {
		helper = new SQLiteOpenHelper(context, name, null, version) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				SQLiteDatabaseManager.this.onCreate(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				SQLiteDatabaseManager.this.onUpgrade(db, oldVersion, newVersion);
			}
		};
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public void open() {
		// On first open this creates or upgrades the file, calling onCreate, or onUpgrade with the
		// old and new versions.
		db = helper.getWritableDatabase();
	}

	public SQLiteDatabase getDb() {
		// Null until open has been called.
		return db;
	}

	public void close() {
		helper.close();
	}
}
