/*
 * Keeps reading shelves in one SQLite table, one row per shelf with an autoincrement id and a
 * required name. Call open() before any add, update, remove or load, since they all use the
 * database it sets. close() shuts the helper and drops the cached insert statement, so the next
 * add compiles a new one against the reopened database.
 */
package com.welvanex.epireader.libraryService;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.welvanex.epireader.EpiShelve;

import java.util.ArrayList;
import java.util.List;

public class EpiShelveDatabase {
	// Database fields
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	private SQLiteStatement myShelvesInsertSQLStatement;
	
	public EpiShelveDatabase(Context context) {
	    dbHelper = new MySQLiteHelper(context);
	  }

	  public void open() throws SQLException {
	    database = dbHelper.getWritableDatabase();
	  }

	  public void close() {
	    dbHelper.close();
	    // The compiled statement belongs to the database just closed, so it is cleared rather than
	    // reused.
	    myShelvesInsertSQLStatement = null;
	  }
	  
		public long addBookShelve(String shelve_name) {
			if(myShelvesInsertSQLStatement == null){
				// Only the id is unique in the schema, so a repeated name still gets a new row;
				// executeInsert returns -1 if a row is ignored.
				myShelvesInsertSQLStatement = database.compileStatement("INSERT OR IGNORE INTO SHELVES(shelve_name) VALUES (?)");
			}
			myShelvesInsertSQLStatement.bindString(1, shelve_name);
			long id = myShelvesInsertSQLStatement.executeInsert();

			return id;
		}
		
		public int updateBookShelveName(int shelve_id,String shelve_name) {
			ContentValues values = new ContentValues();
			values.put(MySQLiteHelper.COLUMN_NAME, shelve_name);
		    // Returns the number of rows changed, 0 when no shelf has that id.
		    int row = database.update(MySQLiteHelper.TABLE_SHELVE, values,
		        MySQLiteHelper.COLUMN_ID + "=" + shelve_id, null);
			
			return row;
		}
		
		public int removeBookShelve(int shelve_id) {
		    int row = database.delete(MySQLiteHelper.TABLE_SHELVE,
		    		MySQLiteHelper.COLUMN_ID + "=" + shelve_id, null);
			return row;
		}

		public List<EpiShelve> loadShelves() {
			Cursor cursor = database.query(
					MySQLiteHelper.TABLE_SHELVE,
					null,
					null, 
					null, 
					null, null, null);
			List<EpiShelve> shelves = new ArrayList<EpiShelve>(); 
			while(cursor.moveToNext()){
				// The query asks for all columns, so index 0 is the id and 1 the name, in the
				// order onCreate declares them.
				EpiShelve shelve = new EpiShelve(cursor.getLong(0),cursor.getString(1));
				shelves.add(shelve);
			}
			cursor.close();
			return shelves;
		}

	private class MySQLiteHelper extends SQLiteOpenHelper {

	  public static final String TABLE_SHELVE = "SHELVES";
	  public static final String COLUMN_ID = "shelve_id";
	  public static final String COLUMN_NAME = "shelve_name";

	  private static final String DATABASE_NAME = "epiReader.db";
	  /**
	   * Raising this calls onUpgrade, which leaves the existing table as it is.
	   */
	  private static final int DATABASE_VERSION = 1;

	  public MySQLiteHelper(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	  }

	  @Override
	  public void onCreate(SQLiteDatabase database) {
	    database.execSQL("CREATE TABLE IF NOT EXISTS " 
	  + TABLE_SHELVE+"("+
	  COLUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT," +
	  COLUMN_NAME+" VARCHAR NOT NULL)");
	  }

	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    

	  }

	} 
}
