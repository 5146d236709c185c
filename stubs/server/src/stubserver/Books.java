/*
 * The constructor reads catalog.json and then handles each book folder that holds an edition.json,
 * in sorted order. For each one, prepare builds a package folder under the cache. It copies the
 * xml files, writes placeholder media for the relative paths the XML names and collects
 * product-link hotspots. It then renders one PDF per page from pages.txt, using "Seite " plus the
 * page number where text is missing, reads that PDF's text back for search, and renders
 * thumbnails, a cover and previews. Books are keyed by lower-cased id in a TreeMap, so lookups
 * ignore case and iteration runs in id order. bookPackage zips a package with its xml/ entries
 * passed through StubServer.substitute for the given base URL, and caches the bytes per id and
 * base in a concurrent map. channelIndex lists every book and calls bookPackage for each one to
 * give its download size. search matches the lower-cased term in the page text of books valid now,
 * newest first, and pages the results by book.
 */
package stubserver;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The books of the data folder (books/&lt;id&gt;/edition.json, pages.txt, xml/, optional epub/):
 * their generated packages, the channel index, covers, previews and the search over page text.
 */
final class Books {

    /**
     * A hotspot of a book that points at a product: the value after the last "=" of its url.
     */
    static final class ProductLink {
        final Book book;
        final int pageIndex;
        final String value;

        ProductLink(Book book, int pageIndex, String value) {
            this.book = book;
            this.pageIndex = pageIndex;
            this.value = value;
        }
    }

    static final class Book {
        String id;
        JsonObject edition;
        File packageDir;
        long validFrom;
        long validTo;
        final List<String> pageTexts = new ArrayList<>();
        final List<String> subscriptions = new ArrayList<>();
        final List<ProductLink> productLinks = new ArrayList<>();

        String title() {
            return string(edition, "title");
        }

        boolean active() {
            String status = string(edition, "status");
            return status.isEmpty() || status.equalsIgnoreCase("active");
        }

        boolean validNow() {
            long now = System.currentTimeMillis();
            return active() && validFrom <= now && now <= validTo;
        }
    }

    private final StubServer server;
    private final JsonObject catalog;
    private final File coversDir;
    private final File previewsDir;
    private final Map<String, Book> books = new TreeMap<>();
    private final Map<String, byte[]> packages = new ConcurrentHashMap<>();

    Books(StubServer server, File booksDir, File cacheDir) throws IOException {
        this.server = server;
        this.catalog = JsonParser.parseString(StubServer.read(new File(server.dataDir(), "catalog.json"))).getAsJsonObject();
        this.coversDir = new File(cacheDir, "covers");
        this.previewsDir = new File(cacheDir, "previews");
        File[] folders = booksDir.listFiles(f -> new File(f, "edition.json").isFile());
        if (folders == null) {
            throw new IOException("no books in " + booksDir);
        }
        Arrays.sort(folders);
        for (File folder : folders) {
            Book book = prepare(folder, new File(cacheDir, "books/" + folder.getName()));
            books.put(book.id.toLowerCase(Locale.ROOT), book);
        }
    }

    Book book(String id) {
        return id == null ? null : books.get(id.toLowerCase(Locale.ROOT));
    }

    List<Book> all() {
        return new ArrayList<>(books.values());
    }

    /**
     * Valid books, newest first.
     */
    List<Book> current() {
        List<Book> list = new ArrayList<>();
        for (Book book : books.values()) {
            if (book.validNow()) {
                list.add(book);
            }
        }
        list.sort(Comparator.comparingLong((Book b) -> b.validFrom).reversed());
        return list;
    }

    // ---- package generation

    private Book prepare(File folder, File packageDir) throws IOException {
        Book book = new Book();
        book.edition = JsonParser.parseString(StubServer.read(new File(folder, "edition.json"))).getAsJsonObject();
        book.id = string(book.edition, "id");
        book.packageDir = packageDir;
        book.validFrom = date(string(book.edition, "validfrom"), string(book.edition, "validfromExtended"));
        book.validTo = date(string(book.edition, "validto"), string(book.edition, "validtoExtended"));
        for (JsonElement s : array(book.edition, "subscriptions")) {
            String value = mappedSubscription(s.getAsJsonObject());
            if (value != null) {
                book.subscriptions.add(value);
            }
        }

        // xml/ and media referenced there
        File xmlSource = new File(folder, "xml");
        File xmlTarget = new File(packageDir, "xml");
        xmlTarget.mkdirs();
        Document bookXml = null;
        for (File xml : sorted(xmlSource.listFiles())) {
            Files.copy(xml.toPath(), new File(xmlTarget, xml.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            Document doc = parse(xml);
            if (xml.getName().equals("book.xml")) {
                bookXml = doc;
            }
            generateMedia(doc, packageDir);
            collectProductLinks(book, doc, xml.getName());
        }
        if (bookXml == null) {
            throw new IOException("no xml/book.xml in " + folder);
        }

        // one PDF per page with the text from pages.txt, the page text read back from the PDF
        float width = 595;
        float height = 842;
        NodeList resolutions = bookXml.getElementsByTagName("resolution");
        for (int i = 0; i < resolutions.getLength(); i++) {
            Element resolution = (Element) resolutions.item(i);
            if (resolution.getAttribute("scale").equals("1.0")) {
                width = Float.parseFloat(resolution.getAttribute("width"));
                height = Float.parseFloat(resolution.getAttribute("height"));
            }
        }
        int pageCount = Integer.parseInt(((Element) bookXml.getElementsByTagName("pages").item(0)).getAttribute("pagecounter"));
        NodeList numbers = bookXml.getElementsByTagName("pagenumbers");
        String[] printed = numbers.getLength() > 0 ? numbers.item(0).getTextContent().trim().split(",") : new String[0];
        List<List<String>> texts = pageTexts(new File(folder, "pages.txt"));
        Color color = new Color(Integer.parseInt(string(book.edition, "color").isEmpty() ? "455A64" : string(book.edition, "color"), 16));
        for (int i = 0; i < pageCount; i++) {
            List<String> lines = i < texts.size() ? texts.get(i) : List.of("Seite " + (i + 1));
            File pdf = new File(packageDir, "downloads/seite_" + (i + 1) + ".pdf");
            pdf.getParentFile().mkdirs();
            Files.write(pdf.toPath(), Media.pagePdf(width, height, color, lines.get(0), lines.subList(1, lines.size()),
                    i < printed.length ? printed[i] : null, i == 0));
            book.pageTexts.add(Media.pdfText(pdf));
            Media.renderJpeg(pdf, 150, new File(packageDir, "thumbs/" + (i + 1) + ".jpg"));
        }
        Media.renderJpeg(new File(packageDir, "downloads/seite_1.pdf"), 400, new File(coversDir, book.id + ".jpg"));
        int previews = Math.min(book.edition.has("previews") ? book.edition.get("previews").getAsInt() : 0, pageCount);
        for (int n = 1; n <= previews; n++) {
            Media.renderJpeg(new File(packageDir, "downloads/seite_" + n + ".pdf"), 600, new File(previewsDir, book.id + "/" + n + ".jpg"));
        }

        File epub = new File(folder, "epub");
        if (epub.isDirectory()) {
            try (var out = Files.newOutputStream(new File(packageDir, "epub.epub").toPath())) {
                Media.zipFolder(epub, out, null);
            }
        }
        return book;
    }

    /**
     * pages.txt: pages separated by a line "----"; a page's first line is its heading.
     */
    private static List<List<String>> pageTexts(File file) throws IOException {
        List<List<String>> pages = new ArrayList<>();
        if (!file.isFile()) {
            return pages;
        }
        List<String> page = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().equals("----")) {
                pages.add(page);
                page = new ArrayList<>();
            } else if (!line.isBlank()) {
                page.add(line.trim());
            }
        }
        if (!page.isEmpty()) {
            pages.add(page);
        }
        return pages;
    }

    /**
     * Generates the offline files the hotspots name (file src/text, image src, relative link
     * urls) by their extension.
     */
    private static void generateMedia(Document doc, File packageDir) throws IOException {
        Set<String> paths = new LinkedHashSet<>();
        NodeList files = doc.getElementsByTagName("file");
        for (int i = 0; i < files.getLength(); i++) {
            Element file = (Element) files.item(i);
            paths.add(file.getAttribute("src"));
            paths.add(file.getTextContent().trim());
        }
        NodeList images = doc.getElementsByTagName("image");
        for (int i = 0; i < images.getLength(); i++) {
            paths.add(((Element) images.item(i)).getAttribute("src"));
        }
        NodeList hotspots = doc.getElementsByTagName("hotspot");
        for (int i = 0; i < hotspots.getLength(); i++) {
            paths.add(((Element) hotspots.item(i)).getAttribute("url"));
        }
        for (String path : paths) {
            if (path.isEmpty() || path.contains(":") || path.contains("{{") || path.startsWith("assets/") || path.startsWith("/") || path.contains("..")) {
                continue;
            }
            String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            String name = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.') < 0 ? path.length() : path.lastIndexOf('.'));
            byte[] bytes;
            switch (extension) {
                case "jpg":
                case "jpeg":
                    bytes = Media.placeholderJpeg(name);
                    break;
                case "mp3":
                    bytes = Media.silentMp3();
                    break;
                case "mp4":
                    bytes = Media.emptyMp4();
                    break;
                case "pdf":
                    bytes = Media.pagePdf(595, 842, Color.GRAY, name.replace('-', ' '), List.of(), null, false);
                    break;
                default:
                    continue;
            }
            File target = new File(packageDir, path);
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), bytes);
        }
    }

    /**
     * Hotspots of type productlink (and product detail hotspots with a url) on a page of book.xml
     * or page_N.xml.
     */
    private static void collectProductLinks(Book book, Document doc, String fileName) {
        NodeList pages = doc.getElementsByTagName("page");
        for (int p = 0; p < pages.getLength(); p++) {
            Element page = (Element) pages.item(p);
            int pageIndex;
            if (fileName.startsWith("page_")) {
                pageIndex = Integer.parseInt(fileName.replaceAll("\\D", "")) - 1;
            } else {
                pageIndex = p;
            }
            NodeList hotspots = page.getElementsByTagName("hotspot");
            for (int h = 0; h < hotspots.getLength(); h++) {
                Element hotspot = (Element) hotspots.item(h);
                String type = (hotspot.getAttribute("type") + hotspot.getAttribute("subtype")).toUpperCase(Locale.ROOT).replaceAll("[-_]", "");
                String url = hotspot.getAttribute("url");
                if ((type.equals("PRODUCTLINK") || type.equals("PRODUCTDETAIL")) && url.contains("=")) {
                    book.productLinks.add(new ProductLink(book, pageIndex, url.substring(url.lastIndexOf('=') + 1)));
                }
            }
        }
    }

    // ---- answers

    String coverUrl(Book book, String base) {
        return base + "/covers/" + book.id + ".jpg";
    }

    File cover(String id) {
        return book(id) == null ? null : new File(coversDir, book(id).id + ".jpg");
    }

    File preview(String id, String number) {
        return book(id) == null || !number.matches("\\d+") ? null : new File(previewsDir, book(id).id + "/" + Integer.parseInt(number) + ".jpg");
    }

    /**
     * The book folder zipped: xml/ (with {{server}} replaced), downloads/, thumbs/, media,
     * epub.epub.
     */
    byte[] bookPackage(String id, String base) throws IOException {
        Book book = book(id);
        if (book == null) {
            return null;
        }
        String key = book.id + "|" + base;
        byte[] cached = packages.get(key);
        if (cached != null) {
            return cached;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Media.zipFolder(book.packageDir, out, (name, bytes) -> name.startsWith("xml/")
                ? StubServer.substitute(new String(bytes, StandardCharsets.UTF_8), base).getBytes(StandardCharsets.UTF_8)
                : null);
        byte[] zip = out.toByteArray();
        packages.put(key, zip);
        return zip;
    }

    /**
     * The channel index of every book in the data folder, expired and future ones included (the
     * app drops those itself).
     */
    String channelIndex(String base) throws IOException {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<channelindex>\n");
        x.append("  <categories>\n");
        for (JsonElement category : array(catalog, "categories")) {
            appendCategory(x, category.getAsJsonObject(), "    ");
        }
        x.append("  </categories>\n");
        appendTable(x, "subscriptions", "subscription");
        appendTable(x, "permissions", "permission");
        x.append("  <editions>\n");
        for (Book book : books.values()) {
            JsonObject e = book.edition;
            x.append("    <edition id=\"").append(esc(book.id)).append("\" status=\"").append(esc(string(e, "status")))
                    .append("\" folder=\"").append(esc(book.id)).append("\" version=\"").append(esc(string(e, "version"))).append("\">\n");
            element(x, "title", string(e, "title"));
            element(x, "subtitle", string(e, "subtitle"));
            dateElement(x, "validfrom", string(e, "validfrom"), string(e, "validfromExtended"));
            dateElement(x, "validto", string(e, "validto"), string(e, "validtoExtended"));
            element(x, "price", string(e, "price"));
            element(x, "public", String.valueOf(e.has("public") && e.get("public").getAsBoolean()));
            element(x, "cover", coverUrl(book, base));
            x.append("      <download size=\"").append(bookPackage(book.id, base).length).append("\" url=\"")
                    .append(esc(base + "/books/" + book.id + ".zip")).append("\"/>\n");
            element(x, "pagecount", String.valueOf(book.pageTexts.size()));
            element(x, "isbn", string(e, "isbn"));
            element(x, "articlenumber", string(e, "articlenumber"));
            element(x, "edition", string(e, "edition"));
            x.append("      <previews>\n");
            int previews = e.has("previews") ? Math.min(e.get("previews").getAsInt(), book.pageTexts.size()) : 0;
            for (int n = 1; n <= previews; n++) {
                x.append("        <image>").append(esc(base + "/previews/" + book.id + "/" + n + ".jpg")).append("</image>\n");
            }
            x.append("      </previews>\n      <permissions>\n");
            for (JsonElement p : array(e, "permissions")) {
                x.append("        <permission id=\"").append(esc(string(p.getAsJsonObject(), "id"))).append("\"/>\n");
            }
            x.append("      </permissions>\n      <subscriptions>\n");
            for (JsonElement s : array(e, "subscriptions")) {
                JsonObject sub = s.getAsJsonObject();
                x.append("        <subscription id=\"").append(esc(string(sub, "id"))).append("\"");
                if (!string(sub, "type").isEmpty()) {
                    x.append(" type=\"").append(esc(string(sub, "type"))).append("\"");
                }
                x.append("/>\n");
            }
            x.append("      </subscriptions>\n");
            element(x, "longtext", string(e, "longtext"));
            x.append("      <categories>\n");
            for (JsonElement c : array(e, "categories")) {
                x.append("        <category>").append(esc(c.getAsString())).append("</category>\n");
            }
            x.append("      </categories>\n    </edition>\n");
        }
        x.append("  </editions>\n</channelindex>\n");
        return x.toString();
    }

    private static void appendCategory(StringBuilder x, JsonObject category, String indent) {
        x.append(indent).append("<category id=\"").append(esc(string(category, "id"))).append("\" title=\"")
                .append(esc(string(category, "title"))).append("\"");
        JsonArray subcategories = array(category, "subcategories");
        if (subcategories.size() == 0) {
            x.append("/>\n");
            return;
        }
        x.append(">\n");
        for (JsonElement sub : subcategories) {
            appendCategory(x, sub.getAsJsonObject(), indent + "  ");
        }
        x.append(indent).append("</category>\n");
    }

    private void appendTable(StringBuilder x, String name, String entry) {
        x.append("  <").append(name).append(">\n");
        for (JsonElement row : array(catalog, name)) {
            x.append("    <").append(entry).append(" key=\"").append(esc(string(row.getAsJsonObject(), "key")))
                    .append("\" value=\"").append(esc(string(row.getAsJsonObject(), "value"))).append("\"/>\n");
        }
        x.append("  </").append(name).append(">\n");
    }

    private static void element(StringBuilder x, String name, String value) {
        x.append("      <").append(name).append(">").append(esc(value)).append("</").append(name).append(">\n");
    }

    private static void dateElement(StringBuilder x, String name, String date, String extended) {
        x.append("      <").append(name).append(" date=\"").append(esc(date)).append("\"");
        if (!extended.isEmpty()) {
            x.append(" extended=\"").append(esc(extended)).append("\"");
        }
        x.append("/>\n");
    }

    /**
     * A subscription of an edition as the app stores it: without a type mapped through the
     * catalog's subscription table, with a type its raw id.
     */
    private String mappedSubscription(JsonObject subscription) {
        if (!string(subscription, "type").isEmpty()) {
            return string(subscription, "id");
        }
        for (JsonElement row : array(catalog, "subscriptions")) {
            if (string(row.getAsJsonObject(), "key").equals(string(subscription, "id"))) {
                return string(row.getAsJsonObject(), "value");
            }
        }
        return null;
    }

    /**
     * Book search over the page text: books that are valid now, newest first, pageSize books per
     * page (page 0-based); each hit is a passage with its 0-based page index.
     */
    String search(String term, int page, int pageSize, String base) {
        JsonArray results = new JsonArray();
        String needle = term.trim().toLowerCase(Locale.GERMAN);
        int found = 0;
        if (!needle.isEmpty() && page >= 0 && pageSize > 0) {
            SimpleDateFormat compact = new SimpleDateFormat("yyyyMMdd");
            for (Book book : current()) {
                JsonArray passages = new JsonArray();
                for (int i = 0; i < book.pageTexts.size(); i++) {
                    String text = book.pageTexts.get(i);
                    String lower = text.toLowerCase(Locale.GERMAN);
                    for (int at = lower.indexOf(needle); at >= 0; at = lower.indexOf(needle, at + needle.length())) {
                        JsonObject passage = new JsonObject();
                        passage.addProperty("pageIndex", i);
                        passage.addProperty("extract", extract(text, at, needle.length()));
                        passages.add(passage);
                    }
                }
                if (passages.size() == 0) {
                    continue;
                }
                if (found >= page * pageSize && found < (page + 1) * pageSize) {
                    JsonObject result = new JsonObject();
                    result.addProperty("customId", book.id);
                    result.addProperty("title", book.title());
                    result.addProperty("validFrom", compact.format(new java.util.Date(book.validFrom)));
                    result.addProperty("image", coverUrl(book, base));
                    result.add("textPassages", passages);
                    results.add(result);
                }
                found++;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("hasMoreResults", found > (page + 1) * pageSize);
        answer.add("results", results);
        return new GsonBuilder().disableHtmlEscaping().create().toJson(answer);
    }

    private static String extract(String text, int at, int length) {
        int from = Math.max(0, at - 40);
        int to = Math.min(text.length(), at + length + 40);
        while (from > 0 && text.charAt(from - 1) != ' ') {
            from--;
        }
        while (to < text.length() && text.charAt(to) != ' ') {
            to++;
        }
        return (from > 0 ? "…" : "") + text.substring(from, to).trim() + (to < text.length() ? "…" : "");
    }

    // ---- small helpers

    private static String esc(String s) {
        return StubServer.xmlEscape(s);
    }

    static String string(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    static JsonArray array(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonArray() ? o.getAsJsonArray(name) : new JsonArray();
    }

    private static File[] sorted(File[] files) {
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static Document parse(File xml) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
        } catch (Exception e) {
            throw new IOException("cannot read " + xml + ": " + e.getMessage(), e);
        }
    }

    /**
     * yyyyMMdd, or the extended yyyy-MM-dd'T'HH:mm:ss.SSSZ when given (as the app reads them).
     */
    private static long date(String compact, String extended) throws IOException {
        try {
            if (!extended.isEmpty()) {
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(extended).getTime();
            }
            return new SimpleDateFormat("yyyyMMdd").parse(compact).getTime();
        } catch (ParseException e) {
            throw new IOException("bad date " + compact + " / " + extended, e);
        }
    }
}
