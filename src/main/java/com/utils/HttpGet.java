/*
 * Downloads a URL's whole body into memory on a new background thread and passes it to native code
 * on the GL thread. download makes exactly one onFileDownloadedCb call per request, carrying the
 * bytes on success, or null if the link is null or the connection or read fails.
 * onFileDownloadedCb posts the native onFileDownloadFinished call through the Cocos2dx activity,
 * and id lets the native side match each result to its request.
 */
package com.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.cocos2dx.lib.Cocos2dxActivity;

public class HttpGet {
	
	
	static private HttpGet _instance = null;
	private boolean mIsDebugMode = false;
	
	static public HttpGet getInstance(){
    	if( _instance == null){
    		_instance = new HttpGet();
    	}
    	return _instance;
    }

	/**
	 * Each call starts its own thread, so several downloads can run at once and their results may
	 * arrive in any order.
	 */
	public void download(final int id, final String link) {
		_log("id = " + id + " link = " + link);
		if (null == link) {
			// A null link is reported straight away without starting a thread.
			onFileDownloadedCb(id, null);
		} else {
			new Thread(new Runnable() {
			public void run() {
	            int count;
	            boolean done = false;
	            BufferedInputStream input = null;
	            ByteArrayOutputStream output = null;
	            try {

		            URL url = new URL(link);
		            URLConnection connection = url.openConnection();
					// The content length is only logged. The buffer grows as data arrives, so a
					// missing length (-1) does not stop the download.
					int size = connection.getContentLength();
					
		            if (size < 0) {
		                _log("Could not get the size");
		            }
		            else {
		            	_log("size: " + size);
		            }
	        		
	    		 
		            // download the file
		            input = new BufferedInputStream(connection.getInputStream());
		            output = new ByteArrayOutputStream();

		            byte data[] = new byte[1024];
		            // The body is copied in 1024-byte chunks until read returns -1 at the end of
		            // the stream.
		            while ((count = input.read(data, 0, 1024)) != -1) {
		                output.write(data, 0, count);
		            }
		            
	            }
	            catch (MalformedURLException ex) {
					// These exceptions occur before output is created, so they leave it null and
					// end in the null callback after the finally block.
					_log("MalformedURLException ex - " + ex.toString());
				}
	            catch (java.lang.SecurityException ex) {
	            	_log("java.lang.SecurityException ex - " + ex.toString());
				} 
	            catch (IOException ex2) {
					_log("IOException ex2 - " + ex2.toString());
					// a body cut off part-way is not delivered: the download failed
					output = null;
				}
	            finally {
	            	if (input != null) {
	            		try {
							input.close();
						} catch (IOException ex3) {
							_log("IOException ex3 - " + ex3.toString());
						}
	            	}

	            	// output is non-null only once the stream has been opened and read to its end,
	            	// and in that case this is the only callback made.
	            	if (output != null) {
		            	done = true;
		            	try {
							onFileDownloadedCb(id, output.toByteArray());
							output.close();
						} catch (IOException ex4) {
							_log("IOException ex4 - " + ex4.toString());
						}
	            	}
	            }
	            
	            // done is set only by the success path in finally, so a failed download gets
	            // exactly one null callback here.
	            if (!done) {
	        		onFileDownloadedCb(id, null);
	            }
			}
			}).start();
		}

	}
	
	/**
	 * The call is posted to the GL thread of the current Cocos2dxActivity. If there is no
	 * activity, the result is dropped.
	 */
	private void onFileDownloadedCb(final int id, final byte[] dataArray) {
		_log("onFileDownloadedCb id= " + id + "  size= " + (dataArray == null ? 0 : dataArray.length));
		Cocos2dxActivity act = (Cocos2dxActivity)Cocos2dxActivity.getActivity();
		if(act != null) {
			act.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					onFileDownloadFinished(id, dataArray);
				}
			});
		}
	}
	
	private void _log(String msg) {
        if(mIsDebugMode)
            Log.i("game", "HttpGet - " + msg);
    }
	
	/**
	 * Implemented in native code; it receives the request id and either the body bytes or null on
	 * failure.
	 */
	public native void onFileDownloadFinished(int id, byte[] dataArray);
}
