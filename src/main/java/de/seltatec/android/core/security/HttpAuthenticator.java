package de.seltatec.android.core.security;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers HTTP authentication requests with the credentials from the settings; the downloads and
 * the channel index also build their Basic auth header from it.
 */
public class HttpAuthenticator extends Authenticator
{
    private final String username;
    private final String password;

    public HttpAuthenticator(String username, String password)
    {
        this.username = username;
        this.password = password;
    }

    @Override
    public PasswordAuthentication getPasswordAuthentication()
    {
        // A null password is answered as an empty one, so a user name alone still gives an answer.
        return new PasswordAuthentication(username, password != null ? password.toCharArray() : new char[0]);
    }
}
