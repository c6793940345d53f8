package com.lansano.country;

/**
 * Callback fired when a country is picked, with its name and ISO 3166 country code.
 */
public interface CountryPickerListener {

    /**
     * onSelectCountry event
     *
     * @param name country name
     * @param code ISO 3166 two-letter country code
     */
    public void onSelectCountry(String name, String code);

}
