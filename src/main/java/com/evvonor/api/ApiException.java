/*
 * Carries a failure from the API layer as an exception, with an optional HTTP-style status code.
 * The status code is set only by the two constructors that take one, so getStatusCode returns -1
 * for every other way of building it.
 */
package com.evvonor.api;

/**
 * API  异常处理类
 */
public class ApiException extends Exception {
	
	/**
	 * Sentinel -1 means no status code was supplied.
	 */
	private int statusCode = -1;
	
	/**
	 * 序列号
	 */
	private static final long serialVersionUID = -2623309261327598087L;

	
	/**
	 * 构造器（信息）
	 * @param msg
	 */
	public ApiException(String msg) {
		super(msg);
	}
	
	/**
	 * 构造器（异常）
	 * @param cause
	 */
	public ApiException(Exception cause) {
		super(cause);
	}
	
	/**
	 * 构造器（信息和状态码）
	 * @param msg
	 */
	public ApiException(String msg, int statusCode){
		super(msg);
		this.statusCode = statusCode;
	}
	
	/**
	 * 构造器（信息和异常）
	 * @param cause
	 */
	public ApiException(String msg, Exception cause) {
		super(msg, cause);
	}
	
	/**
	 * 构造器（信息 异常  状态码） 
	 * @param msg
	 * @param cause
	 * @param statusCode
	 */
	public ApiException(String msg, Exception cause, int statusCode) {
		super(msg, cause);
		this.statusCode = statusCode;
	}

	/**
	 * 取得状态码
	 */
	public int getStatusCode(){
		// Returns -1 unless a constructor with a statusCode argument was used.
		return this.statusCode;
	}
}
