/*
 * Holds one shipping country with its state names, and the label and required flag for the address
 * form's state field. The fields have no setters or constructor, so their values can only arrive
 * by deserialization.
 */
package com.renravel.sdk.common.tos;

import java.io.Serializable;
import java.util.List;

/**
 * A country a product ships to, with its states and whether the address form must ask for one.
 */
public class ProductCountry implements Serializable {
    private static final long serialVersionUID = 2861370516642519270L;
    private String name;
    /**
     * toString prints this list with the list's own toString.
     */
    private List<String> states;
    private String stateFieldLabel;
    /**
     * This is a primitive, so it stays false unless the data sets it.
     */
    private boolean stateFieldMandatory;

    public String getName() {
        return name;
    }

    public List<String> getStates() {
        return states;
    }

    public String getStateFieldLabel() {
        return stateFieldLabel;
    }

    public boolean isStateFieldMandatory() {
        return stateFieldMandatory;
    }

    @Override
    public String toString() {
        return "ProductCountry{" +
                "name='" + name + '\'' +
                ", states=" + states +
                ", stateFieldLabel='" + stateFieldLabel + '\'' +
                ", stateFieldMandatory=" + stateFieldMandatory +
                '}';
    }
}
