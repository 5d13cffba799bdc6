/*
 * Serializable contact entry for the call log: id, name, number, phone type, how often it was
 * contacted and whether it has a photo. Id, name, number and phone type can be changed through
 * setters.
 */
package com.milavio.data.calllog;

import java.io.Serializable;

public class CallLogContact implements Serializable {
	
	/*************************************************
	 * 				      Members 					 *
	 *************************************************/
	private long 	_id;
	private String 	_name;
	private String 	_number;
	private String 	_phoneType;
	/**
	 * Set only by the constructor; there is no setter, so it stays fixed for the object's life.
	 */
	private int 	_timesContacted;
	/**
	 * Also set only in the constructor and read through hasPhoto.
	 */
	private boolean _hasPhoto;
	
	/*************************************************
	 * 			       Constructor			         * 
	 *************************************************/
	public CallLogContact(long id, String name, String number, String phoneType, int timesContacted, boolean hasPhoto){
		_id = id;
		_name = name;
		_number = number;
		_phoneType = phoneType;
		_timesContacted = timesContacted;
		_hasPhoto = hasPhoto;
	}
	
	/*************************************************
	 * 					Setters and Getters			 *
	 *************************************************/
	public long getId() {
		return _id;
	}
	public void setId(long id) {
		this._id = id;
	}
	public String getName() {
		return _name;
	}
	public void setName(String name) {
		this._name = name;
	}
	public String getNumber() {
		return _number;
	}
	public void setNumber(String number) {
		this._number = number;
	}
	public int getTimesContacted() {
		return _timesContacted;
	}
	public boolean hasPhoto() {
		return _hasPhoto;
	}
	public String getPhoneType() {
		return _phoneType;
	}
	public void setPhoneType(String phoneType) {
		this._phoneType = phoneType;
	}
}
