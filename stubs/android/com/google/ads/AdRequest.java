// Stand-in for the ad service's request (not the real ad library): it takes what the app sets on it
// and, like the banner, does nothing with it.
package com.google.ads;

public class AdRequest {

	public enum Gender { UNKNOWN, MALE, FEMALE }

	public AdRequest setGender(Gender gender) {
		return this;
	}
}
