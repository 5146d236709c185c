package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The news slider (slider.json, one list per language) and the RSS feeds (rss/&lt;channel&gt;.json).
 * Dates are given in the data as days from the server start, so some items are current, some
 * expired and some lie ahead.
 */
final class Feeds {

    private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";
    private static final String KIOSK_NS = "urn:kiosk:rss";

    private final StubServer server;

    Feeds(StubServer server) {
        this.server = server;
    }

    /**
     * The slider of one language: &lt;newsslider&gt;&lt;slider&gt;&lt;item&gt;... with dates as
     * yyyy-MM-dd'T'HH:mm:ssZ.
     */
    String slider(String lang, String base) throws IOException {
        JsonObject all = JsonParser.parseString(StubServer.read(new File(server.dataDir(), "slider.json"))).getAsJsonObject();
        if (!all.has(lang.toLowerCase(Locale.ROOT))) {
            return null;
        }
        SimpleDateFormat format = utc("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<newsslider>\n  <slider>\n");
        for (JsonElement element : all.getAsJsonArray(lang.toLowerCase(Locale.ROOT))) {
            JsonObject item = element.getAsJsonObject();
            x.append("    <item>\n");
            for (String name : new String[] {"id", "position", "type", "title", "category", "color", "imageUrl", "imageBackgroundUrl", "buttonTitle", "objectId"}) {
                if (item.has(name)) {
                    field(x, name, StubServer.substitute(Books.string(item, name), base));
                }
            }
            field(x, "validFrom", format.format(new Date(server.relative(item.get("validFromDays").getAsDouble()))));
            field(x, "validTo", format.format(new Date(server.relative(item.get("validToDays").getAsDouble()))));
            x.append("    </item>\n");
        }
        x.append("  </slider>\n</newsslider>\n");
        return x.toString();
    }

    /**
     * One channel as RSS 2.0. pubDate in the item's pubFormat ("iso": yyyy-MM-dd'T'HH:mm:ss'Z',
     * else RFC 822); validFrom/validTo (RFC 822) and the location and contact fields as
     * kiosk:* extension elements.
     */
    String rss(String channel, String base) throws IOException {
        if (!channel.matches("[A-Za-z0-9_-]+")) {
            return null;
        }
        File file = new File(server.dataDir(), "rss/" + channel + ".json");
        if (!file.isFile()) {
            return null;
        }
        JsonObject feed = JsonParser.parseString(StubServer.read(file)).getAsJsonObject();
        SimpleDateFormat iso = utc("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        SimpleDateFormat rfc822 = utc("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        x.append("<rss version=\"2.0\" xmlns:content=\"").append(CONTENT_NS).append("\" xmlns:kiosk=\"").append(KIOSK_NS).append("\">\n");
        x.append("  <channel>\n");
        x.append("    <title>").append(esc(Books.string(feed, "title"))).append("</title>\n");
        x.append("    <link>").append(esc(base + "/rss/" + channel + ".xml")).append("</link>\n");
        x.append("    <description>").append(esc(Books.string(feed, "description"))).append("</description>\n");
        x.append("    <language>de-de</language>\n");
        for (JsonElement element : Books.array(feed, "items")) {
            JsonObject item = element.getAsJsonObject();
            x.append("    <item>\n");
            x.append("      <guid isPermaLink=\"false\">").append(esc(Books.string(item, "guid"))).append("</guid>\n");
            x.append("      <title>").append(esc(Books.string(item, "title"))).append("</title>\n");
            if (item.has("description")) {
                x.append("      <description>").append(esc(StubServer.substitute(Books.string(item, "description"), base))).append("</description>\n");
            }
            if (item.has("content")) {
                x.append("      <content:encoded><![CDATA[").append(StubServer.substitute(Books.string(item, "content"), base)).append("]]></content:encoded>\n");
            }
            if (item.has("link")) {
                x.append("      <link>").append(esc(StubServer.substitute(Books.string(item, "link"), base))).append("</link>\n");
            }
            Date pubDate = new Date(server.relative(item.get("pubDays").getAsDouble()));
            x.append("      <pubDate>").append("iso".equals(Books.string(item, "pubFormat")) ? iso.format(pubDate) : rfc822.format(pubDate)).append("</pubDate>\n");
            if (item.has("validFromDays") && item.has("validToDays")) {
                x.append("      <kiosk:validFrom>").append(rfc822.format(new Date(server.relative(item.get("validFromDays").getAsDouble())))).append("</kiosk:validFrom>\n");
                x.append("      <kiosk:validTo>").append(rfc822.format(new Date(server.relative(item.get("validToDays").getAsDouble())))).append("</kiosk:validTo>\n");
            }
            for (Map.Entry<String, JsonElement> entry : item.entrySet()) {
                if (entry.getKey().startsWith("location") || entry.getKey().startsWith("contact")) {
                    x.append("      <kiosk:").append(entry.getKey()).append(">").append(esc(entry.getValue().getAsString()))
                            .append("</kiosk:").append(entry.getKey()).append(">\n");
                }
            }
            for (JsonElement enclosure : Books.array(item, "enclosures")) {
                JsonObject e = enclosure.getAsJsonObject();
                // The enclosure length is always written as 0. RSS 2.0 defines this attribute as
                // the enclosure's size in bytes.
                x.append("      <enclosure url=\"").append(esc(StubServer.substitute(Books.string(e, "url"), base)))
                        .append("\" type=\"").append(esc(Books.string(e, "type"))).append("\" length=\"0\"/>\n");
            }
            x.append("    </item>\n");
        }
        x.append("  </channel>\n</rss>\n");
        return x.toString();
    }

    private static void field(StringBuilder x, String name, String value) {
        x.append("      <").append(name).append(">").append(esc(value)).append("</").append(name).append(">\n");
    }

    private static SimpleDateFormat utc(String pattern, Locale locale) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String esc(String s) {
        return StubServer.xmlEscape(s);
    }
}
