package com.vallenex.android.throwables;

public class EdgeCommException extends Exception {

	private static final long serialVersionUID = 1L;
	private EdgeCommError error;
	
	public EdgeCommException( Exception e ) {
		super( e );
	}

	public EdgeCommException(String str) {
		super(str);
	}
	
	/**
	 * No detail message is set; callers read the details through getError().
	 */
	public EdgeCommException(EdgeCommError error) {
		this.error = error;
	}

	public EdgeCommError getError() {
		return error;
	}

	public void setError(EdgeCommError error) {
		this.error = error;
	}
}
