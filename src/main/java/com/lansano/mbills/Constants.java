/*
 * Holds app-wide state as public static fields that any class can read or overwrite. Every user
 * and currency field starts null except the Nigerian country code, which is fixed at "NG". The
 * four discount tables start as empty lists of string-to-string maps, so callers can add to them
 * without a null check.
 */
package com.lansano.mbills;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;

public class Constants {

	public static String userCountry = null;
	public static String userId =null;
	public static String userEmailId=null;
	public static Currency CourencyCode =null;
	public static String CountryCode =null;
	public static String courrencyAmount=null;
	public static String CurrencySymbol =null;
	public static String NigeriaCurrencySymbol =null;
	public static String NigeriaCountryCode ="NG";
	public static ArrayList<HashMap<String, String>> mobilediscount = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> datadiscount = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> dthdiscount = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> electricdiscount = new ArrayList<HashMap<String, String>>();
}
