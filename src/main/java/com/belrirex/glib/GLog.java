/*
 * Static wrappers over Android's Log that drop a call when the fixed LOG_LEVEL is below the
 * method's threshold, and log NULL_MSG in place of a null message. With LOG_LEVEL at 5, every
 * method logs.
 */
package com.belrirex.glib;

import android.util.Log;

public final class GLog
{
    /**
     * Thresholds are 5 for v, 4 for d and i, 3 for w and 2 for e; setting this to 3, for example,
     * would silence v, d and i.
     */
    private static final int LOG_LEVEL = 5;
    private static final String NULL_MSG = "Exception msg = null";

    /**
     * v, d and i all write at Android's info priority, so they differ only in their threshold.
     */
    public static void v(String tag, String msg)
    {
        if (msg!=null)
        {
            if (LOG_LEVEL>=5) Log.i(tag, msg);
        }
        else
        {
            if (LOG_LEVEL>=5) Log.i(tag, NULL_MSG);
        }
    }

    public static void d(String tag, String msg)
    {
        if (msg!=null)
        {
            if (LOG_LEVEL>=4) Log.i(tag, msg);
        }
        else
        {
            if (LOG_LEVEL>=4) Log.i(tag, NULL_MSG);
        }
    }

    public static void i(String tag, String msg)
    {
        if (msg!=null)
        {
            if (LOG_LEVEL>=4) Log.i(tag, msg);
        }
        else
        {
            if (LOG_LEVEL>=4) Log.i(tag, NULL_MSG);
        }
    }

    public static void w(String tag, String msg)
    {
        if (msg!=null)
        {
            if (LOG_LEVEL>=3) Log.w(tag, msg);
        }
        else
        {
            if (LOG_LEVEL>=3) Log.w(tag, NULL_MSG);
        }
    }

    public static void e(String tag, String msg)
    {
        if (msg!=null)
        {
            if (LOG_LEVEL>=2) Log.e(tag, msg);
        }
        else
        {
            if (LOG_LEVEL>=2) Log.e(tag, NULL_MSG);
        }
    }

}
