package com.vallenex.android.throwables;

public class RemoteSchedulerException extends Exception {

	/**
	 * Identifies which remote scheduler call failed.
	 */
	public enum Service {LOGIN, LIST_DVR, LIST_TASKS, LIST_CHANNELS, CREATE_SCHEDULE, REMOVE_SCHEDULE}
	
	private static final long serialVersionUID = 1L;
	
	private Service mService;
	private int mErrorCode;
	private Object mData;
	
	public RemoteSchedulerException( Exception e ) {
		super( e );
	}
	
	public RemoteSchedulerException( String str ) {
		super( str );
	}
	
	public RemoteSchedulerException( Service service, int errorCode ) {
		// The detail message reads like "LOGIN:401".
		super( service.name() + ":" + errorCode );
		mService = service;
		mErrorCode = errorCode;
		mData = null;
	}
	
	public RemoteSchedulerException( Service service, int errorCode, Object data ) {
		this( service, errorCode );
		mData = data;
	}
	
	public Service getService() {
		return mService;
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	public Object getData() {
		return mData;
	}
	
	@Override
	public String toString() {
		// Appends the optional payload, printed as "null" when none was given.
		return super.toString() + " DATA: " + mData;
	}
}
