package com.weltaria.photo4nex.utils;

/**
 * Callbacks that NetworkWeakAsyncTask invokes before its task, after it, and on failure.
 */
public interface INetworkAsyncTaskListener {
	void handException(Exception e, Object[] params);
	void beforeAsync();
	void endAsync(Object result);
}
