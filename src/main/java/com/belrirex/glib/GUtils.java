package com.belrirex.glib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

public class GUtils
{
    public static final String TAG = "GUtils";

    public static String Obj2StrDef(Object obj, String deflt)
    {
        // Returns deflt only for null; an object whose toString() yields "" still returns "".
        return (obj!=null) ? obj.toString() : deflt;
    }

    public static String Obj2Str(Object obj)
    {
        return Obj2StrDef(obj, "");
    }

    public static String md5(final String s)
    {
        String ret="";
        if (s!=null)
        {
	        try
            {
		        // Create MD5 Hash
		        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
		        // getBytes() uses the platform default charset, so non-ASCII input hashes
		        // according to that encoding.
		        digest.update(s.getBytes());
		        byte messageDigest[] = digest.digest();

                // Create Hex String
		        ret = new BigInteger(1, messageDigest).toString(16);
		        while (ret.length() < 32 ) //force to be 32 characters so leading zeroes are taken into account
                    ret = "0" + ret;
	        }
	        catch (Exception e)
            {
		        e.printStackTrace();
            }
        }
        // Returns "" for null input or if the digest fails, never null.
        return ret;
    } // md5()

    public static int Obj2int(Object obj, int deflt)
    {
        try
        {
            // A null obj throws NullPointerException here, which is caught, so deflt is returned
            // as for any unparsable value.
            deflt = Integer.parseInt(obj.toString());
        }
        catch (Exception e)
        {
            GLog.e(TAG, "Obj2int Conversion error");
        }
        return deflt;
    }


    public static boolean createDirIfNotExists(String path) {
        boolean ret = false;

        try
        {
            // path is relative to the external storage root, not an absolute path.
            File file = new File(Environment.getExternalStorageDirectory(), path);
            if (!file.exists())
            {
                if (!file.mkdirs())
                {
                    GLog.e("Folder create fail: ", path);
                }
                else ret = true;
            }
            else ret = true; // Dir already exists
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Checks to see if external storage is mounted with read/write access.
     * @return true if external storage is writable, or false if not
     */
    public static boolean isExternalStorageWritable() {
        final String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as writable; MEDIA_MOUNTED_READ_ONLY returns false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Packs whatever is in the view specified to a bitmap and returns it.
     * @param mainVw This View must already know its dimensions and already have its child views.
     * @return The bitmap holding the drawn view.
     */
    public static Bitmap loadBmpFromView(Context ctx, View mainVw)
    {
        // Load views contents into bitmap

        final int w = mainVw.getWidth();
        final int h = mainVw.getHeight();
        // A view that has not been measured yet has width or height 0, and createBitmap throws for
        // zero dimensions.
        Bitmap bmp = Bitmap.createBitmap(w , h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // Lays the view out at the origin so it is drawn at 0,0 in the bitmap regardless of its
        // position on screen.
        mainVw.layout(0, 0, w, h);
        mainVw.draw(canvas);
        return bmp;
    }

    /**
     * Dumps the content of the specified InputStream to a String.
     * @param is In most cases AssetManager::open(filename)
     * @return The resulting string.
     */
    public static String getTextFromInputStream(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i;
        try
        {
            i = is.read();
            while (i != -1)
            {
                baos.write(i);
                i = is.read();
            }
            // The stream is closed only on success; after an IOException it stays open.
            is.close();
        }
        catch (IOException e)
        {
            GLog.e(TAG, e.getMessage());
        }
        // Whatever was read before an IOException is still returned; decoding uses the platform
        // default charset.
        return baos.toString();
    }


    /**
     * Calculates the distance in meters between two points in the world.
     * @param lat1		Latitude 1 in decimal degrees (Locations latitude value).
     * @param lon1		Longitude 1 in decimal degrees (Locations longitude value).
     * @param lat2		Latitude 2 in decimal degrees (Locations latitude value).
     * @param lon2		Longitude 2 in decimal degrees (Locations longitude value).
     * @return			The distance in <b>meters.</b>
     */
    public static double getDistanceInMeters (double lat1, double lon1, double lat2, double lon2)
    {
        // mfactor_latitude: translates a delta in degree-latitude to a length in meters
        // mfactor_longitude: translates a delta in degree-longitude to a length in meters
        double avg_lat = Math.toRadians((lat1+lat2) / 2);
        double mfactor_latitude = 111132.954
                - 559.822 * Math.cos( avg_lat*2 )
                + 1.175 * Math.cos( 4*avg_lat);
        // Calculation of the length of a longitudinal degree in [m].
        double mfactor_longitude = Math.cos(avg_lat) * 111132.95000282773;

        double d_latitude_in_m = Math.abs(lat1-lat2) * mfactor_latitude;
        double d_longitude_in_m = Math.abs(lon1-lon2) * mfactor_longitude;
        // use phytagoras to calculate the real distance [m]
        return Math.sqrt(Math.pow(d_latitude_in_m, 2) + Math.pow(d_longitude_in_m, 2));
    } // getDistanceInmeters()

    /*
        Enables or disables all childs of the provided GroupView. The resulting "enable state" of
        these views is implementation dependent, see Android manual - Views. Enabled views can
        respond to input events. Disabled views cannot.
     */
    public static void enableAllChilds(ViewGroup v, boolean enable)
    {
        // Only leaf views and Spinners are changed; ViewGroups themselves keep their enabled
        // state.
        for (int i = 0; i < v.getChildCount(); i++)
        {
            View child = v.getChildAt(i);
            // Spinner is a ViewGroup, so it is checked first to set it as one view instead of
            // recursing into its item views.
            if (child instanceof Spinner)
            {
                child.setEnabled(enable);
            }
            else if (child instanceof ViewGroup)
                enableAllChilds((ViewGroup) child, enable);
            else child.setEnabled(enable);
        }
    }

    /**
     * Put all childs (excl. the ViewGroup itself) into the provided List.<br>
     * <b>Note:</b> Nothing is collected if the List is null
     * @param v The ViewGroup to walk through recursively
     * @param childs Receives the found child views
     */
    public static void getAllChilds(ViewGroup v, List<View> childs)
    {
        if (childs != null)
        {
            for (int i = 0; i < v.getChildCount(); i++)
            {
                View child = v.getChildAt(i);
                // Same Spinner rule as in enableAllChilds: a Spinner is collected as one view, and
                // no other ViewGroup is ever added.
                if (child instanceof Spinner)
                {
                    childs.add(child);
                }
                else if (child instanceof ViewGroup)
                    getAllChilds((ViewGroup) child, childs);
                else childs.add(child);
            }
        } // if
    }
}
