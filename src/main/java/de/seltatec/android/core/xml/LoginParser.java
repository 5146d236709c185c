package de.seltatec.android.core.xml;

import de.seltatec.android.model.User;

/**
 * Reads a login answer (implementations take the answer's InputStream in their constructor);
 * throws with the server's message when the login was refused.
 */
public interface LoginParser {

    /**
     * Declared to throw any Exception, so callers must catch broadly and treat every exception as
     * a failed login.
     */
    User parseLogin() throws Exception;
}
