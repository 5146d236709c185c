/*
 * Reads users.json from the server's data folder again on every lookup and picks the user whose
 * trimmed, case-insensitive username and exact password match. login and validateSubscriptions
 * build their XML answers by hand and escape values through StubServer.xmlEscape. A catalog gets
 * access only when its book is active, inside its valid dates and shares a subscription with the
 * user's list. newsletter checks the e-mail form, then the list against the newsletter.lists
 * setting, then an MD5 checksum over the joined fields, in that order, and answers 400, 400, 403
 * or 200 "OK".
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The user list (users.json): login, subscription validation of a user for books, and the
 * newsletter sign-up with its checksum.
 */
final class Accounts {

    private final StubServer server;

    Accounts(StubServer server) {
        this.server = server;
    }

    private JsonObject user(String username, String password) throws IOException {
        for (JsonElement e : JsonParser.parseString(StubServer.read(new File(server.dataDir(), "users.json"))).getAsJsonArray()) {
            JsonObject user = e.getAsJsonObject();
            if (Books.string(user, "username").equalsIgnoreCase(username.trim()) && Books.string(user, "password").equals(password)) {
                return user;
            }
        }
        return null;
    }

    private static List<String> list(JsonObject user, String name) {
        List<String> values = new ArrayList<>();
        for (JsonElement e : Books.array(user, name)) {
            values.add(e.getAsString());
        }
        return values;
    }

    /**
     * &lt;login&gt;&lt;success/&gt;&lt;permissions&gt;&lt;permission/&gt;...&lt;/permissions&gt;&lt;errorMessage/&gt;&lt;/login&gt;.
     * A refused login is answered with status 200 as well: on this host HttpURLConnection hands an
     * error body only for 404/410 to the app (FileNotFoundException), not for 401.
     */
    StubServer.Answer login(String username, String password) throws IOException {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<login>\n");
        JsonObject user = username.isBlank() ? null : user(username, password);
        x.append("  <success>").append(user != null).append("</success>\n  <permissions>\n");
        if (user != null) {
            for (String permission : list(user, "permissions")) {
                x.append("    <permission>").append(StubServer.xmlEscape(permission)).append("</permission>\n");
            }
        }
        x.append("  </permissions>\n  <errorMessage>");
        if (user == null) {
            x.append(username.isBlank() ? "Bitte geben Sie Ihren Benutzernamen und Ihr Passwort ein."
                    : "Benutzername oder Passwort ist falsch.");
        }
        x.append("</errorMessage>\n</login>\n");
        return StubServer.Answer.xml(x.toString());
    }

    /**
     * Validates the posted form field "data" (&lt;subscriptions&gt;&lt;login&gt;username, password,
     * app&lt;/login&gt;&lt;catalogs&gt;&lt;catalog id version&gt;...). success = the user is known;
     * per catalog access = the user holds one of the book's subscriptions.
     */
    StubServer.Answer validateSubscriptions(String data) throws IOException {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return StubServer.Answer.text(400, "text/plain", "Ungültige Anfrage: " + e.getMessage());
        }
        JsonObject user = user(text(doc, "username"), text(doc, "password"));
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<subscriptions>\n");
        x.append("  <success>").append(user != null).append("</success>\n  <catalogs>\n");
        NodeList catalogs = doc.getElementsByTagName("catalog");
        for (int i = 0; user != null && i < catalogs.getLength(); i++) {
            String id = ((Element) catalogs.item(i)).getAttribute("id");
            Books.Book book = server.books.book(id);
            boolean access = false;
            if (book != null && book.validNow()) {
                for (String subscription : book.subscriptions) {
                    access |= list(user, "subscriptions").contains(subscription);
                }
            }
            x.append("    <catalog id=\"").append(StubServer.xmlEscape(id)).append("\" access=\"").append(access).append("\"/>\n");
        }
        x.append("  </catalogs>\n</subscriptions>\n");
        return StubServer.Answer.xml(x.toString());
    }

    private static String text(Document doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    /**
     * Newsletter sign-up: checksum = md5("email" + email + "liste" + liste + "code" + secret), lower-case
     * hex. Answers "OK", or an error text with status 400/403.
     */
    StubServer.Answer newsletter(String email, String liste, String checksum) {
        if (!email.matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")) {
            return StubServer.Answer.text(400, "text/plain", "Die E-Mail-Adresse ist ungültig.");
        }
        if (!Arrays.asList(server.settings.getProperty("newsletter.lists", "").split(",")).contains(liste)) {
            return StubServer.Answer.text(400, "text/plain", "Unbekannte Liste: " + liste);
        }
        String expected = md5("email" + email + "liste" + liste + "code" + server.settings.getProperty("newsletter.secret"));
        if (!expected.equals(checksum)) {
            return StubServer.Answer.text(403, "text/plain", "Die Prüfsumme ist ungültig.");
        }
        return StubServer.Answer.text(200, "text/plain", "OK");
    }

    static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
