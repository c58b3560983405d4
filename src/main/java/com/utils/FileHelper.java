/*
 * Keeps one shared Android Context for reading, writing and deleting files in the app's private
 * storage and for reporting the cache directory path. Call setContext before any other instance
 * method, because each of them dereferences the stored context.
 */
package com.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileHelper {

	/**
	 * Created eagerly; getInstance always returns this same object.
	 */
	private static FileHelper instance = new FileHelper();
	private Context context = null;
	
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public static FileHelper getInstance() {
		return instance;
	}
	
	public AssetManager getAssets() {
		return context.getAssets();
	}
	
	public byte[] readPersistentData(String path){
		ByteArrayOutputStream bos = new ByteArrayOutputStream(0);
                
		// Copies one byte at a time; on any exception it returns the bytes read so far, so a
		// missing file yields an empty array.
		try (FileInputStream fin = context.openFileInput(path)) {
                    while (true) {
                            final int ch = fin.read();
                            if (ch == -1) break;
                            bos.write(ch);
                    }
                    fin.close();
		}catch(Exception e)
		{
			System.out.println("readPersistentData() failed: "+path);
		}
		return bos.toByteArray();
	}
	
	public boolean writePersistentData(String path, byte[] data) {
		boolean done = false;
        
		// MODE_PRIVATE replaces any existing content.
		try (FileOutputStream fos = context.openFileOutput(path, Context.MODE_PRIVATE)) {
			fos.write(data);
			fos.close();
			// Set only after the write succeeds, so any exception leaves false.
			done = true;
		} catch(Exception e) {
			
			System.out.println("writePersistentData() failed: "+path);
		}
        return done;
	}
	
	public void erasePersistentData(String path) {
		try {
			// False means nothing was deleted; this is only logged.
			boolean res = context.deleteFile(path);			
			Log.i("game", "erasePersistentData " + path + " " + res);
		} catch(Exception e) {
			System.out.println("writePersistentData() failed: "+path);
		}
		return;
	}
	
	public String getCacheDir()
	{
		String path = null;
		try {			
			File cacheDir = context.getCacheDir();
			if (cacheDir != null) {
				// Stays null when there is no cache directory or canonicalization throws.
				path = cacheDir.getCanonicalPath();
			}
		} catch(Exception e) {			
			System.out.println("getCacheDir() failed");
		}
		return path;
	}
	
	
}
