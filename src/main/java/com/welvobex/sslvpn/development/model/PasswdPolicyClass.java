/*
 * Serializable holder for a password policy made of fourteen int settings, each stored exactly as
 * given with no range or consistency checks. The last eight settings form four pairs, each a
 * setting plus its size value: number, upper-case letters, lower-case letters and special
 * characters. Most fields have both a getter and a setter; passChange, passWarning and firstLogin
 * have setters only.
 */
package com.welvobex.sslvpn.development.model;

import java.io.Serializable;

public class PasswdPolicyClass implements Serializable {

	/**
	 * The fixed value keeps earlier serialized copies readable as long as the fields keep
	 * compatible types.
	 */
	private static final long serialVersionUID = 1L;

	private int passMin;
	private int passMax;
	/**
	 * This field, passWarning and firstLogin have setters only, so values written into them cannot
	 * be read back through this class.
	 */
	private int passChange;
	private int passWarning;
	private int firstLogin;
	private int samePass;
	/**
	 * The class never checks a pair against passMin or passMax, so a size larger than the maximum
	 * length is stored unchanged.
	 */
	private int number;
	private int numberSize;
	private int upLetter;
	private int upLetterSize;
	private int lowLetter;
	private int lowSize;
	private int speLetter;
	private int speSize;

	public int getPassMin() {
		return passMin;
	}
	public void setPassMin(int passMin) {
		this.passMin = passMin;
	}
	public int getPassMax() {
		return passMax;
	}
	public void setPassMax(int passMax) {
		this.passMax = passMax;
	}
	public void setPassChange(int passChange) {
		this.passChange = passChange;
	}
	public void setPassWarning(int passWarning) {
		this.passWarning = passWarning;
	}
	public void setFirstLogin(int firstLogin) {
		this.firstLogin = firstLogin;
	}
	public int getSamePass() {
		return samePass;
	}
	public void setSamePass(int samePass) {
		this.samePass = samePass;
	}
	public int getNumber() {
		return number;
	}
	public void setNumber(int number) {
		this.number = number;
	}
	public int getNumberSize() {
		return numberSize;
	}
	public void setNumberSize(int numberSize) {
		this.numberSize = numberSize;
	}
	public int getUpLetter() {
		return upLetter;
	}
	public void setUpLetter(int upLetter) {
		this.upLetter = upLetter;
	}
	public int getUpLetterSize() {
		return upLetterSize;
	}
	public void setUpLetterSize(int upLetterSize) {
		this.upLetterSize = upLetterSize;
	}
	public int getLowLetter() {
		return lowLetter;
	}
	public void setLowLetter(int lowLetter) {
		this.lowLetter = lowLetter;
	}
	public int getLowSize() {
		return lowSize;
	}
	public void setLowSize(int lowSize) {
		this.lowSize = lowSize;
	}
	public int getSpeLetter() {
		return speLetter;
	}
	public void setSpeLetter(int speLetter) {
		this.speLetter = speLetter;
	}
	public int getSpeSize() {
		return speSize;
	}
	public void setSpeSize(int speSize) {
		this.speSize = speSize;
	}
}
