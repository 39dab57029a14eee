/*
 * Subclasses receive request outcomes through onCompletion, onError and onCacheHit, dispatched by
 * the Handler created with the receiver. succeeded and failed first consult postProcessComplete or
 * postProcessError, which may flip the outcome. They then post a message whose payload object
 * carries the codes and user data, and the handler unpacks it by message kind and calls the
 * matching callback.
 */
package com.weather.dal.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.weather.dal.util.GsonWrapper;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base class for any custom connection receiver. A receiver is associated with
 * a request and returns data into the application
 */
public abstract class ConnectionReceiver 
{
	/**
	 * Message what codes; each is paired with exactly one payload class in ConnectionHandler.
	 */
	private static final int ERROR = 0;
	private static final int COMPLETE = 1;
	private static final int CACHED = 2;
	
	public class ErrorData
	{
		String errorInfo;
		int resultCode;
		Object userData;
		ErrorData(String str, int r, Object u)
		{
			errorInfo = str;
			resultCode = r;
			userData = u;
		}
	}
	
	private class CompletionData
	{
		int responseCode;
		boolean fromCache;
		Object userData;
		CompletionData(int rCode, boolean fCache, Object uData)
		{
			responseCode = rCode;
			fromCache = fCache;
			userData = uData;
		}
	}

	private class CachedData
	{
		Object userData;
		Object result;
		CachedData(Object u, Object r)
		{
			userData = u;
			result = r;
		}
	}
	
	private class ConnectionHandler extends Handler 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// The cast for each case must match the payload type posted with that code; an unknown
			// code matches no case and is ignored.
			switch (msg.what) 
			{
				case ERROR:
                {
					ErrorData data = (ErrorData) msg.obj;
					onError(data.errorInfo, data.resultCode, data.userData);
					break;
                }
				case COMPLETE:
                {
					CompletionData data = (CompletionData) msg.obj;
					onCompletion(data.responseCode, data.fromCache, data.userData);
    				break;
                }
	            case CACHED:
	            {
	            	CachedData data = (CachedData) msg.obj;
					onCacheHit(data.userData, data.result);
					break;
	            }
			};
		};
	};

	public enum PreProcessResult {
		CONTINUE,STOP,SKIP
	}
	
	/**
	 * Handler() binds to the Looper of the thread that constructs the receiver, so callbacks run
	 * there; on a thread with no Looper, construction throws.
	 */
	private Handler handler = new ConnectionHandler();

	protected OutputStream out;
	
	public PreProcessResult preProcess()
	{
		// Default result; subclasses override to return STOP or SKIP instead.
		return (PreProcessResult.CONTINUE);
	}
	
	/**
	 * @return Returns true if error should be converted to success
	 */
	public boolean postProcessError(String errorString, int responseCode, Object userData)
	{
		return false;
	}

	/**
	 * @return Returns true if result should be changed to error.
	 */
	public boolean postProcessComplete(int responseCode, boolean fromCache, Object userData)
	{
		return false;
	}

	protected void onCacheHit(Object userData, Object result)
	{
	}
	protected abstract void onCompletion(int responseCode, boolean fromCache, Object userData);
	protected abstract void onError(String errorString, int responseCode, Object userData);

	protected void cachedMessage(Object userData, Object result) 
	{
		CachedData data = new CachedData(userData, result);
		// Sending posts to the handler's queue, so onCacheHit runs later on the handler's thread,
		// not inside this call.
		Message msg = handler.obtainMessage(CACHED, data);
		handler.sendMessage(msg);
	}

	protected void cleanup() 
	{
		if (out != null) 
		{
			try 
			{
				out.close();
				// The field is only cleared after a successful close; if close throws, the stream
				// reference is kept.
				out = null;
			} 
			catch (IOException e) 
			{
			}
		}
	}

	protected void errorMessage(String errorString, int responseCode, Object userData) 
	{
		ErrorData data = new ErrorData(errorString, responseCode, userData);
		Message msg = handler.obtainMessage(ERROR, data);
		handler.sendMessage(msg);
	}

	/**
	 * Make sure onError notification is sent
	 */
	void failed(String message, int responseCode, Request request) 
	{
		Object data = request.getUserData();
		if (postProcessError(message, responseCode, data)) 
		{
			// An error reclassified by postProcessError is reported as a completion with fromCache
			// false, regardless of the original source.
			successMessage(responseCode, false, data);
		} 
		else 
		{
			errorMessage(message, responseCode, data);
		}
	}

	private void successMessage(int responseCode, boolean fromCache, Object userData) 
	{
		CompletionData data = new CompletionData(responseCode, fromCache, userData);
		Message msg = handler.obtainMessage(COMPLETE, data);
		handler.sendMessage(msg);
	}

	// TODO: Returning string or ret code -->rename method
	protected String serverError(String entity, String url) {
		String errStr = null;
		// Example: a body with the error class marker, type 3 and text "bad" yields "3: bad"; a
		// body matching neither marker yields null and nothing is logged.
		if (entity.contains("\"class\":\"error\"")) // special-case message from ds2
		{
			JsonErrorResult result = (JsonErrorResult) GsonWrapper.deserialize(entity, JsonErrorResult.class);
			errStr = "" + result.getType() + ": " + result.getText();
		} else if (entity.contains("DataServer2 Error")) {
			errStr = "DataServer2 Error";
		}

		if (errStr != null)
			Log.w("DAL", "Server Error returned:" + errStr + ":" + url);
		
		return errStr;
	}

	/**
	 * Make sure onCompletion notification is sent
	 */
	void succeeded(int responseCode, boolean fromCache, Request request) 
	{
		Object data = request.getUserData();
		if (postProcessComplete(responseCode, fromCache, data)) 
		{
			// A success rejected by postProcessComplete reaches onError with an empty message but
			// the original response code.
			errorMessage("", responseCode, data);
		} 
		else 
		{
			successMessage(responseCode, fromCache, data);
		}
	}
}
