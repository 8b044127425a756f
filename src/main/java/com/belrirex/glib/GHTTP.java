/*
 * Sends form-encoded POST requests to the server URL plus a path, using the Apache
 * DefaultHttpClient, and puts either the body or an error code into a GHTTPResponse. sendHttpPost
 * does the work on the caller's thread and never throws. The other senders each start a new thread
 * that calls it: PostThread drops the result, and SyncPostThread delivers the response JSON to a
 * Handler as a Message.
 */
package com.belrirex.glib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GHTTP
{
	public static final String TAG = "GHTTP";
	/**
	 * Timeouts are in milliseconds.
	 */
	protected static final int DEF_CONN_TIMEOUT = 5000;
	protected static final int DEF_SOCKET_TIMEOUT = 5000;

	/**
	 * Base prefixed to every path by plain string concatenation; setServerUrl ignores null, so
	 * this field is never null.
	 */
	private String _url_server = "";

	public GHTTP(String serverurl)
	{
		setServerUrl(serverurl);
	}

	public void setServerUrl(String serverurl)
	{
		if (serverurl != null)
			_url_server = serverurl;
	}

	public String getServerUrl()
	{
		return _url_server;
	}

	/**
	 * Returns at once. The result is discarded, and failures only reach the log. Note that params
	 * comes first here, unlike the other senders.
	 */
	public void sendASyncHttpPost(List<NameValuePair> params, String pathname)
			throws IllegalThreadStateException
	{
		(new PostThread(pathname, params)).start();
	}

	/**
	 * Returns at once. The result later reaches callback as a Message whose what equals msg_which,
	 * with the response JSON string stored under the Bundle key "resp". Uses the 5000 ms defaults.
	 */
	public void sendSyncHttpPost(String pathname, List<NameValuePair> params,
			Handler callback, int msg_which) throws IllegalThreadStateException
	{
		(new SyncPostThread(pathname, params, callback, msg_which)).start();
	}

	public void sendSyncHttpPost(String pathname, List<NameValuePair> params,
			Handler callback, int msg_which, int connectTimeout,
			int transferTimeout) throws IllegalThreadStateException
	{
		SyncPostThread t = new SyncPostThread(pathname, params, callback,
				msg_which);
		t.setConnTimeout(connectTimeout);
		t.setTransferTimeout(transferTimeout);
		t.start();
	}

	public GHTTPResponse sendHttpPost(List<NameValuePair> params, String pathname)
	{
		return sendHttpPost(params, pathname, DEF_CONN_TIMEOUT, DEF_SOCKET_TIMEOUT);
	}

	public GHTTPResponse sendHttpPost(List<NameValuePair> params, String pathname, int connectTimeout,
			int transferTimeout)
	{
		GHTTPResponse resp_obj = new GHTTPResponse();
		try
		{
			// An unusable combined URL makes HttpPost throw IllegalArgumentException, which maps
			// to ERR_bad_URLorPOSTParams.
			HttpPost httppost = new HttpPost(_url_server + pathname);
			if (params != null)
				httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
			HttpConnectionParams.setSoTimeout(httpParameters, transferTimeout);
			httpParameters.setParameter("http.protocol.version",HttpVersion.HTTP_1_1);
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpResponse resp_data = httpclient.execute(httppost);
			if (resp_data != null)
			{
				HttpEntity ht = resp_data.getEntity();
				if (ht != null)
				{
					InputStream is = ht.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					try
					{
						StringBuilder tmpret = new StringBuilder();
						// readLine strips line terminators, so the lines are joined with no
						// separator; for example, "a\nb" is stored as "ab".
						for (String line = null; (line = reader.readLine()) != null;)
							tmpret.append(line);
						resp_obj.setResponse(tmpret.toString());
					}
					catch (IOException e)
					{
						GLog.e(TAG, e.getMessage());
						resp_obj.setError(GHTTPResponse.ERR_IO_ReadResponseStreamException, e.getMessage());
					}
					finally
					{
						// A close failure records its own error code even when the body was
						// already read.
						try
						{
							is.close();
						}
						catch (IOException e)
						{
							GLog.e(TAG, e.getMessage());
							resp_obj.setError(GHTTPResponse.ERR_IO_ResponseStreamCloseException, e.getMessage());
						}
					}
				}
				else
				{
					GLog.e(TAG, "response.getEntity() == null ! ");
					resp_obj.setError(GHTTPResponse.ERR_EmptyResponse, "");
				}
			}
			else
			{
				GLog.e(TAG, "httpClient.execute == null ! ");
				resp_obj.setError(GHTTPResponse.ERR_NoResponse, "");
			}
		}
		catch (IllegalArgumentException e)
		{
			GLog.e(TAG, "invalid URL " + e.getMessage());
			resp_obj.setError(GHTTPResponse.ERR_bad_URLorPOSTParams, e.getMessage());
		}
		catch (ClientProtocolException e)
		{
			// ClientProtocolException and both timeout exceptions are IOException subclasses, so
			// their clauses must stay above the IOException clause to keep their own codes.
			GLog.e(TAG, e.getMessage());
			resp_obj.setError(GHTTPResponse.ERR_ClientProtocolException, e.getMessage());
		}
		catch (SocketTimeoutException e)
		{
			GLog.e(TAG, "SocketTimeoutException " + e.getMessage());
			resp_obj.setError(GHTTPResponse.ERR_SocketTimeoutException, e.getMessage());
		}
		catch (ConnectTimeoutException e)
		{
			GLog.e(TAG, e.getMessage());
			resp_obj.setError(GHTTPResponse.ERR_ConnectionTimeoutException, e.getMessage());
		}
		catch (IOException e)
		{
			GLog.e(TAG, e.getMessage());
			resp_obj.setError(GHTTPResponse.ERR_POSTExecute_IOException, e.getMessage());
		}
		catch (IllegalStateException e)
		{
			GLog.e(TAG, e.getMessage());
			resp_obj.setError(GHTTPResponse.ERR_IllegalStateException, e.getMessage());
		}
		catch (Exception e)
		{
			// The catch-all ensures a GHTTPResponse is returned for any exception.
			GLog.e(TAG, e.getMessage());
			resp_obj.setError(GHTTPResponse.ERR_GENERAL, e.getMessage());
		}
		return resp_obj;
	}

	/**
	 * Any timeout setters must be called before start(), because run reads the fields only once.
	 */
	private class SyncPostThread extends Thread
	{
		private final String _url;
		private final List<NameValuePair> _params;
		private final Handler _hndl;
		private final int _msgWhat;
		private int _connTimeout = DEF_CONN_TIMEOUT;
		private int _transfTimeout = DEF_SOCKET_TIMEOUT;

		public SyncPostThread(String url, List<NameValuePair> params,
				Handler hndl, int msgWhat)
		{
			_url = url;
			_params = params;
			_hndl = hndl;
			_msgWhat = msgWhat;
		}

		public void setTransferTimeout(int millis)
		{
			_transfTimeout = millis;
		}

		public void setConnTimeout(int millis)
		{
			_connTimeout = millis;
		}

		@Override
		public void run()
		{
			GHTTPResponse response_data = sendHttpPost(_params, _url, _connTimeout, _transfTimeout);
			Message msg = Message.obtain();
			Bundle b = new Bundle();
			// Sends the whole response, including any error fields, as a JSON string, since a
			// Bundle cannot carry the GHTTPResponse object itself.
			b.putString("resp", response_data.getJSON().toString());
			msg.setData(b);
			msg.what = _msgWhat;
			_hndl.sendMessage(msg);
		}
	}

	/**
	 * Always uses the default timeouts and drops the result.
	 */
	private class PostThread extends Thread
	{
		private final String _url;
		private final List<NameValuePair> _params;

		public PostThread(String url, List<NameValuePair> params)
		{
			_url = url;
			_params = params;
		}

		@Override
		public void run()
		{
			sendHttpPost(_params, _url);
		}
	}
}
