package com.belrirex.glib;

import android.app.ProgressDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

public class GProgressDlg extends ProgressDialog
{
    private final ArrayList<String> _progMsgLines = new ArrayList<String>();
    private static final int MAX_PROG_LINES = 4;
    private boolean _simple_message = true;

    public GProgressDlg(Context ctx) {
        super(ctx);
        // Don't allow a call from "outside" to cancel my dialog!
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
    }

    /**
     * If called with true, the default Android message system will be used, otherwise a typical log
     * system will be used - showing several lines in order (maximum GProgressDlg::MAX_PROG_LINES).
     * <b>Note:</b> Per default, msg2progr has the value true
     * @param msg2progr true for the simple message system, false for the multi-line log display
     */
    public void useSimpleMessageSystem(boolean msg2progr)
    {
        this._simple_message = msg2progr;
    }

    @Override
    public void setMessage(CharSequence msg)
    {
        if (this._simple_message) super.setMessage(msg);
        else
        { // keep the last lines and show them all as one message
            // Drops the oldest line before adding, so at most MAX_PROG_LINES (4) lines are ever
            // shown; the fifth call removes the first.
            if (_progMsgLines.size()>= MAX_PROG_LINES) _progMsgLines.remove(0);
            _progMsgLines.add(String.valueOf(msg));
            Iterator<String> it = _progMsgLines.iterator();
            String txt="";
            while (it.hasNext()) txt += it.next() + "\n";
            super.setMessage(txt);
        } // else
    } // setMessage()
}
