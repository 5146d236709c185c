/*
 * Reads a login response with Android SAX listeners into a User. The text of <success> must be
 * exactly "true", each <permissions><permission> text is added as a permission key with value "1",
 * and <errorMessage> keeps the server's failure text. Parse errors are only logged, so a malformed
 * document ends as a failed login. The exception then carries the server message, or a fixed
 * default text when that is blank.
 */
package de.seltatec.android.core.xml;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import de.seltatec.android.model.User;

import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;

public class DefaultLoginParser implements LoginParser {

    private final InputStream inputStream;

    @Override
    public User parseLogin() throws Exception {
        User user = new User();

        // One-element arrays let the anonymous listeners write results back, because captured
        // locals must be final.
        final boolean[] success = {
                false
        };
        final String[] error = {
                ""
        };

        RootElement root = new RootElement("login");
        Element success_el = root.getChild("success");
        success_el.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Compared case-sensitively, so "True" counts as failure.
                success[0] = body.equals("true");
            }
        });

        Element permissionsEl = root.getChild("permissions").getChild("permission");

        permissionsEl.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // A repeated permission just sets the same key again.
                user.getPermissions().put(body, "1");
            }
        });

        Element errorEl = root.getChild("errorMessage");
        errorEl.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                error[0] = body;
            }
        });
        try {
            Xml.parse(this.inputStream, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Throwable t) {
            Log.e("SELTATEC", "error parsing login result: " + Log.getStackTraceString(t));
        }
        // Checked after parsing, so a missing <success> element also fails.
        if (!success[0]) {
            String errorMessage = StringUtils.isBlank(error[0]) ? "Ihre Anmeldung war leider nicht erfolgreich. Bitte überprüfen Sie Ihre Anmeldedaten." : error[0];
            throw new Exception(errorMessage);
        }

        return user;
    }

    public DefaultLoginParser(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
