/*
 * Static helpers that store messages in the gcmMessage table and read them back or mark them read.
 * Each call opens the FireQDatabaseManager singleton, runs SQL built as a string, and closes it.
 * Text values are quoted with DatabaseUtils.sqlEscapeString. cur2Json returns rows as a JSON array
 * of objects keyed by column name. FlagMessageIsReadToDb reads the "id" key of those objects.
 * SqLiteRequest and GetLastMessageFromDb pass exceptions on to the caller; the other methods log
 * and post them.
 */
package sqlite;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import rallevel.PostDebug;

public class FireQDBHelper {
	public static final String TAG = "FireQDBHelper";
	/**
	 * insert message to SQLLite
	 * @param message
	 * @param parts
	 */
	public static void AddMessageToDb(String message,String parts[]) {
		try {
			FireQDatabaseManager sqlite = FireQDatabaseManager.getInstance();
			sqlite.open();
			SQLiteDatabase db = sqlite.getDb();
	
			String partsHeader="";
			String partsValue="";
			// Parts beyond the table's 25 Part columns are dropped. For example, 30 parts fill
			// Part0 to Part24 and discard the last five.
			int len=Math.min( parts.length , FireQDatabaseManager.MessagePartsMax );
			for(int i=0;i<len;i++){
				// Each piece begins with " ," so that it follows the message column. For example,
				// parts {"a","b"} produce "(message ,Part0 ,Part1) VALUES ('msg' ,'a' ,'b')". A
				// null parts array throws here, and the exception is caught below.
				partsHeader+=" ,Part"+String.valueOf(i);
				partsValue+=" ,"+DatabaseUtils.sqlEscapeString(parts[i]);
			}
			
			String reqInsert= "INSERT INTO gcmMessage (message"
					+partsHeader
					+") VALUES ("
					+ DatabaseUtils.sqlEscapeString(message)
					+partsValue
					+")";
			
			db.execSQL(reqInsert);
			
			sqlite.close();
		} catch (Exception e) {
			PostDebug.post("AddMessageToDb", e);
			Log.e(TAG, "[f] " + e.toString());
		}

	}

	/**
	 * get all unread message from SQLLite
	 * @return
	 */
	public static JSONArray GetUnreadMessageFromDb() {
		String q = "SELECT * FROM gcmMessage WHERE ( isread != 1 )";
		// The result stays null if anything throws. If no rows match, the result is an empty array
		// instead.
		JSONArray jsonArray = null;
		try {
			FireQDatabaseManager sqlite = FireQDatabaseManager.getInstance();
			sqlite.open();
			SQLiteDatabase db = sqlite.getDb();
			Cursor c = db.rawQuery(q, null);
			jsonArray = cur2Json(c);
			c.close();
			sqlite.close();
		} catch (Exception e) {
			PostDebug.post("GetUnreadMessageFromDb", e);
			Log.e(TAG, "[f] " + e.toString());
		}
		return jsonArray;
	}
	/**
	 * get last 'limit' message from SQLLite
	 * @param limit
	 * @return
	 * @throws Exception 
	 */
	public static JSONArray GetLastMessageFromDb( int limit) throws Exception {
		// Returns the newest rows first, by id. For example, limit 10 produces "... ORDER BY id
		// DESC LIMIT 10".
		String q = "SELECT * FROM gcmMessage WHERE ( 1 ) ORDER BY id DESC LIMIT "+String.valueOf(limit);
		return SqLiteRequest(q) ;
	}
	/**
	 * general request with return data
	 * @param q
	 */
	public static JSONArray SqLiteRequest(String q) throws Exception {
		JSONArray jsonArray = null;
		
			FireQDatabaseManager sqlite = FireQDatabaseManager.getInstance();
			sqlite.open();
			SQLiteDatabase db = sqlite.getDb();
			Cursor c = db.rawQuery(q, null);
			jsonArray = cur2Json(c);
			c.close();
			
			sqlite.close();
	
		return jsonArray;
		
	}	
	/**
	 * set the 'message is read' flag true
	 * @param jsonArray
	 */
	public static void FlagMessageIsReadToDb(JSONArray jsonArray) {
		try {
			FireQDatabaseManager sqlite = FireQDatabaseManager.getInstance();
			sqlite.open();
			SQLiteDatabase db = sqlite.getDb();

			// read_at is set with SQLite's datetime('now','localtime'). The id list comes from
			// BuildInStr.
			String q = "UPDATE gcmMessage set read_at="+ BuildCurdateStr() +", isread=1 WHERE id IN "
					+ BuildInStr(jsonArray) + ";";

			db.execSQL(q);
			sqlite.close();
		} catch (Exception e) {
			PostDebug.post("FlagMessageIsReadToDb", e);
			Log.e(TAG, "[f] " + e.toString());
		}

	}
	/**
	 * cursor to json convertion
	 * @param cursor
	 * @return
	 */
	protected static JSONArray cur2Json(Cursor cursor)
	{
		JSONArray resultSet = new JSONArray();

		// On an empty cursor, isAfterLast is already true, so the loop is skipped and an empty
		// array is returned.
		cursor.moveToFirst();

		while (cursor.isAfterLast() == false)
		{
			int totalColumn = cursor.getColumnCount();
		    JSONObject rowObject = new JSONObject();

		    for( int i=0 ; i< totalColumn ; i++ )
		    {
		      if( cursor.getColumnName(i) != null )
		      {
		        try
		        {
		          rowObject.put(
		               cursor.getColumnName(i) ,
		               cursor.getString(i)
		               );
		        }
		        catch( Exception e )
		        {
		        	Log.e(TAG, e.getMessage()  );
		        }
		      }
		    }

		    resultSet.put(rowObject);
		    cursor.moveToNext();
		}

		// The cursor is closed here, even though callers close it again after this returns.
		cursor.close();

		return resultSet;
	}
	protected static String BuildCurdateStr() {
		return "(datetime('now','localtime'))";
	}
	protected static String BuildInStr(JSONArray jsonArray) {
		// For rows with ids 3 and 7, this returns "( 3,7 )". If an element has no usable "id", the
		// loop stops there and keeps the ids gathered so far.
		int i=0;
		int id;
		String strIn="( ";
		try{
			for (; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				id = obj.getInt("id");
				if (i > 0)
					strIn += ",";
				strIn += String.valueOf(id);
			}
		}catch(Exception e){
			
		}
		return strIn+" )";
	}
}
