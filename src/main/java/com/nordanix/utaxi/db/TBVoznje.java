/*
 * Keeps ride records received as JSON in a local SQLite table and reads them back as JSON, joined
 * with the vehicle, stop and street tables. Writes go through getCvVoznje, which maps one JSON
 * object to column values. The row whose remote id matches is then updated, or a new row is
 * inserted if none matches. Every data method opens the database through the inherited adapter,
 * runs its query and closes it before returning, so no call relies on a connection left open by
 * another. Readers copy cursor columns into JSONObjects, and getLastVerzija and getLastRemoteID
 * report the newest stored version and remote id.
 */
package com.nordanix.utaxi.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.belrirex.glib.GDBAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The _db field and the open, openReadOnly and close methods are not declared here, so they come
 * from GDBAdapter.
 */
public class TBVoznje extends GDBAdapter {
	private static final String TAG = "TBVoznje";

	public static final String TB_NAME = "tb_voznje";

	/**
	 * The remote id lives in column "id" and is separate from the local autoincrement _id; lookups
	 * by one or the other are chosen explicitly in each query.
	 */
	public static final String COL_REMOTEID = "id";

	public static final String COL_TIP = "tip_poziva";
	public static final String COL_VREME_POZ = "vreme_poziva";
	public static final String COL_VREME_PRIHVATANJA = "vreme_prihvatanja";
	public static final String COL_VREME_STIZANJA = "vreme_stizanja";
	public static final String COL_STATUS = "status_voznje";
	public static final String COL_START_ADRESA = "adresa_start";
	public static final String COL_START_ULICA = "start_ulica_id";
	public static final String COL_START_BROJ = "start_ulica_broj";
	public static final String COL_START_LAT = "lat_start";
	public static final String COL_START_LNG = "lng_start";
	public static final String COL_ID_VOZILA = "id_vozila";
	public static final String COL_ID_VOZACA = "id_vozaca";
	public static final String COL_KRITERIJUM = "kriterijum";
	public static final String COL_VERZIJA = "verzija";
	public static final String COL_KARAVAN = "karavan";
	public static final String COL_LJUBIMCI = "ljubimci";
	public static final String COL_OPCIJE_VOZNJE = "opcije";
	public static final String COL_DOSTAVA = "dostava";
	public static final String COL_KABLOVI = "kablovi";
	public static final String COL_PASOS = "pasos";
	public static final String COL_POTVRDA = "potvrda";
	public static final String COL_BROJ_STAJALISTA = "broj_stajalista";
	public static final String COL_LIC_VREME = "licitirano_vreme";
	public static final String COL_KASNIM = "kasnim";
	public static final String COL_OPIS = "opis";

	/**
	 * Used as the LIMIT in getVoznje, so at most this many rows are returned per call.
	 */
	public static final int MAX_BROJ_PRIKAZNI_VOZNJI = 30;

	/**
	 * Columns that getCvVoznje skips when their JSON value is null or missing get these defaults
	 * on insert, for example broj_stajalista becomes -1 and opcije becomes the string of zeros.
	 */
	public static final String CREATE_SQL = "create table "+ TB_NAME
			+ " (_id integer primary key autoincrement,"
			+ "id integer not null,"
			+ "tip_poziva integer not null,"
			+ "vreme_poziva text not null,"
			+ "vreme_prihvatanja text,"
			+ "vreme_stizanja text,"
			+ "status_voznje integer not null,"
			+ "adresa_start text not null,"
			+ "start_ulica_id integer not null,"
			+ "start_ulica_broj text,"
			+ "lat_start real not null,"
			+ "lng_start real not null,"
			+ "id_vozila integer,"
			+ "id_vozaca integer,"
			+ "kriterijum integer,"
			+ "ljubimci integer not null default 0,"
			+ "dostava integer not null default 0,"
			+ "kablovi integer not null default 0,"
			+ "opcije text default '00000000000000000000000000000000',"
			+ "pasos integer not null default 0,"
			+ "karavan integer not null default 0,"
			+ "potvrda integer not null default 0,"
			+ "broj_stajalista integer not null default -1,"
			+ "licitirano_vreme integer,"
			+ "kasnim integer,"
			+ "opis text,"
			+ "verzija integer not null default 0)";

	public TBVoznje(DBHelper dbHelper) throws IllegalArgumentException {
		super(TB_NAME, dbHelper);
	}
	
	public static final String SQL_LAST_VERZIJA = "SELECT MAX("+COL_VERZIJA+") FROM " + TB_NAME;
	
	/**
	 * A null array writes nothing. No transaction wraps the loop, so if object i is malformed,
	 * objects 0 to i-1 stay written and the JSONException propagates.
	 */
	public void insertOrReplaceRows(JSONArray ja) throws JSONException, SQLException {
		if(ja == null) return;
		
		open();
		int len = ja.length();
		for (int i = 0; i < len; i++) {
			JSONObject jo = ja.getJSONObject(i);
			ContentValues cv = getCvVoznje(jo);
			// The remote id is taken from the parsed ContentValues and concatenated as a number,
			// so it matches the long read in getCvVoznje.
			Cursor c = _db.query(true, TBVoznje.TB_NAME,
					new String[]{ "_id" }, TBVoznje.COL_REMOTEID+"="+cv.getAsLong(TBVoznje.COL_REMOTEID), null, null, null, null, null);
			long voznjaID = -1;
			if(c != null && c.moveToFirst()) {
				voznjaID = c.getLong(0);
			}
			c.close();
			// Autoincrement _id values start at 1, so -1 can only mean that no row with this
			// remote id was found.
			if(voznjaID > -1) {
				_db.update(TBVoznje.TB_NAME, cv, "_id=" + voznjaID, null);
			} else {
				_db.insertOrThrow(TBVoznje.TB_NAME, null, cv);
			}
		}
		close();
	}
	
	/**
	 * Performs the same update-or-insert for a single object and returns the local _id, either the
	 * existing one or the one returned by the insert.
	 */
	public long addMojaVoznja(JSONObject jo) throws JSONException, SQLException {
		ContentValues cv = getCvVoznje(jo);
		open();

		Cursor c = _db.query(true, TBVoznje.TB_NAME,
				new String[]{ "_id" }, TBVoznje.COL_REMOTEID+"=?", new String[]{ jo.getString("id") }, null, null, null, null);
		long poziv_id = -1;
		if(c != null && c.moveToFirst()) {
			poziv_id = c.getLong(0);
		}
		c.close();
		if(poziv_id > -1) { //Ako voznja vec postoji updateuje se element tabele
			_db.update(TBVoznje.TB_NAME, cv, "_id=" + poziv_id, null);

		} else { //Ako ne postoji, upisuje se u bazu
			poziv_id = _db.insertOrThrow(TBVoznje.TB_NAME, null, cv);
		}

		close();
		return poziv_id;
	}
	
	/**
	 * Required keys are read with get methods and throw JSONException if they are absent. For some
	 * optional keys the value is set to null explicitly, so an update clears the stored value.
	 * Other optional keys are skipped when org.json's isNull is true, meaning absent or JSON null.
	 * In that case an insert keeps the schema default and an update keeps the old value, so
	 * {"karavan":null} leaves the stored karavan unchanged.
	 */
	private ContentValues getCvVoznje(JSONObject jo) throws JSONException {
		ContentValues cv = new ContentValues();
		cv.put(TBVoznje.COL_REMOTEID, jo.getLong("id"));
		cv.put(TBVoznje.COL_TIP, jo.getInt("tip_poziva"));
		cv.put(TBVoznje.COL_VREME_POZ, jo.getString("vreme_poziva"));
		
		cv.put(TBVoznje.COL_STATUS, jo.getInt("status_voznje"));
		cv.put(TBVoznje.COL_START_ADRESA, jo.getString("adresa_start"));
		// The value is stored as a string, and the column's integer affinity converts numeric text
		// such as "12" to 12.
		cv.put(TBVoznje.COL_START_ULICA, jo.getString("start_ulica_id"));
		if(!jo.isNull("start_ulica_broj")) {
			cv.put(TBVoznje.COL_START_BROJ, jo.getString("start_ulica_broj"));
		} else {
			cv.putNull(TBVoznje.COL_START_BROJ);
		}
		cv.put(TBVoznje.COL_START_LAT, jo.getDouble("lat_start"));
		cv.put(TBVoznje.COL_START_LNG, jo.getDouble("lng_start"));
		
		if(!jo.isNull("id_vozaca")) {
			cv.put(TBVoznje.COL_ID_VOZACA, jo.getInt("id_vozaca"));
		} else {
			cv.putNull(TBVoznje.COL_ID_VOZACA);
		}
		if(!jo.isNull("kriterijum")) {
			cv.put(TBVoznje.COL_KRITERIJUM, jo.getInt("kriterijum"));
		} else cv.putNull(TBVoznje.COL_KRITERIJUM);
		if(!jo.isNull("id_vozila")) {
			cv.put(TBVoznje.COL_ID_VOZILA, jo.getInt("id_vozila"));
		} else cv.putNull(TBVoznje.COL_ID_VOZILA);
		// Unlike the flags that follow, verzija is required, so getLastVerzija always has a value
		// to compare.
		cv.put(TBVoznje.COL_VERZIJA, jo.getLong("verzija"));
		if(!jo.isNull("karavan")) {
			cv.put(TBVoznje.COL_KARAVAN, jo.getLong("karavan"));
		}
		
		if(!jo.isNull("ljubimci")) {
			cv.put(TBVoznje.COL_LJUBIMCI, jo.getLong("ljubimci"));
		}
		if(!jo.isNull("dostava")) {
			cv.put(TBVoznje.COL_DOSTAVA, jo.getLong("dostava"));
		}
		if(!jo.isNull("kablovi")) {
			cv.put(TBVoznje.COL_KABLOVI, jo.getLong("kablovi"));
		}
		if(!jo.isNull("pasos")) {
			cv.put(TBVoznje.COL_PASOS, jo.getLong("pasos"));
		}
		if(!jo.isNull("potvrda")) {
			cv.put(TBVoznje.COL_POTVRDA, jo.getLong("potvrda"));
		}
		
		if(!jo.isNull(TBVoznje.COL_LIC_VREME)) {
			cv.put(TBVoznje.COL_LIC_VREME, jo.getInt(TBVoznje.COL_LIC_VREME));
		}
		
		if(!jo.isNull(TBVoznje.COL_OPIS)) {
			cv.put(TBVoznje.COL_OPIS, jo.getString(TBVoznje.COL_OPIS));
		}
		
		if(!jo.isNull(TBVoznje.COL_KASNIM)) {
			cv.put(TBVoznje.COL_KASNIM, jo.getString(TBVoznje.COL_KASNIM));
		}
		
		if(!jo.isNull(TBVoznje.COL_BROJ_STAJALISTA)) {
			cv.put(TBVoznje.COL_BROJ_STAJALISTA, jo.getString(TBVoznje.COL_BROJ_STAJALISTA));
		}
		
		if(!jo.isNull(TBVoznje.COL_VREME_PRIHVATANJA)) {
			cv.put(TBVoznje.COL_VREME_PRIHVATANJA, jo.getString(TBVoznje.COL_VREME_PRIHVATANJA));
		}
		
		if(!jo.isNull(TBVoznje.COL_VREME_STIZANJA)) {
			cv.put(TBVoznje.COL_VREME_STIZANJA, jo.getString(TBVoznje.COL_VREME_STIZANJA));
		}
		
		if(!jo.isNull(TBVoznje.COL_OPCIJE_VOZNJE)) {
			cv.put(TBVoznje.COL_OPCIJE_VOZNJE, jo.getString(TBVoznje.COL_OPCIJE_VOZNJE));
		}
		return cv;
	}

	/**
	 * Returns rows whose remote id is above lastRemoteID, newest first, capped at
	 * MAX_BROJ_PRIKAZNI_VOZNJI. With stored ids 101 to 140 and lastRemoteID 100, it returns 140
	 * down to 111. IS NOT 5 still keeps rows whose kriterijum is NULL, which != would drop. The
	 * query adds interni_broj from the vehicle, udaljeno defaulting to 0, and ime_stajalista
	 * defaulting to an empty string.
	 */
	public List<JSONObject> getVoznje(long lastRemoteID) {
		List<JSONObject> voznje = new ArrayList<JSONObject>();
		
		openReadOnly();
		String q = "SELECT a.* ,"
						+ " b.interni_broj"
						+ ", IFNULL(c.udaljeno,0) as udaljeno"
						+ ", IFNULL(c.ime,'') as ime_stajalista"
				+ " "
				+ " FROM " + TBVoznje.TB_NAME + " AS a"
				+ " LEFT JOIN tb_vozila AS b"
				+ " ON (a." + TBVoznje.COL_ID_VOZILA + " = b.id)"
				+ " LEFT OUTER JOIN tb_stajalista AS c"
				+ " ON (a." + TBVoznje.COL_BROJ_STAJALISTA + " = c.broj)"
				+ " WHERE a.id>" +lastRemoteID
				+" AND a."+TBVoznje.COL_KRITERIJUM+" IS NOT 5"
				+" ORDER BY a.id DESC LIMIT "+MAX_BROJ_PRIKAZNI_VOZNJI;
		Cursor c = _db.rawQuery(q, null);
		while (c.moveToNext()) {
			JSONObject jo = new JSONObject();
			try {
				// Every value is copied as a string. A NULL column gives getString null, and put
				// with a null value removes the key, so that column is absent from the object.
				for (int i = 0; i < c.getColumnCount(); i++) {
					jo.put(c.getColumnName(i), c.getString(i));
				}
				voznje.add(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		c.close();
		close();
		
		return voznje;
		
	}

	/**
	 * Unlike getVoznje, this has no row cap and no kriterijum filter, orders by local _id, omits
	 * ime_stajalista, and lets JSONException reach the caller.
	 */
	public JSONArray getMojeVoznje(int id_vozila) throws JSONException {
		JSONArray ja = new JSONArray();
		
		openReadOnly();
		String q = "SELECT a.* ,"
						+ " b.interni_broj"
						+ ", IFNULL(c.udaljeno,0) as udaljeno"
				+ " "
				+ " FROM " + TBVoznje.TB_NAME + " AS a"
				+ " LEFT JOIN tb_vozila AS b"
				+ " ON (a." + TBVoznje.COL_ID_VOZILA + " = b.id)"
				+ " LEFT OUTER JOIN tb_stajalista AS c"
				+ " ON (a." + TBVoznje.COL_BROJ_STAJALISTA + " = c.broj)"
				+ " WHERE a.id_vozila>" +id_vozila 
				+" ORDER BY a._id";
		
		Cursor c = _db.rawQuery(q, null);
		while (c.moveToNext()) {
			JSONObject jo = new JSONObject();

				for (int i = 0; i < c.getColumnCount(); i++) {
					jo.put(c.getColumnName(i), c.getString(i));
				}
				ja.put(jo);
		
		}
		c.close();
		close();
		
		return ja;
		
	}
	
	/**
	 * islocal selects whether voznjaID is matched against the local _id or the remote id. The
	 * method returns null when no row matches.
	 */
	public JSONObject getVoznja(long voznjaID, boolean islocal) throws JSONException {
		String q = null;
		JSONObject jo = null;
		openReadOnly();
		if(islocal) { //Ako je voznjaID local ID iz SQL tabele
			q = "SELECT a.* ,"
					+ " b.interni_broj"
					+ ", IFNULL(c.udaljeno,0) as udaljeno"
			+ " "
			+ " FROM " + TBVoznje.TB_NAME + " AS a"
			+ " LEFT JOIN tb_vozila AS b"
			+ " ON (a." + TBVoznje.COL_ID_VOZILA + " = b.id)"
			+ " LEFT OUTER JOIN tb_stajalista AS c"
			+ " ON (a." + TBVoznje.COL_BROJ_STAJALISTA + " = c.broj)"
			+ " WHERE a._id="+voznjaID;
		}
		else { //Ako je voznjaID remote ID voznje
			q = "SELECT a.* ,"
					+ " b.interni_broj"
					+ ", IFNULL(c.udaljeno,0) as udaljeno"
			+ " "
			+ " FROM " + TBVoznje.TB_NAME + " AS a"
			+ " LEFT JOIN tb_vozila AS b"
			+ " ON (a." + TBVoznje.COL_ID_VOZILA + " = b.id)"
			+ " LEFT OUTER JOIN tb_stajalista AS c"
			+ " ON (a." + TBVoznje.COL_BROJ_STAJALISTA + " = c.broj)"
			+ " WHERE a."+TBVoznje.COL_REMOTEID+"="+voznjaID;
		}
		
		Cursor c = _db.rawQuery(q, null);
		// Only the first matching row is read, and the upserts keep at most one row per remote id.
		if (c.moveToNext()) {
			jo = new JSONObject();
				for (int i = 0; i < c.getColumnCount(); i++) {
					jo.put(c.getColumnName(i), c.getString(i));
				}
		
		}
		c.close();
		close();
		
		return jo;
		
	}
	
	/**
	 * @return najveca verzija poziva u tabeli
	 */
	public long getLastVerzija() {
		long baseVersionID = -1;
		
		openReadOnly();
		Cursor c = _db.rawQuery(SQL_LAST_VERZIJA, null);
		// The MAX aggregate always yields exactly one row, even on an empty table where its value
		// is NULL, so this loop body runs once.
		while (c.moveToNext()) {
			baseVersionID = c.getLong(0);
		}
		c.close();
		close();
		
		return baseVersionID;
	}
	
	/**
	 * Returns the remote id of the row with the highest local _id, which is the most recently
	 * inserted row and not necessarily the largest remote id. It returns -1 when the table is
	 * empty, and the value is read as an int.
	 */
	public int getLastRemoteID() {
		int remoteID = -1;
		String q = "SELECT "+COL_REMOTEID+" FROM "+TB_NAME+" ORDER BY _id DESC LIMIT 1";
		openReadOnly();
		Cursor c = _db.rawQuery(q, null);
		while (c.moveToNext()) {
			remoteID = c.getInt(0);
		}
		c.close();
		close();
		return remoteID;
	}

	/**
	 * Collects up to five rides newer than lastRemoteID, highest remote id first, that have status
	 * 6 and potvrda other than 2, each with its street's file_name. The inner join drops rides
	 * whose start_ulica_id has no row in tb_ulice.
	 */
	public ArrayList<JSONObject> getUliceSndData(long lastRemoteID) {
		ArrayList<JSONObject> poz_ulice = new ArrayList<JSONObject>();
		String q = "SELECT a."+COL_REMOTEID+", a.start_ulica_id, a.start_ulica_broj, b.file_name"+
		" FROM "+TB_NAME+" a INNER JOIN tb_ulice b ON (a.start_ulica_id=b.id)"
		+" WHERE a."+COL_REMOTEID+">"+lastRemoteID+" AND a."+COL_STATUS+"=6 AND a."+COL_POTVRDA+"!=2 "
		+" ORDER BY a."+COL_REMOTEID+" DESC LIMIT 5";
		
		openReadOnly();
		Cursor c = _db.rawQuery(q, null);
		while (c.moveToNext()) {
			JSONObject jo = new JSONObject();
			try {
				jo.put(COL_REMOTEID, c.getInt(0));
				jo.put(COL_START_ULICA, c.getInt(1));
				jo.put(COL_START_BROJ, c.getString(2));
				jo.put("file_name", c.getString(3));
				
				poz_ulice.add(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		c.close();
		close();
		return poz_ulice;
	}
	
	
	/**
	 * Returns the same four fields for one local row, so the list is empty if the row is missing
	 * or its street is not in tb_ulice, and otherwise holds one object.
	 */
	public ArrayList<JSONObject> getUlicaSound(long localID) {
		ArrayList<JSONObject> poz_ulice = new ArrayList<JSONObject>();
		String q = "SELECT a."+COL_REMOTEID+", a.start_ulica_id, a.start_ulica_broj, b.file_name"+
		" FROM "+TB_NAME+" a INNER JOIN tb_ulice b ON (a.start_ulica_id=b.id)"
		+" WHERE a._id="+localID;
		
		openReadOnly();
		Cursor c = _db.rawQuery(q, null);
		while (c.moveToNext()) {
			JSONObject jo = new JSONObject();
			try {
				jo.put(COL_REMOTEID, c.getInt(0));
				jo.put(COL_START_ULICA, c.getInt(1));
				jo.put(COL_START_BROJ, c.getString(2));
				jo.put("file_name", c.getString(3));
				
				poz_ulice.add(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		c.close();
		close();
		return poz_ulice;
	}

	/**
	 * Overwrites the remote id of the row with this local _id. If no such row exists, the update
	 * affects nothing.
	 */
	public void setRemoteID(long localID, long remoteID) {
		open();
		ContentValues cv = new ContentValues();
		cv.put(COL_REMOTEID, remoteID);
		_db.update(TB_NAME, cv, "_id="+localID, null);
		close();
		
	}

}
