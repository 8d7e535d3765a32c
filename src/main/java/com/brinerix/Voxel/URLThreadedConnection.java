/*
 * Runs a POST request on its own thread and hands the result to native code later, in batches.
 * GoThreaded stores an identifier and URL, then starts a thread whose run posts that URL with the
 * inherited key-value pairs and turns the reply into text. run records that text under the
 * identifier in a map shared by every instance. NotifyCompletedDownloads drains that map under the
 * same lock and reports each entry through the native callback.
 */
package com.brinerix.Voxel;

import android.util.Log;

import com.brinerix.Voxel.util.VoxelExceptionHandler;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;

public class URLThreadedConnection extends URLConnection implements Runnable 
{ 
	private String url = null;
	private int identifier;
	/**
	 * Created by the first constructor call; guards completedDownloads, which run threads write
	 * and NotifyCompletedDownloads drains.
	 */
	private static ReentrantLock completedDownloadsLock = null;
	private static HashMap<Integer, String> completedDownloads = null;
	
	public URLThreadedConnection()
	{
		super();
		if ( completedDownloadsLock == null )
		{
			completedDownloadsLock = new ReentrantLock();
			completedDownloads = new HashMap<Integer, String>();
		}
	}	
	
	public String GetString()
	{ 
		return new String( url );
	}
		
	public void run()
	{
		VoxelExceptionHandler.WatchThread( "URLThreadedConnection" );
		try
		{
		    HttpResponse webResponse = Post(url, keyValuePairs);
		    
		    response = GetStringFromHttpResponse(webResponse);
		}
	    catch (ClientProtocolException cpe)
	    {
	        cpe.printStackTrace();
	    }
	    catch (IOException ioe)
	    {
	        ioe.printStackTrace();
	    }
	    catch (Exception error)
	    {
	    	Log.e( "VoxelEngine", "URLThreadedConnection - Exception: " + error.toString() + " - " + error.getMessage() );
	        error.printStackTrace();
	    }
		// Recorded even when the request threw an exception, so the native side still gets a
		// callback for this identifier; an identifier repeated before the next drain replaces the
		// earlier result.
		completedDownloadsLock.lock();
		completedDownloads.put( identifier,  response );
		completedDownloadsLock.unlock();
	}
	
	public void GoThreaded( int identifier, String url ) throws ClientProtocolException, IOException, MalformedURLException
	{
		// Both fields are set before start so the new thread sees them.
		this.identifier = identifier;
		this.url = url;
		Thread t = new Thread( this );
		t.start();
    }
	
	public static void NotifyCompletedDownloads()
	{
		if ( completedDownloadsLock != null )
		{
			completedDownloadsLock.lock();
			for (Map.Entry<Integer, String> entry : completedDownloads.entrySet()) 
			{
				urlThreadedConnectionCompleted( entry.getKey(), entry.getValue() );
			}
			completedDownloads.clear();
			completedDownloadsLock.unlock();
		}
	}
	
	private static native void urlThreadedConnectionCompleted( int identifier, String result );
}
