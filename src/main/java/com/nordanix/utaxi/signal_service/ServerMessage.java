/*
 * Wraps one server reply, or one local failure, as an error code, an error text, an optional
 * exception and a raw response string, and converts that state to and from a flat JSON object. A
 * new instance starts as ERR_GENERAL with empty strings. parseResponse sorts a raw reply into a
 * state, and setError and setResponse set a state directly. getJSON and toString write the state
 * as text, and setJSONStr reads it back, using the keys resp, err_code and err_msg.
 */
package com.nordanix.utaxi.signal_service;

import com.belrirex.glib.GLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerMessage {
    public static final String TAG = "ServerMessage";

    public static final int TP_PORUKA=1;
    public static final int TP_RBRSTAJALISTE=2;
    public static final int TP_MOJAVOZNJA=3;
    public static final int TP_MOJAVOZNJA_POTVRDA=4;
    public static final int TP_KAZNA=5;

    public static final String KEY_ERR_CODE="err_code";
    public static final String KEY_ERR_MSG="err_msg";

    public static final String KEY_DATA="data";
    public static final String KEY_TIP_PORUKE="tip";
    public static final String KEY_RESPONSE="resp";

    private int _err_code;
    private String _srv_response;
    private Exception _exception;
    private String _err_msg;


    public int getErrCode() { return _err_code;}
    /**
     * Any code other than ERR_OK (0) counts as an error, including the ERR_GENERAL (-1) state of a
     * fresh instance.
     */
    public boolean hasError(){ return _err_code!=ERR_OK;}
    public String getResponse(){return _srv_response;}
    public Exception getExcetion(){return _exception;}
    public String getErrMessage() { return _err_msg;}

    /**
     * All states are written through here, and a null error text is stored as "", so getErrMessage
     * never returns null.
     */
    private void setResponse(final int err_code, final Exception e,final String err_msg, final String srv_rsponse)
    {
        _err_code=err_code; _exception=e;_srv_response=srv_rsponse;
        if (err_msg!=null) _err_msg=err_msg;else _err_msg="";
    }

    public ServerMessage()
    {
        setResponse(ERR_GENERAL,null,"","");
    }

    public void setError(final int err_code, final String msg, final Exception e){ setResponse(err_code,e,msg,"");}
    public void setResponse(final String msg){setResponse(ERR_OK,null,"", msg);}


    public static final int ERR_OK=0;
    public static final int ERR_GENERAL=-1;
    public static final int ERR_SOCEKETCREATE=2001;
    public static final int ERR_SOCEKETCLOSED=2002;
    public static final int ERR_SOCEKET_IO=2003;
    public static final int ERR_SOCEKET_GENERAL=2004;
    public static final int ERR_SOCEKETCLOSING_IO=2005;
    public static final int ERR_SOCEKET_BUFFERREAD_IO=2006;
    public static final int ERR_SOCKET_STREAM_IO=2007;
    public static final int ERR_STREAM_IO=2008;



    public static final int ERR_JSNOEXCEPTION=3001;



    /**
     * Valid JSON with an "err" member becomes ERR_SERVERSIDE_ERR (4001), with that member as the
     * text and an empty response. Any other valid JSON is kept whole as the response with ERR_OK.
     * Text that is not JSON becomes ERR_JSNOEXCEPTION (3001) but keeps the raw text and the
     * exception.
     */
    public void parseResponse(String resp){
        try {
            JSONObject j = new JSONObject(resp);
            if (j.has("err")){
                setError(ERR_SERVERSIDE_ERR,j.getString("err"),null);
            }
            else
               setResponse(resp);
        } catch (JSONException e) {
            setResponse(ERR_JSNOEXCEPTION,e,e.getMessage(),resp);
            GLog.e(TAG,"parseResponse error:" + e.getMessage());
        }
    }


    /**
     * Reads the shape getJSON writes. A null string, or any missing or mistyped key, gives
     * ERR_JSNOEXCEPTION with an empty response, and no exception object is kept.
     */
    public void setJSONStr(String json_str){
        try {
            if (json_str!=null)
            {
                JSONObject j = new JSONObject(json_str);

                setResponse(j.getInt(KEY_ERR_CODE),null,j.getString(KEY_ERR_MSG),j.getString(KEY_RESPONSE));
            }
            else
                setResponse(ERR_JSNOEXCEPTION,null,"","");
        } catch (JSONException e) {
            setResponse(ERR_JSNOEXCEPTION,null,e.getMessage(),"");
        }
    }

    /**
     * For example, after setResponse("{\"id\":7}") the result holds that text under resp, 0 under
     * err_code and "" under err_msg.
     */
    public JSONObject getJSON(){
       JSONObject j = new JSONObject();
        try {
            j.put(KEY_RESPONSE,getResponse());
            j.put(KEY_ERR_CODE,getErrCode());
            j.put(KEY_ERR_MSG,getErrMessage());
        } catch (JSONException e) {
         }
        return j;
    }

    public String toString(){return getJSON().toString();}



    public static final int ERR_SERVERSIDE_ERR=4001;

    /**
     * The exception must not be null because its message is read; a null message becomes an empty
     * error text.
     */
    public  static ServerMessage createErrorMessage(int err_code, Exception e){

        ServerMessage s = new ServerMessage();
        s.setError(err_code,e.getMessage(),e);
        return s;
    }
}
