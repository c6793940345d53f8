package com.lansano.country;

/**
 * Callback fired when a country is picked, with its phone code and name.
 */
public interface CountryPickerListener {

    /**
     * onSelectCountry event
     *
     * @param phoneCode phone code value
     * @param name      country name
     */
    public void onSelectCountry(String phoneCode, String name);

}
