/*
 * Holds one country entry: a string resource id for its name, a numeric code, a drawable id for
 * its flag and a two-letter text code, read through getters and replaceable through setters.
 * CountriesCustomAdapter reads the name, code and flag to draw each row.
 */
package com.dalratix.android.izitalk;

public class CountryCallingCode {
	private int nameResId;
	private int code;
	private int flagResId;
	private String isoCode;
	
	public CountryCallingCode(int nameResId, int code, int flagResId, String isoCode) {
		this.nameResId = nameResId;
		this.code = code;
		this.flagResId = flagResId;
		this.isoCode = isoCode;
	}

	public int getCode() {
		return code;
	}

	public int getFlagResId() {
		return flagResId;
	}

	public String getIsoCode() {
		return isoCode;
	}

	public int getNameResId() {
		return nameResId;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setFlagResId(int flagResId) {
		this.flagResId = flagResId;
	}

	public void setIsoCode(String isoCode) {
		this.isoCode = isoCode;
	}

	public void setNameResId(int nameResId) {
		this.nameResId = nameResId;
	}
}
