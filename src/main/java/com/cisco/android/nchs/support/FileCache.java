package com.cisco.android.nchs.support;

import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * FileCache manages a flat file cache for a hashmap type container.
 * It is persisted upon any modification. 
 */
public class FileCache<V> {
	private static final String ENTITY_NAME = FileCache.class.getSimpleName();
	
	private HashMap<String, V> mPersistObject = new HashMap<String, V>();
	private File mPersistFile = null;
	
	/**
	 * Class constructor.
	 * 
	 * @param persistFile - File object to persist to.
	 */
	public FileCache(File persistFile) {
		if (persistFile == null)
			throw new IllegalArgumentException("null persist file");
		
		// load never returns null. A missing or unreadable file gives an empty map, so
		// construction does not fail on file contents.
		mPersistObject = load(persistFile);
		mPersistFile = persistFile;
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, V> load(File persistFile) {
		FileInputStream fins = null;
		ObjectInputStream ins = null;
		
		HashMap<String, V> loaded = null;
		
        try {
        	fins = new FileInputStream(persistFile);
            ins = new ObjectInputStream(fins);
            // Only the HashMap type is checked at runtime. A value of the wrong type shows up
            // later as a ClassCastException where it is used.
            loaded = (HashMap<String, V>) ins.readObject();
        }
        catch (FileNotFoundException fnf) {
        	AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, persistFile +" does not exist.");
        }
        catch (Exception e) {
        	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to deserialized " + persistFile, e);
        }
        finally {
        	try {
        		if (fins != null)
        			fins.close();
        		
        		if (ins != null)
        			ins.close();
        	}
        	catch (IOException e) {  }
        	
        	if (loaded == null)
        		loaded = new HashMap<String, V>();
        }
        
        
        return loaded;
	}
	
	/**
	 * Puts the specified data into the container (blocking method) then persists to disk. 
	 * 
	 * @param strKey - Key in which to store data
	 * @param v - object to store
	 */
	public synchronized void add(String strKey, V v) {
		// Every add rewrites the whole map to the file, so the cost grows with the size of the
		// map. A failed write is only logged and the in-memory change stays.
		mPersistObject.put(strKey, v);
		persist();
	}
	
	/**
	 * Removes the specified data in the container (blocking method).
	 * 
	 * @param strKey - Key to remove
	 * 
	 * @return <code>true</code> if data was removed <code>false</code> if that data did not exist.
	 */
	public synchronized boolean remove(String strKey) {
		boolean removed = false;
		// A key mapped to null counts as not removed, and the file is not rewritten.
		if (mPersistObject.remove(strKey) != null)  {
			removed = true;
			persist();
		}
		
		return removed;
	}
	
	/**
	 * Removes all data in the container (blocking method).
	 * 
	 * @return <code>true</code> if every entry was removed, <code>false</code> otherwise.
	 */
	public synchronized boolean clearMap() {
		// Iterates over a copy so that remove can change the map without a
		// ConcurrentModificationException. Each removal rewrites the file once.
		Set<Map.Entry<String, V> >entrySet = new HashSet<Map.Entry<String, V> >(mPersistObject.entrySet());
		
		boolean deleted = true;
		for (Map.Entry<String, V> entry : entrySet) {
			if (remove(entry.getKey()) == false)
				deleted = false;
		}
		
		return deleted;
	}
	
	/**
	 * Returns <code>true</code> if the specified key exists in the container.
	 * 
	 * 	@param strKey - Key to check
	 */
	public synchronized boolean containsKey(String strKey) {
		return mPersistObject.containsKey(strKey);
	}

	/**
	 * Returns the data stored under the specified key.
	 * 
	 * 	@param strKey - Key to check
	 * 
	 * @return the data stored under the specified key or <code>null</code> if data does not exist.
	 */
	public synchronized V getValue(String strKey) {
		return mPersistObject.get(strKey);
	}

	/**
	 * Returns the map container.
	 */
	public synchronized HashMap<String, V> getContainer() {
		// Returns the live internal map. Changes made through it are not persisted and are not
		// guarded by this object's lock.
		return mPersistObject;
	}
	
	/**
	 * Callers hold the lock. Opening the stream truncates the file, so a failed write can leave it
	 * incomplete, and load then falls back to an empty map.
	 */
	private void persist() {
		FileOutputStream outs = null;
		ObjectOutputStream ous = null;

        try {
            outs = new FileOutputStream(mPersistFile);
            ous = new ObjectOutputStream(outs);
            ous.writeObject(mPersistObject);
        }
        catch (Exception e) {
        	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to persist: " + mPersistFile,e);
        }
        finally {
        	try {
        		// The object stream is closed first so its buffered data is flushed before the
        		// file stream closes.
        		if (ous != null)
        			ous.close();
        		
        		if (outs != null)
        			outs.close();
        	}
        	catch (IOException e) {  }
        }
	}
}
