/*
 * Defines the schema of the local SQLite database and opens it through GDBHelper. A static map,
 * filled once when the class loads, pairs each table name with its full create statement. Every
 * constructor call hands the same name, version and map to GDBHelper. initSQLiteDB opens the
 * database for writing to report whether it can be used at all.
 */
package com.nordanix.utaxi.db;

import android.content.Context;
import android.database.SQLException;

import com.belrirex.glib.GDBHelper;
import com.belrirex.glib.GLog;

import java.util.HashMap;

public class DBHelper extends GDBHelper{
    public static final String TAG = "DBHandler";
    /**
     * Passed to GDBHelper as the database name, so every DBHelper instance works on the same
     * database.
     */
    private static String _DB_NAME = "dbtaxi";
    
    //verzija SQLite baze
    private static int _DB_VERSION = 56 ;

    /**
     * Keys are table names and values are create statements. A HashMap keeps no order, and none of
     * the statements refers to another table.
     */
    private static HashMap<String,String> _ALL_TABLE_CREATESQL = new HashMap<String,String>();
    static {
        // The log table takes its name and statement from TBLog, so its columns are defined in one
        // place only.
        _ALL_TABLE_CREATESQL.put(TBLog.TB_NAME, TBLog.CREATE_SQL);
        _ALL_TABLE_CREATESQL.put("tb_vozaci", "create table tb_vozaci (_id integer primary key autoincrement,"+
                "id integer not null,"+
                "ime text not null,"+
                "prezime text not null,"+
                "udruzenje integer not null)");
        // Only model and opcije may be left out of an insert here: every other column is not null
        // and has no default.
        _ALL_TABLE_CREATESQL.put("tb_vozila", "create table tb_vozila (_id integer primary key autoincrement,"+
                "id integer not null,"+
                "id_vozaca integer not null,"+
                "marka text not null,"+
                "model text,"+
                "status_vozila integer not null,"+
                "lat real not null,"+
                "lng real not null,"+
                "broj_stajalista integer not null,"+
                "gradski_broj integer not null,"+
                "interni_broj integer not null,"+
                "boja text not null,"+
                "registracija text not null,"+
                "tip_vozila integer not null,"+
                "ljubimci integer not null,"+
                "dostava integer not null,"+
                "kablovi integer not null,"+
                "pasos integer not null,"+
                "opcije text default '00000000000000000000000000000000',"+
                "udruzenje integer not null)");
        // Most flags default to 0 and broj_stajalista defaults to -1. An insert therefore needs
        // only id, tip_poziva, vreme_poziva, status_voznje, adresa_start, start_ulica_id and the
        // two start coordinates.
        _ALL_TABLE_CREATESQL.put("tb_voznje", "create table tb_voznje (_id integer primary key autoincrement,"+
                "id integer not null,"+
                "tip_poziva integer not null,"+
                "vreme_poziva text not null,"+
                "vreme_prihvatanja text,"+
                "vreme_stizanja text,"+
                "status_voznje integer not null,"+
                "adresa_start text not null,"+
                "start_ulica_id integer not null,"+
                "start_ulica_broj text,"+
                "lat_start real not null,"+
                "lng_start real not null,"+
                "id_vozila integer,"+
                "id_vozaca integer,"+
                "kriterijum integer,"+
                "ljubimci integer not null default 0,"+
                "dostava integer not null default 0,"+
                "kablovi integer not null default 0,"+
                "opcije text default '00000000000000000000000000000000',"+
                "pasos integer not null default 0,"+
                "karavan integer not null default 0,"+
                "potvrda integer not null default 0,"+
                "broj_stajalista integer not null default -1,"+
                "licitirano_vreme integer,"+
                "kasnim integer,"+
                "opis text,"+
                "verzija integer not null default 0)");
        // Unlike the other tables, id itself is the integer primary key. A plain insert of a
        // street whose id is already stored therefore fails instead of adding a second row.
        _ALL_TABLE_CREATESQL.put("tb_ulice", "create table tb_ulice (id integer primary key,"+
                "ime text not null,"+
                "alt_naziv text,"+
                "opis text,"+
                "lat double not null,"+
                "lng double not null,"+
                "tip integer not null,"+
                "file_ver integer not null default -1,"+
                "file_old_ver integer not null default -1,"+
                "verzija integer not null,"+
                "file_name text )");
        _ALL_TABLE_CREATESQL.put("tb_stajalista", "create table tb_stajalista (_id integer primary key autoincrement,"+
                "id integer not null,"+
                "broj integer not null,"+
                "ime text not null,"+
                "lat real not null,"+
                "lng real not null,"+
                "udaljeno integer not null )");
        _ALL_TABLE_CREATESQL.put("tb_upozorenje", "create table tb_upozorenje (_id integer primary key autoincrement,"+
                "id integer not null,"+
                "lat real not null,"+
                "lng real not null,"+
                "aktivan int not null,"+
                "tip int not null,"+
                "vreme text,"+
                "opis text,"+
                "vozilo_prijavilo int not null,"+
                "verzija int not null)");
        _ALL_TABLE_CREATESQL.put("tb_msgpool", "create table tb_msgpool (_id integer primary key autoincrement,"+
                "tip integer not null,"+
                "data text not null,"+
                "vreme text not null )");
        // Every column here also exists in tb_voznje with the same type and default, so a row of
        // tb_voznje can be copied by taking a subset of its columns.
        _ALL_TABLE_CREATESQL.put("tb_moje_voznje", "create table tb_moje_voznje (_id integer primary key autoincrement,"+
                "id integer not null,"+
                "tip_poziva integer not null,"+
                "vreme_poziva text not null,"+
                "status_voznje integer not null,"+
                "adresa_start text not null,"+
                "start_ulica_id integer not null,"+
                "start_ulica_broj text,"+
                "lat_start real not null,"+
                "lng_start real not null,"+
                "id_vozila integer,"+
                "id_vozaca integer,"+
                "kriterijum integer,"+
                "ljubimci integer not null default 0,"+
                "dostava integer not null default 0,"+
                "karavan integer not null default 0,"+
                "potvrda integer not null default 0,"+
                "licitirano_vreme integer,"+
                "verzija integer not null default 0)");
        _ALL_TABLE_CREATESQL.put("tb_reklame", "create table tb_reklame (_id integer primary key autoincrement,"+
                "id integer not null,"+
                "tip int not null,"+
                "vreme text,"+
                "lat real,"+
                "lng real,"+
                "url text not null,"+
                "vreme_prikazivanja text,"+
                "opis text )");
        // The type "integer key" adds no unique constraint, so many rows may share one id_rejona.
        _ALL_TABLE_CREATESQL.put("tb_rejoni", "create table tb_rejoni (_id integer primary key autoincrement,"+
                "id_rejona integer key,"+
                "rbr integer not null,"+
                "lat real not null,"+
                "lng real not null )");
        // The table has no key or unique constraint, so the same vozac_id and vozilo_id pair can
        // be stored more than once.
        _ALL_TABLE_CREATESQL.put("tb_vozilo_vozac", "create table tb_vozilo_vozac (vozac_id integer not null,"+
                "vozilo_id integer not null)");
    }

    public DBHelper(Context context) {
        super(context, _DB_NAME, _DB_VERSION, _ALL_TABLE_CREATESQL);
    }

    /**
     * Pokreni db Handler
     */
    public static boolean initSQLiteDB(Context context) {
        boolean bRet = false;
        //otvori SQLite datoteku
        DBHelper dbHelper = new DBHelper(context);
        try {
            // Opening for writing is the check. A null database gives false, and an SQLException
            // is logged and also gives false.
            bRet =  dbHelper.getWritableDatabase() != null;
        } catch (SQLException e) {
            GLog.e(TAG, e.getMessage());
            bRet = false;
        }
        return bRet;
    }



}
