/*
 * Holds one contact and its numbers as a mutable bean. Both lists start empty and the getters hand
 * out the live lists, so callers that add to them change this object. Several members are aliases:
 * hasPhoneNumber() returns the same int as getHasPhoneNumber(), getNickName() the same list as
 * getNickNameList(), and setContactId has an int and a long form writing the same field.
 */
package cn.gardario.vui.modes;

import java.util.ArrayList;

/**
 * A contact with its phone numbers.
 */
public class ContactInfo {

	private int id;
	private int contactId;
	private int contactType;
	private String displayName;
	private int photoId;
	private String quanpin;
	private int hasPhoneNumber;
	/**
	 * Empty by default; null only if setNickNameList is given null.
	 */
	private ArrayList<String> nickNameList = new ArrayList<String>();
	/**
	 * Filled through addPhone, addPhones or setPhones; the order of addition is kept.
	 */
	private ArrayList<PhoneNumberInfo> phones = new ArrayList<PhoneNumberInfo>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getContactId() {
		return contactId;
	}

	public void setContactId(int contactId) {
		this.contactId = contactId;
	}

	public int getContactType() {
		return contactType;
	}

	public void setContactType(int contactType) {
		this.contactType = contactType;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getPhotoId() {
		return photoId;
	}

	public void setPhotoId(int photoId) {
		this.photoId = photoId;
	}

	public String getQuanpin() {
		return quanpin;
	}

	public void setQuanpin(String quanpin) {
		this.quanpin = quanpin;
	}

	public int getHasPhoneNumber() {
		return hasPhoneNumber;
	}

	public void setHasPhoneNumber(int hasPhoneNumber) {
		this.hasPhoneNumber = hasPhoneNumber;
	}

	public ArrayList<String> getNickNameList() {
		return nickNameList;
	}

	public void setNickNameList(ArrayList<String> nickNameList) {
		this.nickNameList = nickNameList;
	}

	public ArrayList<PhoneNumberInfo> getPhones() {
		return phones;
	}

	/**
	 * Keeps the caller's list itself, so later addPhone or cleanPhone calls change that list too.
	 */
	public void setPhones(ArrayList<PhoneNumberInfo> phones) {
		this.phones = phones;
	}

	/**
	 * Narrows with a plain cast: values above Integer.MAX_VALUE wrap, e.g. 2147483648L is stored
	 * as -2147483648.
	 */
	public void setContactId(long contactId) {
		this.contactId = (int) contactId;
	}

	public int hasPhoneNumber() {
		return hasPhoneNumber;
	}

	public ArrayList<String> getNickName() {
		return nickNameList;
	}

	public void addPhone(PhoneNumberInfo phone) {
		phones.add(phone);
	}

	/**
	 * Appends after the existing entries, in the given order; a null list throws
	 * NullPointerException from addAll.
	 */
	public void addPhones(ArrayList<PhoneNumberInfo> morePhones) {
		phones.addAll(morePhones);
	}

	/**
	 * Empties the current list in place; a list handed in earlier through setPhones is the same
	 * object and is emptied too.
	 */
	public void cleanPhone() {
		phones.clear();
	}

}
