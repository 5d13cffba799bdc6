/*
 * Serializable record of one caller: number, name, spam flag, whether it exists on the server, and
 * the time it was created, all fixed at construction since there are no setters.
 */
package com.milavio.data.callerid;

import java.io.Serializable;

public class Caller implements Serializable {
	/*********************************************
	 * 			       Members 			         *
	 *********************************************/
	private static final long serialVersionUID = 1L;
	
	private String 	_number;
	private String  _name;
	private long 	_date;
	private boolean _spam;
	private boolean _existsInServer;
	
	/*********************************************
	 * 				    Constructor				 *
	 *********************************************/
	public Caller(String number, String name, boolean isSpam, boolean existsInServer){
		_number = number;
		_name   = name;
		_spam   = isSpam;
		_existsInServer = existsInServer;
		// The date is not passed in but taken from the system clock in milliseconds when the
		// object is built.
		_date = System.currentTimeMillis();
	}
	

	/*********************************************
	 * 			    Getters and Setters	         *
	 *********************************************/
	public String getNumber() {
		return _number;
	}
	public String getName() {
		return _name;
	}
	public long getDate() {
		return _date;
	}
	public boolean isSpam() {
		return _spam;
	}
	public boolean isExistsInServer() {
		return _existsInServer;
	}
}
