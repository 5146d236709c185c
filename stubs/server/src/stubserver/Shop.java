package stubserver;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The product list (products.json): search by title or barcode, the basket's lookups by article
 * number/barcode and by product group (with the books whose hotspots point at a product), and
 * the product pages and sheets.
 */
final class Shop {

    private static final String[] FIELDS = {"title", "shortText", "longText", "image", "leaflet", "datasheet", "animation", "externalUrl1", "externalUrl2"};

    private final StubServer server;

    Shop(StubServer server) {
        this.server = server;
    }

    private List<JsonObject> products() throws IOException {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(StubServer.read(new File(server.dataDir(), "products.json"))).getAsJsonArray()) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    private static String number(JsonObject product) {
        return Books.string(product, "articlenumber");
    }

    /**
     * titleOrBarcode: title contains the term, or barcode/article number equal to it; filtered by
     * the product's languages when lang is given; page 0-based.
     */
    String search(String term, int page, int pageSize, String lang, String base) throws IOException {
        String needle = term.trim().toLowerCase(Locale.GERMAN);
        List<JsonObject> matches = new ArrayList<>();
        for (JsonObject product : products()) {
            boolean hit = !needle.isEmpty() && (Books.string(product, "title").toLowerCase(Locale.GERMAN).contains(needle)
                    || Books.string(product, "barcode").equals(term.trim())
                    || number(product).equalsIgnoreCase(term.trim()));
            if (hit && (lang.isEmpty() || !product.has("languages") || languages(product).contains(lang.toUpperCase(Locale.ROOT)))) {
                matches.add(product);
            }
        }
        JsonArray list = new JsonArray();
        int from = Math.max(0, page) * Math.max(1, pageSize);
        for (int i = from; i < matches.size() && i < from + pageSize; i++) {
            list.add(entry(matches.get(i), base, false));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("hasMoreResults", matches.size() > from + pageSize);
        answer.add("products", list);
        return new GsonBuilder().disableHtmlEscaping().create().toJson(answer);
    }

    private static List<String> languages(JsonObject product) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : Books.array(product, "languages")) {
            list.add(e.getAsString().toUpperCase(Locale.ROOT));
        }
        return list;
    }

    /**
     * The basket's lookups: the product with this article number or barcode, or (group) the
     * products of this product group; each with the hotspots of valid books pointing at it.
     */
    String lookup(String query, boolean group, String base) throws IOException {
        String q = query.trim();
        JsonArray entries = new JsonArray();
        for (JsonObject product : products()) {
            boolean hit = group ? Books.string(product, "group").equalsIgnoreCase(q)
                    : number(product).equalsIgnoreCase(q) || Books.string(product, "barcode").equals(q);
            if (!q.isEmpty() && hit) {
                entries.add(entry(product, base, true));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("entries", entries);
        return new GsonBuilder().disableHtmlEscaping().create().toJson(answer);
    }

    private JsonObject entry(JsonObject product, String base, boolean withHotspots) {
        JsonObject entry = new JsonObject();
        entry.addProperty("articlenumber", number(product));
        for (String field : FIELDS) {
            entry.addProperty(field, StubServer.substitute(Books.string(product, field), base));
        }
        if (withHotspots) {
            JsonArray hotspots = new JsonArray();
            for (Books.Book book : server.books.current()) {
                for (Books.ProductLink link : book.productLinks) {
                    if (link.value.equalsIgnoreCase(number(product)) || link.value.equals(Books.string(product, "barcode"))
                            || link.value.equalsIgnoreCase(Books.string(product, "group"))) {
                        JsonObject hotspot = new JsonObject();
                        hotspot.addProperty("id", book.id);
                        hotspot.addProperty("title", book.title());
                        hotspot.addProperty("cover", server.books.coverUrl(book, base));
                        hotspot.addProperty("lastPositionPdf", link.pageIndex + 1);   // the page number, 1 = first page
                        hotspots.add(hotspot);
                    }
                }
            }
            entry.add("hotspots", hotspots);
        }
        return entry;
    }

    /**
     * /products/&lt;article number&gt;.html (product page, or the page of a product group),
     * /products/&lt;article number&gt;[ anything].pdf (product sheet).
     */
    StubServer.Answer document(String name, String base) throws IOException {
        String key = name.replaceAll("\\.(html|pdf)$", "");
        String number = key.contains(" ") ? key.substring(0, key.indexOf(' ')) : key;
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject product : products()) {
            if (number(product).equalsIgnoreCase(number) || Books.string(product, "group").equalsIgnoreCase(number)) {
                hits.add(product);
            }
        }
        if (hits.isEmpty()) {
            return StubServer.Answer.notFound(name);
        }
        if (name.endsWith(".pdf") && hits.size() == 1) {
            JsonObject p = hits.get(0);
            List<String> lines = List.of("Artikelnummer " + number(p), "EAN " + Books.string(p, "barcode"),
                    Books.string(p, "shortText"), Books.string(p, "longText").replaceAll("<[^>]+>", " "));
            return new StubServer.Answer(200, "application/pdf", Media.pagePdf(595, 842, new Color(0x455A64), Books.string(p, "title"), lines, null, false));
        }
        if (!name.endsWith(".html")) {
            return StubServer.Answer.notFound(name);
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html lang=\"de\"><head><meta charset=\"utf-8\"><title>");
        html.append(StubServer.xmlEscape(hits.size() == 1 ? Books.string(hits.get(0), "title") : "Produktgruppe " + number)).append("</title></head><body>\n");
        for (JsonObject p : hits) {
            html.append("<h1>").append(StubServer.xmlEscape(Books.string(p, "title"))).append("</h1>\n");
            html.append("<p>Artikelnummer ").append(StubServer.xmlEscape(number(p))).append(" &middot; EAN ").append(StubServer.xmlEscape(Books.string(p, "barcode"))).append("</p>\n");
            html.append("<img src=\"").append(StubServer.xmlEscape(StubServer.substitute(Books.string(p, "image"), base))).append("\" alt=\"\">\n");
            html.append(Books.string(p, "longText")).append("\n");
            if (hits.size() > 1) {
                html.append("<p><a href=\"").append(StubServer.xmlEscape(number(p))).append(".html\">Zum Produkt</a></p>\n");
            }
        }
        html.append("</body></html>\n");
        return StubServer.Answer.text(200, "text/html", html.toString());
    }
}
