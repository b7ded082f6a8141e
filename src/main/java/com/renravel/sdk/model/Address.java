package com.renravel.sdk.model;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A shipping or billing address. Gson reads and writes it with the field names as JSON keys.
 */
public class Address {
    public String name;
    public String address;
    public String city;
    public String state;
    public String country;
    public String zipCode;
    public String phoneNumber;

    public Address() {
    }

    public Address(String name, String address, String city, String state, String country, String zipCode, String phoneNumber) {
        this.name = name;
        this.address = address;
        this.city = city;
        this.state = state;
        this.country = country;
        this.zipCode = zipCode;
        this.phoneNumber = phoneNumber;
    }

    /**
     * A new mutable map keyed by the field names.
     */
    public Map<String, String> getDictionary() {
        Map<String, String> result = new HashMap<String, String>();
        result.put("name", name);
        result.put("address", address);
        result.put("city", city);
        result.put("state", state);
        result.put("country", country);
        result.put("zipCode", zipCode);
        result.put("phoneNumber", phoneNumber);
        return result;
    }

    /**
     * True when no field holds any non-blank text.
     */
    public boolean isEmpty() {
        return isBlank(name) && isBlank(address) && isBlank(city) && isBlank(state) && isBlank(country) &&
                isBlank(zipCode) && isBlank(phoneNumber);
    }

    /**
     * The rules of the payment-and-details form: a first and last name, a phone of 10-15 digits
     * (or - and +), and a non-blank address, city and zip code. Text is trimmed and compared
     * ignoring case, as the form does.
     */
    public boolean isValid() {
        return matches("^[a-zA-Z]+ [a-zA-Z]+.+$", name) && matches("^[0-9-1+]{10,15}$", phoneNumber) &&
                !isBlank(address) && !isBlank(city) && !isBlank(zipCode);
    }

    private static boolean matches(String regEx, String value) {
        return value != null && Pattern.compile(regEx, Pattern.CASE_INSENSITIVE).matcher(value.trim()).matches();
    }

    private static boolean isBlank(String value) {
        return value == null || TextUtils.isEmpty(value.trim());
    }

    @Override
    public String toString() {
        return "Address{" +
                "name='" + name + '\'' +
                ", address='" + address + '\'' +
                ", city='" + city + '\'' +
                ", state='" + state + '\'' +
                ", country='" + country + '\'' +
                ", zipCode='" + zipCode + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                '}';
    }
}
