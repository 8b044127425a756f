/*
 * Reads and writes rows of one SQLite table, reached through a GDBHelper, as JSONObjects that map
 * column names to string values. Each data method opens the database itself, writable or
 * read-only, runs one statement or transaction and closes it before returning, so callers do not
 * wrap these calls in open and close. Conditions are also JSONObjects, turned by getSelectionArgs
 * into an AND-joined list of equality tests. Every value is read with getString, so numbers are
 * passed to SQLite in their text form.
 */
package com.belrirex.glib;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GDBAdapter {
	public final static String COL_ID = "_id";
	/**
	 * The table that every query, insert, update and delete targets; fixed at construction.
	 */
	protected final String _TABLE_NAME;
	protected final SQLiteOpenHelper _dbopen_helper;
	/**
	 * Replaced on each open or openReadOnly call; close leaves the field pointing at the closed
	 * handle.
	 */
	protected SQLiteDatabase _db;

	/**
	 * Throws IllegalArgumentException for a null helper or a null or empty table name.
	 */
	public GDBAdapter(String tablename, GDBHelper openhelper)
			throws IllegalArgumentException {
		if (openhelper == null || tablename == null || tablename.isEmpty())
			throw new IllegalArgumentException();
		_TABLE_NAME = tablename;
		_dbopen_helper = openhelper;
	}

	public void open() throws SQLException {
		_db = _dbopen_helper.getWritableDatabase();
	}

	public void openReadOnly() throws SQLException {
		_db = _dbopen_helper.getReadableDatabase();
	}

	public void close() {
		if (_db != null)
			_db.close();
	}

	/**
	 * Unlike insert, this copies every key, including _id. insertOrThrow raises SQLException on
	 * failure and otherwise returns the new row id.
	 */
	public long addNew(JSONObject values) throws JSONException, SQLException {
		long id = -1;
		String col = null;
		ContentValues initialValues = new ContentValues();
		for (Iterator<String> iter = values.keys(); iter.hasNext();) {
			col = iter.next();
			initialValues.put(col, values.getString(col));
		}
		open();
		id = _db.insertOrThrow(_TABLE_NAME, null, initialValues);
		close();
		return id;
	}

	public ArrayList<JSONObject> getAll(String[] outputcolumns, String orderby)
			throws JSONException {
		return getAll(outputcolumns, orderby, null);
	}

	/**
	 * Null conditions give a null selection, so every row is returned; null outputcolumns selects
	 * all columns. Each cursor row becomes one JSONObject with its values read through getString.
	 */
	public ArrayList<JSONObject> getAll(String[] outputcolumns, String orderby,
			JSONObject conditions) throws JSONException {
		ArrayList<JSONObject> rst = new ArrayList<JSONObject>();
		JSONObject nrow = null;
		openReadOnly();
		String selectionargs = getSelectionArgs(conditions);
		Cursor c = _db.query(_TABLE_NAME, outputcolumns, selectionargs, null,
				null, null, orderby);
		int colcount = 0;
		while (c.moveToNext()) {
			nrow = new JSONObject();
			colcount = c.getColumnCount();
			for (int i = 0; i < colcount; i++) {
				nrow.put(c.getColumnName(i), c.getString(i));
			}
			rst.add(nrow);
		}
		c.close();
		close();
		return rst;
	}

	/**
	 * querysql runs exactly as given, with no bound arguments, and may span other tables.
	 */
	public ArrayList<JSONObject> getAllRaw(String querysql) throws JSONException,
			SQLException {
		ArrayList<JSONObject> rst = new ArrayList<JSONObject>();
		JSONObject nrow = null;
		openReadOnly();
		Cursor c = _db.rawQuery(querysql, null);
		int colcount = 0;
		while (c.moveToNext()) {
			nrow = new JSONObject();
			colcount = c.getColumnCount();
			for (int i = 0; i < colcount; i++) {
				nrow.put(c.getColumnName(i), c.getString(i));
			}
			rst.add(nrow);
		}
		c.close();
		close();
		return rst;
	}

	/**
	 * Returns null when conditions is null or no row matches. The query is DISTINCT, and only its
	 * first row is read.
	 */
	public JSONObject getFirst(JSONObject conditions, String[] output)
			throws SQLException, JSONException {
		JSONObject rst = null;
		if (conditions != null) {
			String selectionargs = getSelectionArgs(conditions);
			openReadOnly();
			Cursor c = _db.query(true, _TABLE_NAME, output, selectionargs, null,
					null, null, null, null);
			if (c != null && c.moveToFirst()) {
				int colcount = 0;
				rst = new JSONObject();
				colcount = c.getColumnCount();
				for (int i = 0; i < colcount; i++) {
					rst.put(c.getColumnName(i), c.getString(i));
				}
			}
			c.close();
			close();
		}
		return rst;
	}

	/**
	 * Builds one "col = 'value'" term per key and joins the terms with AND. substring(4) strips
	 * the leading " AND" and leaves a leading space. Example: {"a":"x","b":"o'k"} becomes " a =
	 * 'x' AND b = 'o''k'", in JSONObject key order. Null input gives null.
	 */
	public static String getSelectionArgs(JSONObject conditions)
			throws JSONException {
		String selectionargs = null;
		if (conditions != null) {
			selectionargs = "";
			for (Iterator<String> iter = conditions.keys(); iter.hasNext();) {
				String col = iter.next();
				// single quotes are doubled so the value stays inside the literal
				selectionargs += " AND " + col + " = '"
						+ conditions.getString(col).replace("'", "''") + "'";
			}
			// An empty conditions object skips the strip and returns "".
			if (selectionargs.length() > 0)
				selectionargs = selectionargs.substring(4);
		}
		return selectionargs;
	}

	/**
	 * Looks up the first row that matches conditions and updates only that row, by its _id; if
	 * nothing matches, or conditions is null, it inserts instead. The update path returns the
	 * count of rows changed, not a row id, while the insert path returns the new row id.
	 */
	public long updateOrInsert(JSONObject values, JSONObject conditions)
			throws SQLException, JSONException {
		long rowid = -1;
		if (conditions != null) {
			JSONObject nrecord = getFirst(conditions,
					new String[] { COL_ID });
			if (nrecord != null) { // the record
				String id = nrecord.getString(COL_ID);
				open();
				ContentValues con_values = new ContentValues();
				for (Iterator<String> iter = values.keys(); iter.hasNext();) {
					String key = iter.next();
					if (!key.equals(COL_ID))
						con_values.put(key, values.getString(key));
				}
				// Rebuilding the condition from the found _id limits the update to exactly one
				// row.
				JSONObject tmpcondition = new JSONObject("{\"" + COL_ID
						+ "\":\"" + id + "\"}");
				rowid = _db.update(_TABLE_NAME, con_values,
						getSelectionArgs(tmpcondition), null);
				close();
			} else {
				rowid = insert(values);
			}
		} else {
			rowid = insert(values);
		}
		return rowid;
	}

	/**
	 * Null conditions do nothing and return -1. The _id key is skipped, so keys are never
	 * rewritten, and the result is the number of rows changed.
	 */
	public long update(JSONObject values, JSONObject conditions)
			throws SQLException, JSONException {
		long rowid = -1;
		if (conditions != null) {
			ContentValues con_values = new ContentValues();
			for (Iterator<String> iter = values.keys(); iter.hasNext();) {
				String key = iter.next();
				if (!key.equals(COL_ID))
					con_values.put(key, values.getString(key));
			}
			String selectionargs = getSelectionArgs(conditions);
			open();
			rowid = _db.update(_TABLE_NAME, con_values, selectionargs, null);
			close();
		}
		return rowid;
	}

	/**
	 * Null values return -1 without opening the database. _id is never written here.
	 */
	public long insert(JSONObject values) throws JSONException, SQLException {
		long rowid = -1;
		if (values != null) {
			open();
			ContentValues con_values = new ContentValues();
			for (Iterator<String> iter = values.keys(); iter.hasNext();) {
				String key = iter.next();
				if (!key.equals(COL_ID))
					con_values.put(key, values.getString(key));
			}
			rowid = _db.insertOrThrow(_TABLE_NAME, null, con_values);
			close();
		}
		return rowid;
	}

	/**
	 * Deletes every row and inserts each array element inside one transaction. Any exception, such
	 * as a non-object element or a failed insert, skips setTransactionSuccessful, so
	 * endTransaction rolls back, the old rows stay and the method returns false. Null values also
	 * return false and change nothing.
	 */
	public boolean replaceAll(JSONArray values) {
		boolean flag = false;
		open();
		if (_db != null && values != null) {
			JSONObject nrecord;
			_db.beginTransaction();
			try {
				_db.delete(_TABLE_NAME, null, null);
				for (int i = 0; i < values.length(); i++) {
					nrecord = values.getJSONObject(i);
					ContentValues con_values = new ContentValues();
					for (Iterator<String> iter = nrecord.keys(); iter.hasNext();) {
						String key = iter.next();
						con_values.put(key, nrecord.getString(key));
					}
					_db.insertOrThrow(_TABLE_NAME, null, con_values);
				}
				_db.setTransactionSuccessful();
				flag = true;
			} catch (Exception e) {
				flag = false;
			} finally {
				_db.endTransaction();
			}
		}
		close();
		return flag;
	}

	/**
	 * Same as the previous replaceAll, but it copies only the listed cols. A column that is absent
	 * or JSON null in a record is left out of the insert, and keys not in cols are ignored.
	 */
	public boolean replaceAll(JSONArray values, String[] cols) {
		boolean flag = false;
		open();
		if (_db != null && values != null) {
			JSONObject nrecord;
			_db.beginTransaction();
			try {
				_db.delete(_TABLE_NAME, null, null);
				for (int i = 0; i < values.length(); i++) {
					nrecord = values.getJSONObject(i);
					ContentValues con_values = new ContentValues();

					for (String col : cols) {
						if (!nrecord.isNull(col))
							con_values.put(col, nrecord.getString(col));
					}
					_db.insertOrThrow(_TABLE_NAME, null, con_values);
				}
				_db.setTransactionSuccessful();
				flag = true;
			} catch (Exception e) {
				flag = false;
			} finally {
				_db.endTransaction();
			}
		}
		close();
		return flag;
	}

	/**
	 * Deletes by _id alone; the number of rows removed is not returned.
	 */
	public void deleteRow(long rowId) {
		open();
		_db.delete(_TABLE_NAME, COL_ID + "=" + rowId, null);
		close();
	}

	public String getTableName() {
		return _TABLE_NAME;
	}

	public void clearAll() {
		open();
		String query = "DELETE FROM " + _TABLE_NAME;
		_db.execSQL(query);
		close();
	}

	/**
	 * Returns 0 when the count query yields no row.
	 */
	public long getCount() {
		long rst = 0;
		openReadOnly();
		String countQuery = "SELECT Count(*) as rownum FROM " + _TABLE_NAME;
		Cursor cursor = _db.rawQuery(countQuery, null);
		if (cursor.moveToNext()) {
			rst = cursor.getLong(0);
		}
		cursor.close();
		close();
		return rst;
	}

	protected void onDestroy() {
		close();
	}
}
