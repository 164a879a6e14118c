/*
 * A runtime exception built from a message, a cause, or both, each passed straight to
 * RuntimeException.
 */
package com.weltaria.photo4nex.utils;

/**
 * Unchecked, so the services' methods declare no throws.
 */
public class ApplicationException extends RuntimeException {

	public ApplicationException(String detailMessage) {
		super(detailMessage);
	}

	public ApplicationException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ApplicationException(Throwable throwable) {
		super(throwable);
	}
}
