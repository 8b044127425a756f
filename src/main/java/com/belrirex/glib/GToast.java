/*
 * Static helpers that show toasts and a one-button alert dialog. Error toasts are long and colour
 * the whole toast view red, while short toasts colour only the message TextView dark red. Both
 * kinds set white text at TXT_SIZE sp. All styling is skipped when the toast has no view of its
 * own.
 */
package com.belrirex.glib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

public class GToast
{
    private static final int BKG_COLOR = Color.parseColor("#800000"); // dark red
    private static final int TXT_COLOR = Color.parseColor("#FFFFFFFF");
    private static final int TXT_SIZE = 22;
    private static final int ERR_BKG_COLOR = Color.RED;
    private static final int ERR_TXT_COLOR = Color.WHITE;

    /**
     * Resolves the string resource and adds extraTxt on a new line only when it is neither null
     * nor empty, so a resource "Save failed" with extraTxt "disk full" becomes "Save failed\ndisk
     * full". It then hands over to the String overload.
     */
    public static void showErrToast(final Context ctx, final int rId, final String extraTxt)
    {
        String strDetail = ctx.getString(rId);
        if (extraTxt!=null && !extraTxt.isEmpty()) strDetail += "\n" + extraTxt;
        showErrToast(ctx, strDetail);
    }


    public static void showErrToast(final Context ctx, final String strDetail)
    {
        Toast toast = Toast.makeText(ctx, strDetail, Toast.LENGTH_LONG);
        // Colours the whole toast view, while the short toasts below colour only the message
        // TextView.
        // Text toasts of newer platforms have no view of their own: they are shown unstyled.
        if (toast.getView() != null) {
            toast.getView().setBackgroundColor(ERR_BKG_COLOR);
            // Relies on the default toast layout, where android.R.id.message is the TextView
            // holding the text.
            TextView txv = (TextView) toast.getView().findViewById(android.R.id.message);
            txv.setTextColor(ERR_TXT_COLOR);
            // COMPLEX_UNIT_SP makes the 22 scale with the user's font-size setting as well as
            // screen density.
            txv.setTextSize(TypedValue.COMPLEX_UNIT_SP, TXT_SIZE);
        }
        toast.show();
    }

    public static void showShortToast(final Context ctx, final String strDetail)
    {
        Toast toast = Toast.makeText(ctx, strDetail, Toast.LENGTH_SHORT);
        if (toast.getView() != null) {
            TextView txv = (TextView) toast.getView().findViewById(android.R.id.message);
            txv.setTextColor(TXT_COLOR);
            txv.setBackgroundColor(BKG_COLOR);
            txv.setTextSize(TypedValue.COMPLEX_UNIT_SP, TXT_SIZE);
        }
        toast.show();
    }

    public static void showShortToast(final Context ctx, final int resId)
    {
        Toast toast = Toast.makeText(ctx, resId, Toast.LENGTH_LONG);
        if (toast.getView() != null) {
            TextView txv = (TextView) toast.getView().findViewById(android.R.id.message);
            txv.setTextColor(TXT_COLOR);
            txv.setBackgroundColor(BKG_COLOR);
            txv.setTextSize(TypedValue.COMPLEX_UNIT_SP, TXT_SIZE);
        }
        toast.show();
    }

    /**
     * Builds and shows an alert with a single positive button whose click only cancels the dialog;
     * no other action is bound.
     */
    public static void showErrDlg(Context context, String message, String title , String buttonLabel)
    {
    //Function to Display the General error message
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        dialog.create().show();
    }
}
