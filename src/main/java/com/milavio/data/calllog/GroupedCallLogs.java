/*
 * Collects the CallLogData entries for one phone number together with the display data for that
 * group: title, subtitle, direction image ids, contact id, photo flag, phone type and an
 * identified flag. The entry list can be set whole or built up one entry at a time, and
 * getFirstCallDate reads the date from its last entry.
 */
package com.milavio.data.calllog;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupedCallLogs implements Serializable {
	/********************************************
	 * 		All the calls for a specific number *
	 ********************************************/
	private static final long serialVersionUID = 1L;

	//The phone number of the contact
	private String 	_phoneNumber;
	
	//The name of the contact
	private String 	_title;

	//list of calls made with this contact
	private ArrayList<CallLogData> _callLogsList; 
	
	//Second row of data (e.g. mobile 2:23 AM)
	private String 	_subtitle;
	
	private ArrayList<Integer> _directionImageIds;
	
	private long	_contactId;
	private boolean _hasPhoto;

	private String 	_phoneType;	
	
	/**
	 * Defaults to false until set.
	 */
	private boolean _identifiedBySimpler;
				
	/************************************************
	 * 					Getters and Setters			*
	 ************************************************/	

	public String getPhoneType() {
		return _phoneType;
	}
	public void setPhoneType(String phoneType) {
		this._phoneType = phoneType;
	}
	public ArrayList<CallLogData> getCallLogsList() {
		return _callLogsList;
	}
	public void setCallLogsList(ArrayList<CallLogData> phones) {
		// Stores the given list itself, so later changes to it show here and addCallLog appends to
		// it.
		this._callLogsList = phones;
	}
	public String getTitle() {
		return _title;
	}
	public void setTitle(String title) {
		this._title = title;
	}
	public String getSubtitle() {
		return _subtitle;
	}
	public void setSubtitle(String subtitle) {
		this._subtitle = subtitle;
	}	
	public ArrayList<Integer> getDirectionImageIds() {
		return _directionImageIds;
	}
	public void setDirectionImageIds(ArrayList<Integer> imagesIds) {
		this._directionImageIds = imagesIds;
	}
	public void addCallLog(CallLogData callLog) {
		// Lazily creates the list, so a group that never had a list set can still take entries;
		// getCallLogsList returns null until then.
		if(this._callLogsList == null){
			this._callLogsList = new ArrayList<CallLogData>();
		}		
		this._callLogsList.add(callLog);
	}
	public String getPhoneNumber() {
		return _phoneNumber;
	}
	public void setPhoneNumber(String _phoneNumber) {
		this._phoneNumber = _phoneNumber;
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
	public long getFirstCallDate(){
		// Reads the last entry's date, which is the earliest only if entries were added newest
		// first.
		if(_callLogsList!=null && !_callLogsList.isEmpty()){
			// the date of the last call log in the list
			return _callLogsList.get(_callLogsList.size()-1).getCallDate();
		}
		else{
			// Returns -1 for a null or empty list, so callers must check it before treating it as
			// a timestamp.
			return -1;
		}
	}
	public void setCallLogIcons(){
	}
	public boolean isIdentifiedBySimpler() {
		return _identifiedBySimpler;
	}
	public void setIdentifiedBySimpler(boolean _identifiedBySimpler) {
		this._identifiedBySimpler = _identifiedBySimpler;
	}
}
