/*
 * Holds one phone number as a mutable bean: every field is private with a matching getter and
 * setter, ints default to 0 and strings to null.
 */
package cn.gardario.vui.modes;

/**
 * One phone number of a contact.
 */
public class PhoneNumberInfo {

	/**
	 * Stored on its own; nothing here ties it to a ContactInfo or checks that they match.
	 */
	private int contactId;
	private int contactType;
	private String number;
	/**
	 * A second number string kept beside number; neither is derived from the other here.
	 */
	private String rawNumber;
	private int type;
	private String label;
	/**
	 * Ints rather than booleans; this class gives no meaning to their values and only stores what
	 * the setters receive.
	 */
	private int primaryValue;
	private int superPrimaryValue;
	/**
	 * Free text, null until set; no lookup happens here.
	 */
	private String attribution;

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

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getRawNumber() {
		return rawNumber;
	}

	public void setRawNumber(String rawNumber) {
		this.rawNumber = rawNumber;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getPrimaryValue() {
		return primaryValue;
	}

	public void setPrimaryValue(int primaryValue) {
		this.primaryValue = primaryValue;
	}

	public int getSuperPrimaryValue() {
		return superPrimaryValue;
	}

	public void setSuperPrimaryValue(int superPrimaryValue) {
		this.superPrimaryValue = superPrimaryValue;
	}

	public String getAttribution() {
		return attribution;
	}

	public void setAttribution(String attribution) {
		this.attribution = attribution;
	}

}
