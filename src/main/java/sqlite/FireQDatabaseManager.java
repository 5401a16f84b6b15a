/*
 * Application-wide SQLite manager for one gcmMessage table, created lazily from MainApp's
 * application context with schema version 3. onCreate builds the table through CreateTableVersion.
 * onUpgrade steps one version at a time and rebuilds the table at each step.
 */
package sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import rallevel.MainApp;
import rallevel.PostDebug;

/**
 * Base SQLiteDatabaseManager, create the database and make updates
 */
public class FireQDatabaseManager extends SQLiteDatabaseManager {
	private final String TAG="FireQDatabaseManager";
	private static final String DATABASE_NAME = "dbRALLEVEL-Mobile";
	private static final int DATABASE_VERSION = 3;
	public static final String MessagePartColumnName="Part";
	/**
	 * This value sets both the number of Part columns created here and the cap that
	 * FireQDBHelper.AddMessageToDb applies to incoming parts.
	 */
	public static final int MessagePartsMax=25;

	private static volatile FireQDatabaseManager databaseManager=null;

	private FireQDatabaseManager(Context context) {
		super(context, DATABASE_NAME, DATABASE_VERSION);
	}
	
	public static synchronized FireQDatabaseManager getInstance() {
	  if (databaseManager == null) {
		  // A missing application context is only reported; the constructor is still called with
		  // null.
		  if(MainApp.getAppContext()==null){
			  PostDebug.post("mainappcontext == null");
		  }
	      databaseManager = new FireQDatabaseManager(MainApp.getAppContext());
	  }
	  return databaseManager;
	}
	
	public void CreateTableVersion(SQLiteDatabase db) {
		Log.d(TAG, "CreateTableVersion");
		
		String partsHeader="";
		for(int i=0;i<MessagePartsMax;i++){
			// For example, i=0 adds ", Part0 VARCHAR ", so the table gets columns Part0 to Part24.
			partsHeader+=", "+MessagePartColumnName+ String.valueOf(i) +" VARCHAR ";
		}
		
		// IF NOT EXISTS makes a repeated call leave an existing table and its rows untouched.
		String DATABASE_CREATE="CREATE TABLE IF NOT EXISTS gcmMessage(id INTEGER PRIMARY KEY"
				+", message VARCHAR "+partsHeader+", created_at"
				+" DATE DEFAULT (datetime('now','localtime')), read_at DATE DEFAULT (null), "
				+"isread INTEGER DEFAULT (0) );";
				
		ExecSQL(db, DATABASE_CREATE );
		
	}
	public void ExecSQL(SQLiteDatabase db, String sql) {
		Log.d(TAG, sql);
		try{
			db.execSQL(sql);
		}
		catch(Exception e)
        {
            // failures are only logged, the caller goes on
            Log.d(TAG, "ExecSQL Exception= " + e.getMessage());
        }
	}
	
	@Override
	public void onCreate(SQLiteDatabase db){
		Log.d(TAG, "OnCreate");
		CreateTableVersion(db);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion) {
		// Going from version 1 to 3 drops and recreates the table twice, so stored messages are
		// discarded. Any other version below the target is only incremented.
		while (oldVersion < newVersion) {
			if (oldVersion == 1) {
				Log.d(TAG, 
						"Upgrading version"+String.valueOf(oldVersion)+
						" to "+String.valueOf(oldVersion+1));
				// If the table does not exist, DROP fails. ExecSQL only logs that failure, so
				// CreateTableVersion still runs.
				ExecSQL(db, "DROP TABLE gcmMessage;");			
				CreateTableVersion(db);				

			} else if (oldVersion == 2) {
				Log.d(TAG, 
						"Upgrading version"+String.valueOf(oldVersion)+
						" to "+String.valueOf(oldVersion+1));
				ExecSQL(db, "DROP TABLE gcmMessage;");
				CreateTableVersion(db);
			}
			oldVersion++;
		}
	}
}
