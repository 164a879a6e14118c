/*
 * Keyed object store with typed getters returning boxed values, plus a size setting, removal, a
 * membership test and flush.
 */
package com.weltaria.photo4nex.play;

/**
 * 缓存接口
 */
public interface ICache {
	void setSize(int size);
	int getSize();
	Object get(String name);
	String getString(String name);
	Integer getInt(String name);
	Long getLong(String name);
	Float getFloat(String name);
	Double getDouble(String name);
	Boolean getBoolean(String name);
	Object remove(String name);
	void put(String name, Object value);
	boolean contains(String name);
	void flush();
}
