package com.renravel.sdk.mictures;

import com.renravel.sdk.core.appconfig.AppConfig;

import java.io.Serializable;

/**
 * Lists the three states a micture can be in, each holding display text looked up once, through
 * AppConfig.mbText, when the enum is first loaded.
 */
public enum MictureStatus implements Serializable {
    found("mbuy_mictures_section_found"),
    not_found("mbuy_mictures_section_not_found"),
    processing("mbuy_mictures_section_processing");

    private String displayString;

    MictureStatus(String displayStringId) {
        displayString = AppConfig.mbText(displayStringId);
    }

    public String getDisplayString() {
        return displayString;
    }
}
