/*
 * Holds one country's code and display name for the country picker list.
 */
package com.bridano.android;

public class CountryListElement {
    public String country_code;
    public String country_name;

    public CountryListElement(String code, String name) {
        country_code = code;
        country_name = name;
    }
}
