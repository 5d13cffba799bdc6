package com.milavio.data.calllog;

import java.io.Serializable;

/**
 * No constructor: until setters run, strings are null, numbers 0 and flags false.
 */
public class CallLogData implements Serializable {

	/**
	 * Kept at 1 across changes, so only compatible field edits keep stored instances readable.
	 */
	private static final long serialVersionUID = 1L;

	/******************************************
	 * 				Members 				  *
	 ******************************************/
	private String _id;
	// phone number of the call
	private String _phoneNumber;
	// the type of the phone call
	private int _directionCode;
	// the date as timestamp
	private long _callDate;
	// the call duration
	private long _callDuration;
	// the phone type (Mobile, Work,..)
	private String _phoneType;
	// the name of the contact
	private String _contactName;
	// person id (phone)
	private long _contactId;
	// indicates if contact has photo
	private boolean _hasPhoto;
	// Is the phone number blocked by the user
	private boolean _blocked;
	
	/******************************************
	 * 			Setters and Getters  	      *
	 ******************************************/
	public String getId() {
		return _id;
	}
	/**
	 * A string id, unlike the long id in CallLogContact.
	 */
	public void setId(String id) {
		this._id = id;
	}
	public String getPhoneNumber() {
		return _phoneNumber;
	}
	public void setPhoneNumber(String number) {
		this._phoneNumber = number;
	}
	public int getDirectionCode() {
		return _directionCode;
	}
	/**
	 * Stored as given; no range check.
	 */
	public void setDirectionCode(int directionCode) {
		this._directionCode = directionCode;
	}

	public long getCallDate() {
		return _callDate;
	}
	public void setCallDate(long callDate) {
		// getFirstCallDate returns this value and uses -1 to mean no calls.
		this._callDate = callDate;
	}
	public long getCallDuration() {
		return _callDuration;
	}	
	public void setCallDuration(long duration) {
		this._callDuration = duration;
	}
	public String getPhoneType() {
		return _phoneType;
	}
	public void setPhoneType(String phoneType) {
		this._phoneType = phoneType;
	}
	public String getContactName() {
		return _contactName;
	}
	public void setContactName(String name) {
		this._contactName = name;
	}
	public long getContactId() {
		return _contactId;
	}
	public void setContactId(long contactId) {
		this._contactId = contactId;
	}
	public boolean hasPhoto() {
		return _hasPhoto;
	}
	public void setHasPhoto(boolean hasPhoto) {
		this._hasPhoto = hasPhoto;
	}
	public boolean isBlocked() {
		return _blocked;
	}
	/**
	 * Only a stored flag; nothing in this class acts on it.
	 */
	public void setBlocked(boolean blocked) {
		this._blocked = blocked;
	}
	
}
