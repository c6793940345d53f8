// Stand-in for the ad service's request (not the real ad library): it only holds what the app
// sets on it.
package com.google.ads;

public class AdRequest {

	public enum Gender { UNKNOWN, MALE, FEMALE }

	private Gender gender = Gender.UNKNOWN;

	public AdRequest setGender(Gender gender) {
		this.gender = gender;
		return this;
	}
}
