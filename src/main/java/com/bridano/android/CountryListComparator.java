/*
 * Orders countries by display name with String.compareTo, which is case-sensitive.
 */
package com.bridano.android;

import java.util.Comparator;

class CountryListComparator implements Comparator<CountryListElement> {
    public int compare(CountryListElement object1, CountryListElement object2) {
        return object1.country_name.compareTo(object2.country_name);
    }
}
