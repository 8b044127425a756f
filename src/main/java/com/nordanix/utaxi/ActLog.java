/*
 * Shows stored log lines from the TBLog table, lets the user page through them and exports the
 * whole table to a text file. onCreate opens a DBHelper, renders whatever getLogLines returns and
 * binds four buttons. Prev and Next replace the text with the result of getPreviousLines or
 * getNextLines. Export runs in an AsyncTask behind a progress dialog and reports the outcome with
 * a toast.
 */
package com.nordanix.utaxi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.belrirex.glib.GLog;
import com.nordanix.utaxi.db.DBHelper;
import com.nordanix.utaxi.db.TBLog;
import com.nordanix.utaxi.utils.TaxiToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ActLog extends Activity
{
    public static final String TAG = "";

    private DBHelper _dbhelper;
    private TBLog _dbLog;

    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);
        setContentView(R.layout.act_log);
        // Keeps the display from sleeping while the log screen is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        _dbhelper = new DBHelper(this);
        _dbLog = new TBLog(_dbhelper);

        // If the first load throws a JSONException, the text view keeps its layout content, and
        // the buttons below are still bound.
        try
        {
            ArrayList<JSONObject> log_lines = _dbLog.getLogLines();
            fillUI(log_lines);
        }
        catch (JSONException e) {e.printStackTrace();}

        ((Button)findViewById(R.id.btnLogPrev)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ActLog.this.reloadLogData(true);
            }
        });

        ((Button)findViewById(R.id.btnLogNext)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ActLog.this.reloadLogData(false);
            }
        });

        ((Button)findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ActLog.this.onBackClick();
            }
        });

        ((Button)findViewById(R.id.btnExportLog)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ActLog.this.onExportLogClick();
            }
        });
    } // onCreate()

    protected void onExportLogClick()
    {
        String sTimeStamp = GLO.ts_format.format(Calendar.getInstance().getTime());
        // Every non-word character of the timestamp becomes '_', so separators such as ':', ' ',
        // '.' and '/' cannot split or corrupt the file name. The directory is fixed; if it is not
        // writable, doInBackground catches the error and the USB save error toast is shown.
        String filename = "/mnt/usb_storage/log" + sTimeStamp.replaceAll("[\\W]", "_") + ".log";
        AsyncLogExport al = new AsyncLogExport(ActLog.this, filename, getString(R.string.app_name) + " LOG FILE");
        al.execute();
    }

    protected void onBackClick()
    {
        finish();
    }

    /**
     * true comes from the Prev button and loads getPreviousLines; false comes from Next and loads
     * getNextLines.
     */
    protected void reloadLogData(boolean directionUP)
    {
        try
        {
            ArrayList<JSONObject> log_lines = directionUP ? _dbLog.getPreviousLines() : _dbLog.getNextLines();
            fillUI(log_lines);
        }
        catch (JSONException e) {e.printStackTrace();}

    } // reloadLogData()

    /**
     * An empty list leaves the current text untouched, so paging past either end keeps the last
     * shown lines visible. An entry lacking "ts" or "log_line" is skipped silently; the others
     * render as "ts - log_line".
     */
    private void fillUI(ArrayList<JSONObject> log_lines)
    {
        if (log_lines.size()>0)
        {
            TextView txv = (TextView)findViewById(R.id.txvLog);
            txv.setText("");
            for (JSONObject json_log : log_lines)
            {
                try
                {
                    txv.append(json_log.getString("ts") + " - " + json_log.getString("log_line") + "\n");
                }
                catch (JSONException e)
                {} // swallow
            }
        } // if there is something to show
    } // fillUI()

    /**
     * onPreExecute shows the progress dialog on the UI thread, doInBackground writes the file off
     * it, and onPostExecute dismisses the dialog and toasts the result. An AsyncTask instance can
     * execute only once, so each export click builds a new one.
     */
    protected class AsyncLogExport extends AsyncTask<Void, Void, Boolean>
    {
        private final String _fname;
        private final Context _ctx;
        private ProgressDialog _progDlg = null;
        private final String _title;

        /**
         * Creates an AsyncLogExport that writes all log lines to a file.
         * @param ctx Context used for dialogs, strings and database access
         * @param fn Target file name
         * @param title First line written to the file
         */
        public AsyncLogExport(Context ctx, String fn, String title)
        {
            _fname = fn;
            _title = title;
            _ctx = ctx;
        }

        /**
         * Runs on the UI thread before doInBackground(Params...).
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            _progDlg = ProgressDialog.show(_ctx, _ctx.getString(R.string.prgTitleExp),
                                                        _ctx.getString(R.string.prgMsgExpFile));
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Stays false unless every step up to closing the streams succeeds.
            Boolean ret=false;
            File f = new File(_fname);
            OutputStreamWriter myOutWriter = null;
            try
            {
                f.createNewFile();
                FileOutputStream fOut = new FileOutputStream(f);
                myOutWriter = new OutputStreamWriter(fOut);

                myOutWriter.append(_title + "\n");
                // A separate TBLog and DBHelper are created here. The call requests the _id, ts
                // and log_line columns for every row.
                TBLog dbLog = new TBLog(new DBHelper(_ctx));
                ArrayList<JSONObject> lines = dbLog.getAll(new String[] {"_id","ts","log_line"}, "_id");

                for (JSONObject jlLine : lines)
                {
                    // The file joins ts and log_line with a single space, unlike the " - " used on
                    // screen.
                    myOutWriter.append(jlLine.getString("ts") + " " +  jlLine.getString("log_line") + "\n");
                }
                myOutWriter.close();
                fOut.close();
                ret=true;
            }
            catch (Exception e)
            {
                // Any failure ends the export, including a row missing a key; lines already
                // written stay in the file.
                GLog.e(TAG, "Error writing to file: " + f.getName());
            }
            finally
            {
                // Closing the writer closes fOut too; after a failed write both would stay open.
                try { if (myOutWriter != null) myOutWriter.close(); } catch (Exception e) { }
            }
            return ret;
        } // doInBackground

        @Override
        protected void onPostExecute(Boolean resultOK)
        {
            if (_progDlg!=null) _progDlg.dismiss();
            // Both outcomes use the error-styled toast; success appends the target path to the
            // message.
            if (resultOK) TaxiToast.showErrToast(_ctx, _ctx.getString(R.string.msg_exportOK) + " " + _fname);
            else TaxiToast.showErrToast(_ctx, _ctx.getString(R.string.err_ioSaveFileToUsb));
        } // onPostExecute()

    } // class AsyncLogExport

}
