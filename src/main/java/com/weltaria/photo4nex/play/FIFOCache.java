/*
 * Wraps an insertion-ordered LinkedHashMap behind synchronized methods, and the typed getters only
 * cast the stored value. The map asks removeEldestEntry after each insertion whether to evict.
 */
package com.weltaria.photo4nex.play;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 先进先出缓存: past its size the oldest entry is dropped. The pool threads put while the main
 * thread gets, so every member is synchronized. Dropped bitmaps are not recycled: a texture may
 * still be made from them.
 */
public class FIFOCache implements ICache {
	private int size;
	private final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
			// Eviction follows insertion order: get does not refresh an entry, and putting an
			// existing key keeps its place. At most one entry goes per new key, so lowering the
			// size through setSize trims the map over later puts, not at once.
			return size() > FIFOCache.this.size;
		}
	};

	public FIFOCache(int size) {
		this.size = size;
	}

	public synchronized void setSize(int size) {
		this.size = size;
	}

	public synchronized int getSize() {
		return size;
	}

	public synchronized Object get(String name) {
		return map.get(name);
	}

	public String getString(String name) {
		// A value of another type throws ClassCastException; a missing key gives null.
		return (String) get(name);
	}

	public Integer getInt(String name) {
		return (Integer) get(name);
	}

	public Long getLong(String name) {
		return (Long) get(name);
	}

	public Float getFloat(String name) {
		return (Float) get(name);
	}

	public Double getDouble(String name) {
		return (Double) get(name);
	}

	public Boolean getBoolean(String name) {
		return (Boolean) get(name);
	}

	public synchronized Object remove(String name) {
		return map.remove(name);
	}

	public synchronized void put(String name, Object value) {
		map.put(name, value);
	}

	public synchronized boolean contains(String name) {
		return map.containsKey(name);
	}

	public synchronized void flush() {
		map.clear();
	}
}
