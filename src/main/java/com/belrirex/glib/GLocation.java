/*
 * Wraps the latest Android Location fix plus a GPS-enabled flag, and returns default values when
 * there is no fix yet. Each setLocation call records the distance from the previous fix and, when
 * moving slowly, carries the previous bearing forward; getDebugInfo formats all of it into one
 * status line.
 */
package com.belrirex.glib;

import android.location.Location;

import com.nordanix.utaxi.GLO;

import java.util.Locale;

public class GLocation
{
	public static final String TAG = "GLocation";
	private Location _location;
	private long _distanceToPrevPoint = 0;
	private boolean _gpsEnabled;
	
	public GLocation()
	{
		_location = null;
		_gpsEnabled = false;
	}
	
	public String getLocationStr()
	{
		if( _location == null )
			return "";
		
		String lat = Location.convert( _location.getLatitude(), Location.FORMAT_DEGREES );
		String lon = Location.convert( _location.getLongitude(), Location.FORMAT_DEGREES );
			
		return lat + " , " + lon;
	}
	
	/**
	 * The first fix leaves _distanceToPrevPoint at 0; later fixes store GLO.getDistance of the old
	 * and new coordinates. The bearing override writes into the caller's Location object.
	 */
	public void setLocation( Location location )
	{
		if( _location != null )
		{
			_distanceToPrevPoint = GLO.getDistance( _location.getLatitude(), _location.getLongitude(), 
					location.getLatitude(), location.getLongitude() );
			if( location.hasSpeed() )
			{
				// speed is in m/s; at or below 2 m/s (7.2 km/h) keep the previous bearing
				if( location.getSpeed() <= 2.0f )
					location.setBearing( _location.getBearing() );
			}
		}
		_location = location;
	}
	
	public boolean hasLocation()
	{
		return  _location != null;
	}
	
	public double getLatitude()
	{
		if( _location != null )
			return _location.getLatitude();
		else
			return 0.0;
	}
	
	public double getLongitude()
	{
		if( _location != null)
			return _location.getLongitude();
		else
			return 0.0;
	}
	
	/**
	 * Location speed is in m/s, so 3.6 converts it to km/h: 10 m/s gives 36 km/h. A fix without
	 * speed reports 0.
	 */
	public float getSpeed()
	{
		if( _location != null && _location.hasSpeed() )
			return _location.getSpeed() * 3.6f;
		else
			return 0;
	}
	
	public boolean getGPSStatus()
	{
		return _gpsEnabled;
	}
	
	public void setGPSStatus( boolean enabled )
	{
		_gpsEnabled = enabled;
	}
	
	public String getDebugInfo()
	{
		String data = "";
		
		if( _gpsEnabled )
		{
			data = "GPS ukljucen, " + getLocationStr();
			data += ", Speed " + String.format( Locale.US, "%.1f km/h", getSpeed() );
			// Only the speed uses Locale.US; these three follow the default locale, so their
			// decimal separator can differ.
			data += ", Accuracy " + String.format( "%.1f m", getAccuracy() );
			data += ", Bearing " + String.format( "%.1f \u00b0", getBearing() );
			data += ", distanceToPrev " + String.format( "%d m", getDistanceToPrevPoint() );
		}
		else
			data = "GPS iskljucen" ;
		return data;
	}
	
	public float getAccuracy()
	{
		if( _location != null)
			return _location.getAccuracy();
		else
			return 0;
	}
	
	public long getDistanceToPrevPoint()
	{
		return _distanceToPrevPoint;
	}
	
	/**
	 * -1 marks that there is no fix, which sets it apart from a real bearing of 0.
	 */
	public float getBearing()
	{
		if( _location != null)
			return _location.getBearing();
		else
			return -1.0f;
	}
}
