package com.vallenex.android.throwables;

/**
 * Extends Throwable rather than Exception, so catch blocks for Exception do not catch it.
 */
public class CalledFromWrongThreadException extends Throwable {

	private static final long serialVersionUID = 1L;

	public CalledFromWrongThreadException(String msg) {
		super(msg);
	}
}
