package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
* Class for writing/reading data read only works via index
* (works like Hashtable :) )
*/
public final class RecordCache {
	/**
	* Record store/isOpen storeName/index of stored keys
	*/
	private RecordStore store;
	private boolean isOpen;
	private String storeName;
	private Hashtable index;

	public RecordCache(String name) {
		this.storeName = name;
		this.index = new Hashtable();
		supportsUtf8();
	}

	/**
	* Trys to create/open RecordStore
	* and loads index.
	* @see open()
	*/
	public void load() {
		// The store is created on first use, so load() must run before any put or get; until then
		// store is null.
		open(storeName);
		// Record 1 must exist before the index can be read or flushed, so an empty store gets a
		// placeholder first record that flushIndex later overwrites.
		if (getRecordCount()==0) {
			byte[] empty = encodeUtf8("empty");
			addRecord(empty);
		}
		// load index
		index = null;
		index = new Hashtable();
		byte[] indexBuffer = readRecord(1);
		String []pairs=null;
		if(indexBuffer != null) {
			String indexText = decodeUtf8(indexBuffer);
			DelimitedTokenizer tok = new DelimitedTokenizer(indexText, ";");
			tok.lookahead();
			tok.setReturnDelims(true);
			int count = tok.countTokens();
			if(count > 0) {
				pairs = new String[count];
				for(int i = 0; i < count; i++) {
					pairs[i] = tok.nextToken();
				}
			}
			// Each token is one "key,offset" pair; an empty index string yields no tokens, leaves
			// pairs null and so loads nothing.
			loadIndex(tok, pairs);
		}
	}

	/**
	* Open and creates if needed RecordStore.
	*/
	private void open(String name) {
		if (isOpen) return;
		try {
			// A null name falls back to a fixed default store, and storeName is updated so
			// delete() removes the store that was actually opened.
			storeName = name == null ? "JaldalioMobiDefaultStore" : name;
			store = RecordStore.openRecordStore(storeName, true);
			isOpen = true;
		} catch (RecordStoreFullException e) {
			throw raise(new Exception(formatError(4, "open(): "
			+ e.getMessage())));
		} catch(Exception e){
			throw raise(new Exception(formatError(0, "open(): "
			+ e.getMessage())));
		}
	}

	public void delete() {
		String name = storeName;
		try {
			// The store must be closed before deleteRecordStore can remove it; any failure is
			// swallowed, so delete() never throws.
			close();
			RecordStore.deleteRecordStore(name);
		} catch(Exception ex){
			// nothing to do here
		}
	}

	/**
	* Closes RecordStore if was opened
	*/
	public void close() {
		if (isOpen) {
			try {
				store.closeRecordStore();
				isOpen = false;
			} catch(RecordStoreNotOpenException e){
				throw raise(new Exception(formatError(3, "close(): "
				+ e.getMessage())));
			} catch(Exception e){
				throw raise(new Exception(formatError(0, "close(): "
				+ e.getMessage())));
			}
		}
		// After close() the index is null, so put, get and keys need load() to be called again
		// first.
		index = null;
	}

	/**
	* getSizeAvailable
	* @see RecordStore.getSizeAvailable()
	*/
	public int getAvailableSize() {
		int size = 0;
		try {
			size = store.getSizeAvailable();
		} catch (RecordStoreNotOpenException e) {
			throw raise(new Exception(formatError(3, "getSizeAvailable(): "
			+ e.getMessage())));
		} catch (Exception e) {
			throw raise(new Exception(formatError(0, "getSizeAvailable(): "
			+ e.getMessage())));
		}
		return size;
	}

	/**
	* Puts value as UTF-8 encoded into RecordStore by key
	* @param key key of the value
	* @param value value as string whitch is convert
	*/
	public void put(String key, String value) {
		putBytes(key, encodeUtf8(value));
	}
	
	public void putById(int id, String value) {
		putBytes(String.valueOf(id), encodeUtf8(value));
	}

	/**
	* Puts value (as bytes) into RecordStore by key
	*/
	public void putBytes(String key, byte []value) {
		if (key==null || value==null) {
			throw raise(new Exception(formatError(7,
			"put(): Key or value is null!")));
		}
		// Empty values are skipped because addRecord and setRecord both ignore zero-length data.
		if (value.length==0) return; // empty value: nothing to store
		// update old value or saving
		String id = toKey(key);
		if (index.containsKey(id)){
			Object stored;
			if ((stored = index.get(id)) != null) {
				int offset = ((Integer)stored).intValue();
				// An offset of 0 or less is never rewritten; such an entry is kept, but put() then
				// changes nothing.
				if (offset>0) {
					setRecord(offset, value);
					index.put(id, new Integer(offset));
					// The index is rewritten in record 1 after every change, so a crash loses at
					// most the last put.
					flushIndex();
				}
			}
			return;
		}
		// A new key gets a fresh record id; RMS ids start at 1, and record 1 already holds the
		// index, so data ids are 2 or more.
		int offset = addRecord(value);
		if (offset>0) {
			index.put(id, new Integer(offset));
			flushIndex();
		}
	}

	/**
	* Reads value stored under key as string.
	* Uses getBytes() function; empty string when missing.
	*/
	public String get(String key) {
		byte[]data;
		if ((data=getBytes(key))!=null) {
			return decodeUtf8(data);
		}
		// A missing key and a stored empty string cannot be told apart here.
		return "";
	}
	
	public String getById(int id) {
		byte[]data;
		if ((data=getBytes(String.valueOf(id)))!=null) {
			return decodeUtf8(data);
		}
		return "";
	}

	/**
	* Reads raw value stored under key, null when missing.
	*/
	public byte[] getBytes(String key) {
		String id = toKey(key);
		byte[] result;
		Object stored;
		if ((stored=index.get(id)) != null) {
			int offset = ((Integer)stored).intValue();
			result = readRecord(offset);
			if (result != null) return result;
		}
		return null;
	}

	/**
	* Returns all keys as array of string
	* @return array of string with keys
	*/
	public String[] keys() {
		// Returns null, not an empty array, when there are no keys or the cache is closed.
		String[] keys = null;
		if (index != null
		&& index.size() > 0) {
			keys = new String[index.size()];
			Enumeration e = index.keys();
			Object key;
			int i = 0;
			while(e.hasMoreElements()){
				if ((key = e.nextElement()) != null){
					keys[i] = (String)key;
				}
				i++;
			}
		}
		return keys;
	}

	/**
	* Returns count of data records in current
	* RecordStore. removes one record which is
	* index.
	* @return number of saved records.
	*/
	public int getRecordCount() {
		int count = 0;
		try {
			count = store.getNumRecords();
		} catch(RecordStoreNotOpenException e){
			throw raise(new Exception(formatError(3,e.getMessage())));
		}
		// first record holds the index
		if (count>1) count--;
		else count = 0;
		return count;
	}

	/******************************************************/
	// Utility functions
	/******************************************************/

	/**
	* Formats error string
	* @param code code of the error
	* @param info add info about an error
	*/
	private static String formatError(int code, String info) {
		return "code: " + code + ",info: " + info;
	}

	/**
	* Throws the given exception without declaring it.
	*/
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException raise(Throwable error) throws T {
		// The unchecked cast lets checked exceptions leave methods that don't declare them;
		// callers get the original exception type at run time.
		throw (T) error;
	}

	/**
	* Checks if UTF-8 encoding is supported
	*/
	private static boolean supportsUtf8() {
		String key = "test";
		try {
			key.getBytes( "UTF-8" );
			return true;
		} catch(UnsupportedEncodingException e) {
			return false;
		}
	}

	/**
	* Converts utf-8 bytes into string
	*/
	private String decodeUtf8(byte[] data) {
		String result;
		if (data==null)
		throw raise(new Exception(formatError(7,
		"getUtf8String(byte[]): null!")));
		try {
			result = new String(data, "UTF-8");
			if (result != null) {
				return result;
			}
		} catch (UnsupportedEncodingException e) {
			throw raise(new Exception(formatError(8,
			"getUtf8String(byte[]): "
			+ e.getMessage())));
		}
		return result;
	}
	
	private String toKey(String key) {
		return decodeUtf8(encodeUtf8(key));
	}

	/**
	* Converts string as utf-8 bytes
	*/
	private byte[] encodeUtf8(String key) {
		byte[] result;
		if (key==null)
		throw raise(new Exception(formatError(7,
		"getUtf8String(String): null!")));
		try {
			result = key.getBytes ("UTF-8");
			if(result!=null) {
				return result;
			}
		} catch(UnsupportedEncodingException e) {
			throw raise(new Exception(formatError(8,
			"getUtf8String(String): "
			+ e.getMessage())));
		}
		return result;
	}

	/**
	* Adds new record
	* @param data new data
	* @return id of the new record, -1 for empty data
	*/
	private int addRecord(byte[] data) {
		int result = 0;
		try {
			if (data == null)
			throw new Exception(formatError(7, "addRecord(): null"));
			// Returns -1 for empty data, which put() takes as "not stored" because it only accepts
			// offsets above 0.
			if (data.length == 0) return -1;
			result = store.addRecord(data, 0, data.length);
		} catch(RecordStoreNotOpenException e){
			throw raise(new Exception(formatError(3, "addRecord(): "
			+ e.getMessage())));
		}catch(RecordStoreFullException e) {
			throw raise(new Exception(formatError(4,
			"addRecord():"+data.length+"B,"
			+ e.getMessage())));
		}catch(SecurityException e) {
			throw raise(new Exception(formatError(6,
			"addRecord():"+e.getMessage())));
		} catch(Exception e){
			throw raise(new Exception(formatError(0, "addRecord(): "
			+ e.getMessage())));
		}
		return result;
	}

	/**
	* Updates already saved records
	*/
	private void setRecord(int offset, byte[] data) {
		if (data == null) {
			throw raise(new Exception(formatError(7,
			"setRecord(): null")));
		}
		if (data.length == 0) {
			return;
		}
		try {
			store.setRecord(offset, data, 0, data.length);
		} catch(RecordStoreNotOpenException e){
			throw raise(new Exception(formatError(3,
			"setRecord():"
			+ e.getMessage())));
		}catch(RecordStoreFullException e) {
			// The message adds the requested size and the free space, e.g. "setRecord():120/40".
			throw raise(new Exception(formatError(4,
			"setRecord():"+data.length+"/"
			+ this.getAvailableSize()
			+ e.getMessage())));
		}catch(InvalidRecordIDException e){
			throw raise(new Exception(formatError(5,
			"setRecord():"
			+"id="+offset+","
			+ e.getMessage())));
		}catch(SecurityException e) {
			throw raise(new Exception(formatError(6,
			"setRecord():"+e.getMessage())));
		} catch(Exception e) {
			throw raise(new Exception(formatError(0,
			"setRecord():"+e.getMessage())));
		}
	}

	/**
	* Reads record with given offset
	* @param offset offset/index/id of requested record
	* @see RecordStore.getRecord(offset)
	* @returns record at offset
	*/
	private byte[] readRecord(int offset) {
		byte[]buffer = null;
		try {
			buffer=store.getRecord(offset);
		} catch(RecordStoreNotOpenException e) {
			throw raise(new Exception(formatError(3,
			"getRecord(): "
			+ e.getMessage())));
		}catch(InvalidRecordIDException e){
			throw raise(new Exception(formatError(5,
			"getRecord():"
			+"id="+offset+","
			+ e.getMessage())));
		} catch(Exception e){
			throw raise(new Exception(formatError(0,
			"getRecord(): "
			+ e.getMessage())));
		}
		return buffer;
	}

	/******************************************************/
	// Index functions (save and load)
	/******************************************************/
	/**
	* Saves Index into record 1,
	* it is used for loading index into Hashtable
	* (string like: ex:"0,1;2,3")
	*/
	private void flushIndex() {
		StringBuffer data = new StringBuffer();
		int offset;
		String key;
		Enumeration e = this.index.keys();
		Object o = null;
		while(e.hasMoreElements()) {
			o = e.nextElement();
			// Format is "key,offset" joined by ";", e.g. "a,2;b,3". A key that contains "," or ";"
			// would be split wrongly when read back.
			offset = ((Integer)this.index.get(o)).intValue();
			key = (String) o;
			data.append(key);
			data.append(",");
			data.append(offset);
			if(e.hasMoreElements()) {
				data.append(";");
			}
		}
		setRecord(1,encodeUtf8(data.toString()));
	}

	/**
	* Loads index from string into hashtable
	*/
	private void loadIndex(DelimitedTokenizer tok, String []pairs) {
		if(pairs != null) {
			for(int i = 0; i < pairs.length; i++) {
				DelimitedTokenizer pairTok =
				new DelimitedTokenizer(pairs[i], ",");
				pairTok.lookahead();
				pairTok.setReturnDelims(true);
				int count = pairTok.countTokens();
				if(count == 2) {  // key/value pair
					String key = pairTok.nextToken();
					// A non-numeric offset throws NumberFormatException and stops load() part way
					// through.
					int offset = Integer.parseInt(pairTok.nextToken());
					index.put(toKey(key), new Integer(offset));
				}
			}
		}
	}
}
