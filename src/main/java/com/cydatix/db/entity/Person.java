/*
 * Plain data holder for one person: a link to an account, sign-in tokens, profile text and an
 * active flag, plus one derived check, isStaging. The id stays 0 until setId is called, as the
 * test helpers do with the DAO's add result.
 */
package com.cydatix.db.entity;

import java.util.Date;

/**
 * A signed-in person of an account: the `person` table. A person whose redirect URI points at a
 * ".staging." host belongs to the staging system.
 */
public class Person {

    private int id;

    /**
     * Holds an account's id, which AccountDao_Impl.get looks up for each person in
     * LoginListAdapter.
     */
    private int accountId;

    private String username;

    /**
     * LoginListAdapter clears this flag on every person before setting it on the chosen one.
     */
    private boolean active;

    private String authToken;

    /**
     * Expiry of authToken. The test helpers set it to the current time plus a given offset.
     */
    private Date authTokenExpires;

    private String image;

    private String name;

    private String redirectUri;

    private String refreshToken;

    public int getId() {
        return id;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getUsername() {
        return username;
    }

    public boolean getActive() {
        return active;
    }

    public String getAuthToken() {
        return authToken;
    }

    public Date getAuthTokenExpires() {
        return authTokenExpires;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public boolean isStaging() {
        // The text must contain ".staging." with both dots: "a.staging.b" counts, while
        // "a-staging.b" does not. A null URI gives false.
        return redirectUri != null && redirectUri.contains(".staging.");
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setAuthTokenExpires(Date authTokenExpires) {
        this.authTokenExpires = authTokenExpires;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
