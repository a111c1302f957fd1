package calrevik.util.pattern;

import java.util.Iterator;
import java.util.LinkedHashMap;

/** Cache whose entries expire after a given time, with a total size
	limit: the oldest entries are dropped to make room for new ones.
*/

public class TimedCache {

	private int capacity;
	private long timeToLive;
	private int size = 0;
	private LinkedHashMap entries = new LinkedHashMap();

	private static class Entry {
		Object value;
		int size;
		long expiry;
	}

	/** @param capacity the total size of the entries, in the unit of <code>put</code>'s size
		@param ttlSeconds the number of seconds an entry is kept
	*/
	public TimedCache(int capacity, int ttlSeconds) {
		this.capacity = capacity;
		this.timeToLive = ttlSeconds * 1000L;
	}

	/** @return the value, <code>null</code> if it's unknown or has expired */
	public Object get(Object key) {
		Entry e = (Entry) entries.get(key);
		if (e == null)
			return null;
		if (e.expiry < System.currentTimeMillis()) {
			remove(key);
			return null;
		}
		return e.value;
	}

	/** Store a value.
		@param size the size of the value
		@throws IllegalArgumentException if the value is larger than the cache
	*/
	public void put(Object key, Object value, int size) {
		if (size > capacity)
			throw new IllegalArgumentException("Entry size " + size + " exceeds cache capacity " + capacity);
		remove(key);
		Iterator it = entries.values().iterator();
		while (this.size + size > capacity && it.hasNext()) {
			this.size -= ((Entry) it.next()).size;
			it.remove();
		}
		Entry e = new Entry();
		e.value = value;
		e.size = size;
		e.expiry = System.currentTimeMillis() + timeToLive;
		entries.put(key, e);
		this.size += size;
	}

	private void remove(Object key) {
		Entry e = (Entry) entries.remove(key);
		if (e != null)
			size -= e.size;
	}
}
