/*
 * Holds one numbered location with a name, a point, a flag built from an int and up to two
 * polygons, and tracks a status for it that notifies one listener when it changes. Each polygon
 * array that is present gets its own PolygonTest, and locationIsWithinBounds picks which one to
 * test. For number 13 that choice depends on the current hour, and so does the ID returned by
 * getRejonID. Status and rbr start at -1 and are set from outside. The copy constructor carries
 * over only the location data.
 */
package com.nordanix.utaxi.utils;

import com.belrirex.glib.GLog;

import java.util.Calendar;

public class Stajaliste {

    public static final String TAG = "Stajaliste";
    // statusi
    public static final int ST_UNDEFINED = -1, ST_UZONI = 10, ST_PRIJAVA = 20, ST_ODJAVA = 40, ST_ODJAVA_TIMEOUT=50;
    /**
     * ST_POVRATAK has no text in getStatusOpis, while ST_NA_STAJALISTU shares the text of
     * ST_UZONI.
     */
    public static final int ST_POVRATAK = 33;
    public static final int ST_NA_STAJALISTU = 30;

    /**
     * Number 13 is the only number with hour-dependent behaviour, and 130 is the ID getRejonID
     * returns for it from hour 20 through hour 6.
     */
    public static final int STAJALISTE_INSTITUT_BROJ = 13, STAJALISTE_INSTITUT_REZ_REJON_ID = 130;
    public static final String KEY_BROJ = "broj", KEY_IME = "ime", KEY_STATUS = "sta_status", KEY_RBR = "rbr";


    private final int _broj;
    private final String _ime;
    private final double _lat, _lng;
    private final PolygonTest _polygonTest;
    private final LatLng[] _polygonPoints;
    private final PolygonTest _polygonTestRez;
    private final LatLng[] _polygonPointsRez;
    /**
     * True only when the constructor received exactly 1; 0, 2 or any other value gives false.
     */
    private final boolean _udaljeno;
    private int _rbr = -1;
    private int _status = -1; // nedefinisano,  nije u zoni
    /**
     * Only one listener is kept, so setting a new one replaces the previous one, and null turns
     * notification off.
     */
    private StajalisteListener _lsOnChange = null;


    /**
     *
     * @return ID rejona stajalista (nocu rezervacioni rejon za stajaliste INSTITUTA)
     */
    public static int  getRejonID(final int broj) {
        // Reads the local hour of day. For number 13 it returns 130 when the hour is 20 to 23 or 0
        // to 6, and 13 when the hour is 7 to 19. Every other number is returned unchanged, so at
        // hour 6 getRejonID(13) gives 130 and at hour 7 it gives 13.
        if (broj == STAJALISTE_INSTITUT_BROJ)
            if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 20
                    || Calendar.getInstance().get(Calendar.HOUR_OF_DAY) <= 6)
                return STAJALISTE_INSTITUT_REZ_REJON_ID;
            else
                return STAJALISTE_INSTITUT_BROJ;
        else
            return broj;
    }

    public Stajaliste(int broj, String ime, double lat, double lng,int udaljeno, LatLng[] polygonPoints, LatLng[] polygonPointsRez ) {
        this._broj = broj;
        this._ime = ime;
        this._lat = lat;
        this._lng = lng;
        this._udaljeno = udaljeno == 1;

        this._polygonPoints = polygonPoints;
        // A null array leaves the matching test null, which locationIsWithinBounds treats as being
        // outside.
        if (_polygonPoints != null)
            this._polygonTest = new PolygonTest(_polygonPoints);
        else this._polygonTest = null;

        this._polygonPointsRez = polygonPointsRez;
        if ( this._polygonPointsRez != null)
            this._polygonTestRez = new PolygonTest(_polygonPointsRez);
        else this._polygonTestRez = null;
    }
    /**
     * The copy shares the polygon arrays with s, because the getters return the fields themselves,
     * but it builds its own PolygonTest objects. Its rbr and status start at -1 and it has no
     * listener.
     */
    public Stajaliste(Stajaliste s) {
        this._broj = s.getBroj();
        this._ime = s.getIme();
        this._lat = s.getLat();
        this._lng = s.getLng();
        this._udaljeno = s.getUdaljeno();

        this._polygonPoints = s.getPolygonPoints();
        if (_polygonPoints != null)
            this._polygonTest = new PolygonTest(_polygonPoints);
        else this._polygonTest = null;

        this._polygonPointsRez = s.getPolygonPointsRez();
        if ( this._polygonPointsRez != null)
            this._polygonTestRez = new PolygonTest(_polygonPointsRez);
        else this._polygonTestRez = null;
    }


    public static interface StajalisteListener {
        public void onStatusChanged();
    }
    public void setOnChangeListener (StajalisteListener listener) {
        _lsOnChange = listener;
    }

    public void setRbr(final int rbr) {
        this._rbr = rbr;
    }

    public String getIme() {
        return _ime;
    }
    public int getBroj() {
        return _broj;
    }

    /**
     * @return redni broj
     */
    public int getRbr() {
        return _rbr;
    }

    /**
     * Da li je data lokacija u zoni
     * @param lat geografska sirina
     * @param lng geografska duzina
     * @return true ako je lokacija u zoni stajalista
     */
    public boolean locationIsWithinBounds(final double lat, final double lng) {
        GLog.i(TAG, "Check is location in zone of Stajaliste " + _ime +
                " " + lat + "," + lng);
        // The main polygon must exist even when the second polygon is the one tested; without it,
        // every location is reported as outside.
        if (_polygonTest != null) {
            // For number 13 from hour 7 through 19 only the second polygon counts, and if that
            // polygon is absent the answer is false. At other hours the main polygon is tested, as
            // for any other number.
            if (_broj == STAJALISTE_INSTITUT_BROJ) {
                // posebne vremenske zone za sva stajalista INSTITUTA
                if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 20
                        && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) > 6) {
                    if (_polygonPointsRez != null)
                        return (_polygonTestRez.PointIsWithinBounds(lat, lng) == 1);
                    else return false;
                }
                else // ostalo vreme dana zonu radi isto kao sva ostala stajalista
                    return (_polygonTest.PointIsWithinBounds(lat, lng) == 1);
            } else
                return (_polygonTest.PointIsWithinBounds(lat, lng) == 1);
        }
        else
            return false;
    }

    /**
     * setter funkcija statusa stajalista
     * @param s novi status u stajalistu
     */
    public void setStatus(final int s) {
        GLog.i(TAG, "Stajaliste setStatus " + _status + "," + s);
        // Setting the same value again does nothing, so the listener hears only real changes. It
        // gets no argument and must call getStatus to read the new value.
        if (s != _status) {
            this._status = s;
            if (_lsOnChange != null)
                _lsOnChange.onStatusChanged();
        }
    }

    public int getStatus() {
        return _status;
    }

    public String getStatusOpis() {
        String status = ""; // nedefinisano
        // ST_POVRATAK and any code not listed give the same empty string as ST_UNDEFINED.
        switch (_status) {
            case ST_UNDEFINED:
                break; // status nedefinisan i to je dopusteno
            case ST_UZONI:
            case ST_NA_STAJALISTU:
                status = "u zoni";
                break;
            case ST_PRIJAVA:
                status = "prijava u zonu";
                break;
            case ST_ODJAVA :
                status = "odjava iz zone";
                break;
            case ST_ODJAVA_TIMEOUT :
                status = "odjava iz zone(timeout)";
                break;
        }
        return status;
    }

    public String  getDebugInfo() {
        String info;
        // Any non-negative status gets the full block, even one getStatusOpis leaves blank, such
        // as 33; only negative values report being outside a zone.
        if (_status > -1) {
            info = "Status " + getStatusOpis();
            info += ", ime stajalista (" + _broj + ")" + _ime;
            info += ", rbr " + _rbr;
            info += "\n   GPS koordinate stajalista: " + _lat + "," + _lng;
        } else
            info = "Nije u zoni stajalista";
        return info;
    }

    public boolean isUdaljeno() {
        return _udaljeno;
    }

    /**
     * Getteri za dodatne promenljive Stajalista
     **/
    public double getLat() {
        return _lat;
    }
    public double getLng() {
        return _lng;
    }
    public boolean getUdaljeno() {
        return _udaljeno;
    }
    /**
     * Returns the stored array itself, so changes the caller makes to it reach this object.
     */
    public LatLng[] getPolygonPoints() {
        return _polygonPoints;
    }

    public LatLng[] getPolygonPointsRez() {
        return _polygonPointsRez;
    }

}
