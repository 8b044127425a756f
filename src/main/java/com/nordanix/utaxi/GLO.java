package com.nordanix.utaxi;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordanix.utaxi.flavors.Config;
import com.nordanix.utaxi.flavors.FlavorFactory;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Global Variables for utaxi aplikacija
 */
public class GLO
{
    /** Internal Version of Application */
    public static final int APPLICATION_VERSION = 2;
    
    public static final String KEY_APP_VERSION = "app_ver";  //Verzija trenutno instalirane aplikacije
    // Konstante za preference
    public final static String SHARED_PREF_NAME = "uxtaxi_pref";
    
    public final static String PREF_SIF = "sif";
    public final static String PREF_VOZAC = "vozac";
    public final static String PREF_VOZILO = "vozilo";
    public final static String PREF_AKTIVAN = "aktivan"; 
    public final static String PREF_PREOSTALO_VREME_ZA_POVRATAK = "vreme_pov";
    public static final String PREF_LAST_LOGIN_TIME = "login_time";
    
    public final static String PREF_SYNC_VERZIJA = "sync_verzija";

    public static final String PREF_POSLEDNJA_ULICA_NAZIV = "poslednja_ulica_naziv";
    public static final String PREF_POSLEDNJA_ULICA_LAT   = "poslednja_ulica_lat";
    public static final String PREF_POSLEDNJA_ULICA_LNG   = "poslednja_ulica_lng";

    
// ------------------------- Meteorit ---------------------------
    
    public static final double LAT_CITY_CENTER = 45.254317;
    /**
     * Metres per degree of latitude at the fixed city-centre latitude, from a series in cos(2φ)
     * and cos(4φ).
     */
    public static final double METERS_PER_DEG_LAT =
            111132.95400000 - 559.82200000 * Math.cos(Math.toRadians(2.0 * LAT_CITY_CENTER)) +
                                1.17500000 * Math.cos(Math.toRadians(4.0 * LAT_CITY_CENTER));
    /**
     * Metres per degree of longitude, scaled by cos of the centre latitude.
     */
    public static final double METERS_PER_DEG_LNG =
            111132.95000282773 * Math.cos(Math.toRadians(LAT_CITY_CENTER));


    /**
     * Flat-plane distance using the constants above, so it only fits points near that latitude.
     * The boundary is strict: exactly distanceMeter returns false.
     */
    public static boolean locationInArea(double lat1, double lng1, double lat2, double lng2, double distanceMeter)
    {
        double x = Math.abs(lat1 - lat2);
        double y = Math.abs(lng1 - lng2);
        return Math.sqrt(Math.pow(x * GLO.METERS_PER_DEG_LAT, 2) + Math.pow(y * GLO.METERS_PER_DEG_LNG, 2)) < distanceMeter;
    }

    /**
     * Same flat-plane distance, rounded to whole metres; for example, dx 30 and dy 40 give 50.
     */
    public static long getDistance(double lat1, double lng1, double lat2, double lng2)
    {
        double x = Math.abs(lat1 - lat2);
        double y = Math.abs(lng1 - lng2);
        return Math.round(Math.sqrt(Math.pow(x * GLO.METERS_PER_DEG_LAT, 2) + Math.pow(y * GLO.METERS_PER_DEG_LNG, 2)));
    }

// -------------------- Konstante za formatiranje ================

    public static final SimpleDateFormat ts_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * SimpleDateFormat is not thread-safe; these shared instances must not be used from several
     * threads at once.
     */
    public static final SimpleDateFormat reportTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
    public static final SimpleDateFormat jsoDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    // ------- datum format i vreme format
    public static final String DATE_FORMAT_STR = "yyyy-MM-dd";
    public static final String TIME_FORMAT_STR = "HH:mm:ss.SSS";

    //Osnovne Putanje na SD karticama
    public static final String PATH_ROUTES = "/uctaxi/routes";
    public static final String PATH_SOUNDS = "/uctaxi/sounds";
    public static final String PATH_REKLAME = "/uctaxi/reklame";
    
// --------------------------- Globalne Konstante ----------------------------------
    
    // Kod voznje koja je odbijena od strane vozaca
    public final static int RESULT_ODBIO = -1;
    public final static int RESULT_ODBIO_TIMEOUT = -2;
    public final static int RESULT_ODBIO_ZIVA_VOZNJA = -3;
    
    public final static String USB_PATH = "/mnt/usb_storage";
    
    public static final long GPS_TIME_OFFSET = 5000; // 5 sekundi offset za razliku u vremenima ako je taxi sat malo pod/nad tempiran u odnosu na sat satelita
    public static final float GPS_DISTANCE_OFFSET = 0;//metara za koje se accuracy (tacnost) umanjuje od ukupne distance do odredista
    public static final int VREME_ZA_POVRATAK_NA_STAJALISTE = 300; // 5minuta = 300 sekundi
    public static final int VREME_PRE_PRVE_REKLAME = 20; // 20sec
    public static final double MAX_DOZVLJENA_BRZINA = 70.0; // u km vrh
    public static final int MAX_BR_UZASTOPNIH_PREKORACENJA_BRZINE = 3;
    public static final float MIN_SPEED_FOR_BERING_CHANGE = 2; // m/s
    public static final float  GPS_GOOD_ACCURANCY = 40; //metara
    public static final int PAUZA_TIMEOUT = 600000;  // 10 minuta  u ms
    public static final float DISTANCE_ZA_STIGO_NA_ADRESU = 50; //metara
    public static final long VREME_CEKANJA_PRE_PRIJAVE_LERA = 300000; // 5 minuta //  u ms
    public static final boolean PROVERA_TARIFA_ON = false;
    public static final int BR_POZICIJA_SA_POGRESNOM_TARIFOM_UPOZORENJE = 5;
    public static final int BR_POZICIJA_SA_POGRESNOM_TARIFOM_KAZNA = 15;
    public static final int REKLAMA_DELAY = 15;// u sekundama
    
    /**
     * Offline mode starts after 60000 ms without a ping and ends after 9000 ms of pings, so the
     * entry and exit thresholds differ.
     */
    public static final int INTERVAL_WITHOUT_PING_TOSTART_OFFLINE_MOD = 60000; // koliko dugo clijent ne dobija ping sa servera da bi presao u offline mod
    public static final int INTERVAL_WITH_PING_TOSTOP_OFFLINE_MOD = 9000;  // koliko dugo treba da se ping dobija da bi bio aktivan server konekcija i da bi se otisao iz offline moda

    public static final double BEST_MAP_ZOOM = 17.0;
    public static final double DEFAULT_MAP_ZOOM = 12;

    public static final String UDRUZENJE="1";
    
    // Broj pozicija izvan stajaliste zone sa kojim moze da izade iz zone stajalista. ------> SPECIFIC
    public static final int MAX_BR_POZICIJA_IZVAN_ZONE_STAJALISTA = 8;
    public static final int MIN_DISTANCE_FOR_SWIPE           = 150;  // minimalna distanca za svipe
    
    public static final int TAXIMETAR_RESPONSE_TIMEOUT = 300000; // 5 minuta
    public static final int TAXIMETAR_RESPONSE_TIMEOUT_WARNING = 20000; //20 sec u milisec
   
    public static final boolean KEEP_SCREEN_ON = true; // Dali se ekran gasi
// true - nece se ekran gasiti
    public static final boolean  CITAJ_ULICE = true;  // Dali ce se prilikom cekanja uzimati najbliza ulica na osnovu gps koordinata ili ne

    // --------------
    public enum WORKTYPE {
        WT_ZONE,        // Nove verzije komunikacije. rad sa zonama
        WT_STAJALISTA   // Stare verzije komunikacije, rad sa stajalistima
    }
    // Odredjuje nacin rada sa serverom.
    public static final WORKTYPE NACIN_RADA = WORKTYPE.WT_ZONE;

    // Parametri importantni za APP_THEME
    public static final int APP_THEME_LIGHT = R.style.uctAppStyle;
    public static final int APP_THEME_DARK = R.style.uctAppStyleDark;
    // Trenutno se koristi LIGHT tema
    public static int CURR_APP_THEME = APP_THEME_LIGHT;
    
    /**
     * Set once when GLO is first loaded.
     */
    public static Config cnf = FlavorFactory.getConfiguration();

    public static String getServerURL(Context context)
    {
        // dohvati iz shared preferences
        SharedPreferences prefs = context.getSharedPreferences(GLO.SHARED_PREF_NAME, Context.MODE_MULTI_PROCESS);
        // Returns an empty string when no URL has been saved.
        return prefs.getString("pref_url", "");
    }
    
    public static int getSyncVerzija(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(GLO.SHARED_PREF_NAME, Context.MODE_MULTI_PROCESS);
        // Defaults to 1 when no sync version has been stored.
        return prefs.getInt(GLO.PREF_SYNC_VERZIJA, 1);
    }

    public static int getTaximeterType(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(GLO.SHARED_PREF_NAME, Context.MODE_MULTI_PROCESS);
        // The type is saved as a string by the ListPreference. A value that does not parse falls
        // back to 0.
        String value = prefs.getString("pref_taximeter_types", "0");
        int taximeterType = 0;
        try
        {
            taximeterType = Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }
        return taximeterType;
    }

    public static String getBtDeviceAdress(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(GLO.SHARED_PREF_NAME, Context.MODE_MULTI_PROCESS);
        return prefs.getString("pref_taximeter_bt_mac", "");
    }

    public static void setActivityTheme(Context context)
    {
        context.setTheme(CURR_APP_THEME);
    }

    /**
     * Returns the first non-loopback address of the requested family, or "" if none is found or
     * the lookup throws.
     */
    public static String getIPAddress(boolean useIPv4)
    {
        try
        {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces)
            {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs)
                {
                    if (!addr.isLoopbackAddress())
                    {
                        String sAddr = addr.getHostAddress();
                        // A colon means IPv6; dotted IPv4 text never contains one.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;
                        if (useIPv4)
                        {
                            if (isIPv4)
                                return sAddr;
                        }
                        else
                        {
                            if (!isIPv4)
                            {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // For example, "fe80::1%wlan0" becomes "FE80::1".
                                return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
        } // eat exceptions
        return "";
    }
}
