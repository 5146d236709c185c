/*
 * Base class for login backends. It keeps the JSON configuration, the login options and the login
 * dialog's class name, and leaves signing in, sessions, logout, cache clearing and the dialog
 * itself to subclasses. Because it is a java.util.Observable, a subclass must call setChanged()
 * before notifyObservers(), or observers are not told.
 */
package de.seltatec.android.login;

import androidx.fragment.app.FragmentManager;

import de.seltatec.android.model.User;

import java.util.Map;
import java.util.Observable;

import org.json.JSONObject;

/**
 * Signs users in against the publisher's server; observers are told when the user changes.
 */
public abstract class LoginProvider extends Observable
{
    protected JSONObject	config;
    protected JSONObject	loginOptions;
    private String			loginDialogClassName;

    public void setParameters(JSONObject config)
    {
        this.config = config;
    }

    /**
     * Stores the name returned by getLoginDialogClassName; it is kept as a plain string and not
     * checked here.
     */
    public void setControllerClass(String loginDialogClassName)
    {
        this.loginDialogClassName = loginDialogClassName;
    }

    public String getLoginDialogClassName()
    {
        return loginDialogClassName;
    }

    public void setLoginOptions(JSONObject loginOptions)
    {
        this.loginOptions = loginOptions;
    }

    public abstract User getCurrentUser();

    public abstract void login(Map<String, Object> args) throws Exception;

    public abstract void createUserSession(String username, String password, String cookie, Map<String, String> permissions);

    public abstract void logout();

    public abstract void clearCache(JSONObject profile);

    public abstract void showLoginDialog(FragmentManager fm, Runnable runnable);
}
