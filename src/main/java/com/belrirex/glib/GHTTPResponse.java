/*
 * Carries the outcome of one HTTP exchange as an error code, an error message and the server's
 * response text, and moves that triple to and from a JSONObject or an Android Bundle under the
 * same three keys. A new instance starts at ERR_GENERAL, so hasError reports true until
 * setResponse, setError, setJSONStr or setBundle supplies a code. Every code other than ERR_OK
 * counts as an error.
 */
package com.belrirex.glib;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class GHTTPResponse 
{
	public static final int ERR_OK = 0;
	public static final int ERR_GENERAL = -1;
	public static final int ERR_SocketTimeoutException = 1;
	public static final int ERR_IllegalStateException = 2;
	public static final int ERR_IO_ReadResponseStreamException = 3;
	public static final int ERR_IO_ResponseStreamCloseException = 4;
	public static final int ERR_EmptyResponse = 5;
	public static final int ERR_NoResponse = 6; 
	public static final int ERR_bad_URLorPOSTParams = 7;
	public static final int ERR_ClientProtocolException = 8;
	public static final int ERR_POSTExecute_IOException = 9;
	public static final int ERR_JSONException = 10;
	public static final int ERR_ConnectionTimeoutException = 11;
	
	public static final String KEY_RESPONSE = "resp";
	public static final String KEY_ERR_CODE = "err_code";
	public static final String KEY_ERR_MSG = "err_msg";
	
	private String _srv_response;
	private int _err_code; 
	private String _err_msg;
	
	public int getErrCode()
	{
		return _err_code;
	}
	
	public boolean hasError()
	{
		return _err_code != ERR_OK;
	}
	
	public String getResponse()
	{
		return _srv_response;
	}
	
	public String getErrMessage()
	{
		return _err_msg;
	}

	/**
	 * Every public setter except setBundle goes through here, so all three fields are replaced
	 * together; a null message becomes an empty string, while a null response is stored as is.
	 */
	private void setResponse( int err_code, String err_msg, String srv_response )
	{
		_err_code = err_code;
		_srv_response = srv_response;
		
		if( err_msg != null )
			_err_msg = err_msg;
		else
			_err_msg = "";
	}
	
	public GHTTPResponse()
	{
		this.setResponse(ERR_GENERAL, "", "");
	}
	
	public void setError( int err_code, String err_msg  )
	{
		this.setResponse(err_code, err_msg, "");
	}
	
	public void setResponse( String srv_response )
	{
		this.setResponse(ERR_OK, "", srv_response);
	}
	
	/**
	 * Expects the shape getJSON produces: err_code must read as an int and both string keys must
	 * be present, or the JSONException is caught and the state becomes ERR_JSONException with the
	 * parser's message. A null argument gives the same code with an empty message.
	 */
	public void setJSONStr( String json )
	{
		try
		{
			if( json != null )
			{
				JSONObject jdata = new JSONObject( json );
				setResponse( jdata.getInt( KEY_ERR_CODE ), jdata.getString( KEY_ERR_MSG ), jdata.getString( KEY_RESPONSE ) );
			}
			else
			{
				setError( ERR_JSONException, "" );
			}
		}
		catch( JSONException e )
		{
				setError( ERR_JSONException, e.getMessage() );
				
		}
	}
	
	
	public JSONObject getJSON()
	{
		JSONObject jdata = new JSONObject();
		try {
			jdata.put( KEY_RESPONSE, getResponse() );
			jdata.put( KEY_ERR_CODE, getErrCode() );
			jdata.put( KEY_ERR_MSG, getErrMessage() );
		} catch (JSONException e) {}
		return jdata;
	}
	
	public Bundle getBundle()
	{
		Bundle b = new Bundle();
		
		b.putString( KEY_RESPONSE, getResponse() );
		b.putInt( KEY_ERR_CODE, getErrCode() );
		b.putString( KEY_ERR_MSG, getErrMessage() );
		
		return b;
	}
	
	/**
	 * Missing keys fall back to an empty string and ERR_GENERAL.
	 */
	public void setBundle( Bundle b )
	{
		_srv_response = b.getString( KEY_RESPONSE, "");
		_err_code = b.getInt( KEY_ERR_CODE, ERR_GENERAL );
		_err_msg = b.getString( KEY_ERR_MSG, "");
	}
	
}
