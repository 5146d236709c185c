/*
 * Plain holder for a user's name, password and permission map, with no checks on any value.
 */
package de.seltatec.android.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A logged-in user: the credentials and the permissions the login granted (permission id -> "1").
 */
public class User {

    private String userName;
    private String password;
    private Map<String, String> permissions = new HashMap<>();

    public String getUserName() {
        return userName;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public Map<String, String> getPermissions() {
        return permissions;
    }

    /**
     * The given map is kept as it is, not copied, so later changes by the caller show up here;
     * passing null makes getPermissions return null.
     */
    public void setPermissions(final Map<String, String> permissions) {
        this.permissions = permissions;
    }
}
