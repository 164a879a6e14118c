/*
 * Receives the IBody through compled once its load finishes, along with progress sizes and an
 * isActive flag.
 */
package com.weltaria.photo4nex.play;

public interface IResourceLoadListener {
	void compled(IBody body, boolean cashed);
	boolean isActive();
	void setTotalSize(int size);
	void setLoadedSize(int size);
}
