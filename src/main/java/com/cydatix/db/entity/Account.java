/*
 * Holds an account's branding and settings as plain nullable strings, and turns the stored hex
 * colour strings into Android colour ints for the navigation bar, status bar and primary colour.
 * Each of the three colour methods puts "#" in front of the stored value and parses it. It falls
 * back to a colour resource when the value is blank or cannot be parsed, and for the unparseable
 * case it also writes a warning to Crashlytics. The setters do no validation, so colour strings
 * are expected without a leading "#".
 */
package com.cydatix.db.entity;

import android.content.Context;
import android.graphics.Color;

import com.cydatix.connect.R;
import com.cydatix.helpers.Helper_Firebase;
import com.cydatix.helpers.Helper_Util;

import org.apache.commons.lang3.StringUtils;

public class Account {

    /**
     * Theme name constants; themeName is a free string and nothing in this class checks it against
     * these values.
     */
    public static final String THEME_DARK = "DARK";
    public static final String THEME_MEDIUM = "MEDIUM";
    public static final String THEME_LIGHT = "LIGHT";

    private String emblem;

    private String foregroundColor;

    private int id;

    private String identifier;

    private String name;

    private String navigationBarColor;

    private String primaryColor;

    private String secondaryColor;

    private String statusBarColor;

    private String tertiaryColor;

    private String themeName;

    private String url;


    public String getEmblem() {
        return emblem;
    }

    public String getForegroundColor() {
        return foregroundColor;
    }

    public int getId() {
        return id;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * With getReal true every ".staging" substring is removed, so "club.staging" becomes "club",
     * and identifier must be non-null in that branch; with getReal false the raw value is
     * returned, null included.
     */
    public String getIdentifier(boolean getReal) {
        if (getReal) {
            return identifier.replace(".staging", "");
        } else {
            return identifier;
        }
    }

    public String getName() {
        return name;
    }

    /**
     * A stored "1a2b3c" is parsed as "#1a2b3c". A blank value falls back to
     * defaultNavigationBarColor, and so does a value such as "zz" that makes parseColor throw. If
     * that resource cannot be found, Helper_Util.getColor yields 0.
     */
    public int getNavigationBarColor(Context context) {
        int colorInt;
        String colorHex = this.getNavigationBarColor();
        try {
            if (!StringUtils.isBlank(colorHex)) {
                colorInt = Color.parseColor("#" + colorHex);
            } else {
                colorInt = Helper_Util.getColor(context.getResources(), R.color.defaultNavigationBarColor, null);
            }
        } catch (IllegalArgumentException ex) {
            Helper_Firebase.log_w("UIException", "Invalid navigation bar colour: " + colorHex);
            colorInt = Helper_Util.getColor(context.getResources(), R.color.defaultNavigationBarColor, null);
        }
        return colorInt;
    }

    public String getNavigationBarColor() {
        return navigationBarColor;
    }

    public int getPrimaryColor(Context context) {
        int colorInt;
        String colorHex = this.getPrimaryColor();
        try {

            if (!StringUtils.isBlank(colorHex)) {
                // Only the six-character value "ffffff", in any letter case such as "FFFFFF", is
                // swapped for the light grey "e3e3e3" before parsing; every other value passes
                // through unchanged.
                if (colorHex.toLowerCase().equals("ffffff")) {
                    colorHex = "e3e3e3";
                }

                colorInt = Color.parseColor("#" + colorHex);
            } else {
                // A blank primary colour and a parse failure both fall back to R.color.blue.
                colorInt = Helper_Util.getColor(context.getResources(), R.color.blue, null);
            }

        } catch (IllegalArgumentException ex) {
            Helper_Firebase.log_w("UIException", "Invalid brand colour: " + colorHex);
            colorInt = Helper_Util.getColor(context.getResources(), R.color.blue, null);
        }
        return colorInt;
    }


    public String getPrimaryColor() {
        return this.primaryColor;
    }

    public String getSecondaryColor() {
        return secondaryColor;
    }

    /**
     * Follows the navigation bar colour method exactly, with defaultStatusBarColor as the
     * fallback.
     */
    public int getStatusBarColor(Context context) {
        int colorInt;
        String colorHex = this.getStatusBarColor();
        try {
            if (!StringUtils.isBlank(colorHex)) {
                colorInt = Color.parseColor("#" + colorHex);
            } else {

                colorInt = Helper_Util.getColor(context.getResources(), R.color.defaultStatusBarColor, null);
            }
        } catch (IllegalArgumentException ex) {
            Helper_Firebase.log_w("UIException", "Invalid status bar colour: " + colorHex);
            colorInt = Helper_Util.getColor(context.getResources(), R.color.defaultStatusBarColor, null);
        }
        return colorInt;
    }

    public String getStatusBarColor() {
        return statusBarColor;
    }

    public String getTertiaryColor() {
        return tertiaryColor;
    }

    public String getThemeName() {
        return themeName;
    }

    public String getUrl() {
        return url;
    }

    public void setEmblem(String emblem) {
        this.emblem = emblem;
    }

    public void setForegroundColor(String foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNavigationBarColor(String navigationBarColor) {
        this.navigationBarColor = navigationBarColor;
    }

    public void setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
    }

    public void setSecondaryColor(String secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    public void setStatusBarColor(String statusBarColor) {
        this.statusBarColor = statusBarColor;
    }

    public void setTertiaryColor(String tertiaryColor) {
        this.tertiaryColor = tertiaryColor;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
