/*
 * Stores log lines in the SQLite table tb_log, each with a millisecond timestamp, and reads them
 * back newest first in pages of at most 100 rows. The field _position keeps the page start between
 * calls. EOF_POSITION (-1) means the newest page, and getPreviousLines and getNextLines move the
 * position by one page before reading. InsertRunnable adds rows and ExportRunnable writes the
 * whole table to a text file, and both run directly on the calling thread.
 */
package com.nordanix.utaxi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.belrirex.glib.GDBAdapter;
import com.belrirex.glib.GLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * Tabela koja sadrzi log poruke
 */
public class TBLog extends GDBAdapter {
    public static final String TAG = "DBLog";
    public static final String TB_NAME = "tb_log";
    public static final String COL_TS = "ts";
    public static final String COL_DATA = "log_line";
    public static final String CREATE_SQL = "create table "+TB_NAME+" (_id integer primary key autoincrement,"+
                                                                      COL_TS+" text not null,"+
                                                                      COL_DATA+" text not null )";
    
    /**
     * The US locale keeps the digits ASCII whatever the device language, so stored timestamps
     * compare as plain text.
     */
    protected final SimpleDateFormat ts_format =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private long _position = EOF_POSITION;
    private static final int NUM_LINES_PER_REQUEST= 100;
    public static final String DEF_FILE_NAME_PREFIX = "log";
    public static final String DEF_EXTENSION = ".log";
    public static long EOF_POSITION = -1;
        
    /**
     * Konstruktor model TBLog klase
     * @param dbHelper instanca dbHelper-a
     */
    public TBLog(DBHelper dbHelper) {
        super(TB_NAME, dbHelper);
    }
    
    /**
     * @return dobavi redove
     * @throws JSONException
     */
    public ArrayList<JSONObject> getLogLines() throws JSONException {
        ArrayList<JSONObject> lines = new ArrayList<JSONObject>();
        String where = null;
        String order = "_id DESC";
        String limit = ""+NUM_LINES_PER_REQUEST;
        open();    //otvori pristup bazi
        where = "_id BETWEEN "+ _position+ " AND "+ (_position + NUM_LINES_PER_REQUEST);

        // At EOF_POSITION there is no filter, so the query returns the newest rows of the whole
        // table.
        if (_position == EOF_POSITION){
            where = null;
        }
        //dobavi zadani broj redova
        Cursor c = _db.query(TB_NAME, new String[] {"_id", COL_TS, COL_DATA}, where, null, null, null, order, limit);
        while (c.moveToNext()){
            JSONObject line = new JSONObject();
            //napuni objekt svim kolonama i vrijednostima
            for (int i = 0; i < c.getColumnCount(); i++) {
                // Each value, _id included, is stored as a string, and getLong below parses it
                // back into a number.
                line.put(c.getColumnName(i), c.getString(i));
            }
            //dodaj row u skup rowova
            lines.add(line);
        }
        c.close();
        close();    //zatvori pristup bazi
        // The id just below the newest page becomes the position, so paging goes on from that page.
        if (_position == EOF_POSITION && !lines.isEmpty())
            _position = lines.get(lines.size() - 1).getLong("_id") - 1;
        return lines;
    }

    public ArrayList<JSONObject> getPreviousLines() throws JSONException {
        // Steps back one page, but not below 0: from 150 the position becomes 50, and from 30 it
        // becomes 0.
        _position -= NUM_LINES_PER_REQUEST;
        if (_position < 0){
            _position = 0;
        }
        return getLogLines();
    }
    public ArrayList<JSONObject> getNextLines() throws JSONException {
        _position += NUM_LINES_PER_REQUEST;
        ArrayList<JSONObject> result = getLogLines();
        // If the page past the current one is empty, the position returns to EOF_POSITION and the
        // newest page is read instead. The result is empty only when the table is.
        if (result.size() == 0){
            _position = EOF_POSITION;
            result = getLogLines();
        }
        return result;
    }

    public void setPosition(long pos){
        //update trenutnu poziciju
        _position = pos;

        // Any value below -1 is raised to EOF_POSITION, so every negative input means the newest
        // page.
        if (_position < EOF_POSITION){
            _position = EOF_POSITION;
        }
    }

    //upisi novi red u log tabelu
    public void addRowSync(String logEntry, Date ts){
        ContentValues initialValues = new ContentValues();
        initialValues.put(COL_TS, ts_format.format(ts) );
        initialValues.put(COL_DATA, logEntry);
        // The database must already be open; InsertRunnable opens it before calling this method
        // and closes it afterwards.
        _db.insert(TB_NAME, null, initialValues);
    }
    public void addRowAsync(String logEntry, Date ts){
        if (ts == null){
            ts = Calendar.getInstance().getTime();
        }
        // run() is called directly, so the row is written before this method returns.
        new InsertRunnable(logEntry, ts, this).run();
    }
    public void addRowAsync(String logEntry){
        addRowAsync(logEntry, Calendar.getInstance().getTime());
    }
    
    public void exportLogToFile(String filePath, String title){
        new ExportRunnable(filePath, title, this).run();
    }
    
    /**
     * Zapisi podatke u tabelu tb_log
     */
    public static void log(Context context, String line, Date vrijeme) {
        //zapisi u bazu podataka
        new TBLog(new DBHelper(context)).addRowAsync(line, vrijeme);
    }


    private static class InsertRunnable implements Runnable{
        private final String _msg;
        private final Date _ts;
        private final TBLog _tbLog;
    
        public InsertRunnable(String msg, Date ts, TBLog tbLog){
            _msg = msg;
            _ts = ts;
            _tbLog = tbLog;
        }
        @Override
        public void run() {
            _tbLog.openReadOnly();
            _tbLog.addRowSync(_msg, _ts);
            _tbLog.close();
        }
    }
    private static class ExportRunnable implements Runnable{
        private final String  _fname;
        private final String  _title;
        private final TBLog _tbLog;
    
        public ExportRunnable(String fname, String title, TBLog tbLog){
            _fname = fname;
            _title = title;
            _tbLog = tbLog;
        }
        @Override
        public void run() {
            File file = new File(_fname);
    
            try {
                // FileOutputStream opened without append truncates the file, so an earlier export
                // at the same path is overwritten.
                file.createNewFile();
                //using FileOutputStream to write or read byte data from the file
                FileOutputStream fstream = new FileOutputStream(file);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fstream);
    
                //header
                outputStreamWriter.append(_title+"\n");
                //data
                ArrayList<JSONObject> logLines = _tbLog.getAll(new String[] {"_id", COL_TS, COL_DATA}, "_id");
                for (JSONObject aRow : logLines){
                    // Each row becomes one line: the timestamp, a space, then the logged text.
                    outputStreamWriter.append(aRow.getString(COL_TS)+ " "+ aRow.getString(COL_DATA)+ "\n");
                }
                outputStreamWriter.close();
                fstream.close();
    
            } catch (Exception e) {
                // Any failure is only logged, and the file may be left partly written.
                GLog.e(TAG, "Error writing to file: " + file.getName());
            }
        }
    }
}
