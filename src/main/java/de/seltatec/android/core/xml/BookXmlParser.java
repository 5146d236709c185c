package de.seltatec.android.core.xml;

import android.graphics.Color;
import android.util.Log;
import android.util.Size;

import androidx.core.graphics.ColorUtils;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookChapter;
import de.seltatec.android.domain.book.BookPage;
import de.seltatec.android.domain.book.BookSection;
import de.seltatec.android.domain.book.BookVolume;
import de.seltatec.android.domain.book.hotspots.Hotspot;
import de.seltatec.android.domain.book.hotspots.HotspotArticle;
import de.seltatec.android.domain.book.hotspots.HotspotMediaImage;
import de.seltatec.android.domain.book.hotspots.Position;

import io.realm.Realm;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import org.apache.commons.lang3.StringUtils;

/**
 * Parses the book.xml and page xmls information into the book domain.
 */
public class BookXmlParser {

    private Map<String, JSONObject> hotspotTypes = new HashMap<>();
    private Book book;
    private Document document;
    private XPath xPath;

    private final InputStream input;

    private final static String hotspotPackage = StringUtils.substringBeforeLast(Hotspot.class.getName(), ".");

    private static Map<String, Integer> hotspotIconResources = new HashMap<>();
    static {
        hotspotIconResources.put("assets/icons/icon_link_extern.svg", R.drawable.icon_hotspot_link_external);
        hotspotIconResources.put("assets/icons/icon_mail.svg", R.drawable.icon_hotspot_mail);
        hotspotIconResources.put("assets/icons/icon_file.svg", R.drawable.icon_hotspot_file);
        hotspotIconResources.put("assets/icons/icon_link_intern.svg", R.drawable.icon_hotspot_link_internal);
        hotspotIconResources.put("assets/icons/icon_info_popup.svg", R.drawable.icon_hotspot_info_popup);
        hotspotIconResources.put("assets/icons/icon_slideshow.svg", R.drawable.icon_hotspot_slideshow);
        hotspotIconResources.put("assets/icons/icon_video.svg", R.drawable.icon_hotspot_video_player);
        hotspotIconResources.put("assets/icons/icon_audio.svg", R.drawable.icon_hotspot_audio_player);
        hotspotIconResources.put("assets/icons/icon_cart.svg", R.drawable.icon_hotspot_cart);
        hotspotIconResources.put("assets/icons/icon_article.svg", R.drawable.icon_hotspot_article);
        hotspotIconResources.put("assets/icons/icon_phonecall.svg", R.drawable.icon_hotspot_phonecall);
    }

    /**
     * Creates a default section within a default volume in the book toc
     *
     * @param bookTemp book temporary realm object
     * @return the new section
     */
    private BookSection createDefaultSection(Realm bookTemp) {
        // clear book volumes, just incase
        book.getVolumes().clear();

        // create a completely fake volume + section, needed for consistency
        BookVolume volume = new BookVolume();
        volume.setId(this.book.getId() + "-" + 0);
        volume.setTitle("");
        volume.setPrice(0L);
        BookSection section = new BookSection();
        section.setId(this.book.getId() + "-" + 0 + "-" + 0);
        section.setTitle("");
        volume.getSections().add(section);
        this.book.getVolumes().add(volume);

        return section;
    }

    /**
     * Checks if a hotspot is not of the type media image
     *
     * @param x the hotspot to check for
     * @return whether the object is not a media image
     */
    private static boolean isNotMediaImage(Hotspot x) {
        return x.getClass() != HotspotMediaImage.class;
    }

    /**
     * Parses a toc chapter recursively
     *
     * @param bookTemp the book realm temporarly object
     * @param node the node of the toc xml
     * @param section the section where the chapter should live in
     * @param parent the parent chapter (if nested)
     * @param index index of the current chapter (only used for generating the id)
     * @throws XPathExpressionException in case the xpath query fails
     */
    private void parseChapter(Realm bookTemp, Node node, BookSection section, BookChapter parent, int index) throws XPathExpressionException {
        // create a new book chapter
        BookChapter chapter = new BookChapter();

        chapter.setId(((parent == null) ? (section.getId()) : (parent.getId())) + "-" + index);

        chapter.setSection(section);
        chapter.setParent(parent);

        chapter.setTitle(StringUtils.trim(node.getAttributes().getNamedItem("title").getNodeValue()));

        Node target = node.getAttributes().getNamedItem("pdf");
        if((target != null) && (StringUtils.isNotBlank(target.getNodeValue()))) {
            chapter.setTarget(target.getNodeValue());
        }

        Node targetEpub = node.getAttributes().getNamedItem("epub");
        if((targetEpub != null) && (StringUtils.isNotBlank(targetEpub.getNodeValue()))) {
            chapter.setTargetEpub(targetEpub.getNodeValue());
        }

        if (parent != null) {
            parent.getSubchapters().add(chapter);
        }

        if (section != null) {
            section.getChapters().add(chapter);
        }

        // parse sub chapters
        NodeList chapters = (NodeList)xPath.evaluate("node", node, XPathConstants.NODESET);

        for (int i = 0; i < chapters.getLength(); i++) {
            parseChapter(bookTemp, chapters.item(i), null, chapter, i);
        }

        // finally save the chapter in the realm
        bookTemp.copyToRealmOrUpdate(chapter);
    }

    /**
     * Parses the hotspots out of a page xml tag
     *
     * @param pageNode The page node of the xml
     * @param page The page object to save the hotspots in
     */
    private void parsePageHotspots(Node pageNode, BookPage page) {

        List<Hotspot> hotspots = new ArrayList<>();
        List<HotspotArticle> hotspotsArticles = new ArrayList<>();

        int currentHotspotIndex = 0;
        int currentArticleIndex = 0;
        int pageNumber = page.getPageIndex() + 1;
        try {
            // iterate over hotspots
            NodeList hotspotList = (NodeList) xPath.evaluate("hotspots/hotspot", pageNode, XPathConstants.NODESET);

            for (int j = 0; j < hotspotList.getLength(); j++) {
                Node hotspotNode = hotspotList.item(j);

                String hotspotType = hotspotNode.getAttributes().getNamedItem("type").getNodeValue().toUpperCase()
                        .replaceAll("-", "").replaceAll("_", "");

                Node hotspotSubTypeNode = hotspotNode.getAttributes().getNamedItem("subtype");
                if (hotspotSubTypeNode != null) {
                    hotspotType += hotspotSubTypeNode.getNodeValue().toUpperCase()
                            .replaceAll("-", "").replaceAll("_", "");
                }

                JSONObject specificHotspotType = hotspotTypes.get(hotspotType);

                if (specificHotspotType == null) {
                    Log.i("SELTATEC", "skipping unsupported hotspot type: " + hotspotType);
                    continue;
                }

                try {

                    if (hotspotType.equals("ARTICLE")) {
                        HotspotArticle article = new HotspotArticle(hotspotNode, pageNumber, currentArticleIndex);
                        hotspotsArticles.add(article);
                        currentArticleIndex++;
                    } else {

                        Class<?> hotspotClass = Class.forName(hotspotPackage + "." +
                                specificHotspotType.getString("ModelClass"));

                        Constructor<?> hotspotConstructor = hotspotClass.getConstructor(Node.class,
                                int.class, int.class);

                        Hotspot hotspot = (Hotspot) hotspotConstructor.newInstance(hotspotNode, pageNumber, currentHotspotIndex);

                        hotspots.add(hotspot);
                        currentHotspotIndex++;
                    }
                } catch (Exception e) {
                    Log.i("SELTATEC", "could not init hotspot of type: " + hotspotType +
                            ": " + e.getMessage());
                    e.printStackTrace();
                }
            }

            page.setHotspots(new ArrayList<>());

            List<Hotspot> mediaImageHotspots = hotspots.stream()
                    .filter(HotspotMediaImage.class::isInstance)
                    .collect(Collectors.toList());

            for (Hotspot mediaImageHotspot : mediaImageHotspots) {
                page.getHotspots().add(mediaImageHotspot);
            }

            List<Hotspot> remainingHotspots = hotspots.stream().filter(BookXmlParser::isNotMediaImage)
                    .collect(Collectors.toList());
            for (Hotspot remainingHotspot : remainingHotspots) {
                page.getHotspots().add(remainingHotspot);
            }
            page.setHotspotsArticles(hotspotsArticles);

            // parse overlays
            List<Hotspot> combinedList = new ArrayList<>();

            combinedList.addAll(hotspots);
            combinedList.addAll(hotspotsArticles);

            for (Hotspot hotspot : combinedList) {

                String hotspotId = hotspot.getId();

                if (StringUtils.isNotEmpty(hotspotId)) {
                    Node overlay = (Node) xPath.evaluate("overlays/overlay[@hotspotid='" + hotspotId + "']",
                            pageNode, XPathConstants.NODE);

                    if (overlay != null) {
                        String position = overlay.getAttributes().getNamedItem("coords").getNodeValue();
                        hotspot.setIconPosition(new Position(position));

                        String icon = overlay.getAttributes().getNamedItem("src").getNodeValue();

                        if(hotspotIconResources.containsKey(icon)) {
                            hotspot.setIcon(hotspotIconResources.get(icon));
                        }
                    }
                }
            }

            page.setContentInitialized(true);
        } catch (XPathExpressionException e) {
            Log.e("SELTATEC", "could not parse page xml: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Parses the book xml and fills the information into the book object
     *
     * @param bookTemp the temporarily book realm object
     */
    public void parseBook(Realm bookTemp) {
        // parse

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

        final DocumentBuilder dBuilder;
        try {
            dBuilder = dbFactory.newDocumentBuilder();

            document = dBuilder.parse(new InputSource(new InputStreamReader(this.input, "UTF-8")));
            Element documentElement = document.getDocumentElement();

            // get the resolution defined by the scale 1.0
            String expression = "/book/resolutions/resolution[@scale='1.0']";
            NodeList nodeList = (NodeList) xPath.evaluate(expression,
                    document, XPathConstants.NODESET);

            NamedNodeMap scale1Node = nodeList.item(0).getAttributes();

            int width = Integer.parseInt(StringUtils.substringBefore(scale1Node.getNamedItem("width").getNodeValue(), "."));
            int height = Integer.parseInt(StringUtils.substringBefore(scale1Node.getNamedItem("height").getNodeValue(), "."));

            // fallback or default size
            book.setSizePages(new Size(width, height));

            // parse @basics
            Object hotspotsNode = xPath.evaluate("/book/basics/hotspots[1]", document, XPathConstants.NODE);

            if (hotspotsNode != null) {

                Node basic = (Node)hotspotsNode;

                Node bgcolor = basic.getAttributes().getNamedItem("bgcolor");
                Node bgalpha = basic.getAttributes().getNamedItem("bgalpha");
                Node bgroColor = basic.getAttributes().getNamedItem("bgrocolor");
                Node bgroAlpha = basic.getAttributes().getNamedItem("bgroalpha");

                int bgColor;
                if((bgcolor != null) && (bgalpha != null)) {
                    String bgColorNode = bgcolor.getNodeValue();
                    String bgAlphaNode = bgalpha.getNodeValue();

                    if (bgAlphaNode.equals("0") && (bgroColor != null) && (bgroAlpha != null)) {
                        String bgRoColorNode = bgroColor.getNodeValue();
                        String bgRoAlphaNode = bgroAlpha.getNodeValue();

                        book.setHotspotsInitiallyVisible(false);
                        bgColor = Color.parseColor("#" + bgRoColorNode);
                        int alpha = (int) (255 * Float.parseFloat(bgRoAlphaNode) / 100);
                        this.book.setHotspotBackgroundColor(ColorUtils.setAlphaComponent(bgColor, alpha));
                    } else {
                        book.setHotspotsInitiallyVisible(true);
                        bgColor = Color.parseColor("#" + bgColorNode);
                        int alpha = Math.round(255 * Float.parseFloat(bgAlphaNode) / 100);
                        this.book.setHotspotBackgroundColor(ColorUtils.setAlphaComponent(bgColor, alpha));
                    }
                }

                Node frameColor = basic.getAttributes().getNamedItem("framecolor");
                Node frameAlpha = basic.getAttributes().getNamedItem("framealpha");

                if((frameColor != null) && (frameAlpha != null)) {
                    String frameColorNode = frameColor.getNodeValue();
                    String frameAlphaNode = frameAlpha.getNodeValue();

                    int iconFrameColor = Color.parseColor("#" + frameColorNode);
                    int alpha = (int) (255 * Float.parseFloat(frameAlphaNode) / 100);

                    this.book.setHotspotFrameColor(ColorUtils.setAlphaComponent(iconFrameColor, alpha));
                }

                Node iconFgColor = basic.getAttributes().getNamedItem("iconfgcolor");
                Node iconFgAlpha = basic.getAttributes().getNamedItem("iconfgalpha");

                if((iconFgColor != null) && (iconFgAlpha != null)) {
                    String iconFgColorNode = iconFgColor.getNodeValue();
                    String iconFgAlphaNode = iconFgAlpha.getNodeValue();

                    int iconFgColorParsed = Color.parseColor("#" + iconFgColorNode);
                    int alpha = (int) (255 * Float.parseFloat(iconFgAlphaNode) / 100);

                    this.book.setHotspotIconsPrimaryColor(ColorUtils.setAlphaComponent(iconFgColorParsed, alpha));
                }

                Node iconBorderColor = basic.getAttributes().getNamedItem("iconbordercolor");
                Node iconBorderAlpha = basic.getAttributes().getNamedItem("iconborderalpha");

                if((iconBorderColor != null) && (iconBorderAlpha != null)) {
                    String iconBorderColorNode = iconBorderColor.getNodeValue();
                    String iconBorderAlphaNode = iconBorderAlpha.getNodeValue();

                    int iconBorderColorParsed = Color.parseColor("#" + iconBorderColorNode);
                    int alpha = (int) (255 * Float.parseFloat(iconBorderAlphaNode) / 100);

                    this.book.setHotspotIconsBorderColor(ColorUtils.setAlphaComponent(iconBorderColorParsed, alpha));
                }

                Node iconBgColor = basic.getAttributes().getNamedItem("iconbgcolor");
                Node iconBgAlpha = basic.getAttributes().getNamedItem("iconbgalpha");

                if((iconBgColor != null) && (iconBgAlpha != null)) {
                    String iconBgColorNode = iconBgColor.getNodeValue();
                    String iconBgAlphaNode = iconBgAlpha.getNodeValue();

                    int iconBgColorParsed = Color.parseColor("#" + iconBgColorNode);
                    int alpha = (int) (255 * Float.parseFloat(iconBgAlphaNode) / 100);

                    this.book.setHotspotIconsFillColor(ColorUtils.setAlphaComponent(iconBgColorParsed, alpha));
                }
            }

            // clear book volumes
            this.book.getVolumes().clear();

            // clear existing structure of the book
            bookTemp.where(BookVolume.class).findAll().deleteAllFromRealm();
            bookTemp.where(BookSection.class).findAll().deleteAllFromRealm();
            bookTemp.where(BookChapter.class).findAll().deleteAllFromRealm();

            // parse toc nodes here (they always go into the default section)

            NodeList tocNodes = (NodeList)xPath.evaluate("/book/toc/node", document, XPathConstants.NODESET);

            // only parse when there are child nodes
            if(tocNodes.getLength() > 0) {
                // create default section
                BookSection section = createDefaultSection(bookTemp);

                // parse each top level toc node
                for (int i = 0; i < tocNodes.getLength(); i++) {
                    this.parseChapter(bookTemp, tocNodes.item(i), section, null, i);
                }
            }

            // parse menu nodes here (like chapters)
            if (this.book.getVolumes().size() == 0) {
                // create default section
                BookSection section = createDefaultSection(bookTemp);

                NodeList entryNodes = (NodeList)xPath.evaluate("/book/menus/chapters/submenu/entry", document, XPathConstants.NODESET);

                for (int i = 0; i < entryNodes.getLength(); i++) {
                    Node entry = entryNodes.item(i);

                    BookChapter chapter = new BookChapter();
                    chapter.setId(this.book.getId() + "-" + 0 + "-" + 0 + "-" + i);
                    chapter.setTitle(StringUtils.trim(entry.getTextContent()));
                    chapter.setTarget(entry.getAttributes().getNamedItem("target").getNodeValue());
                    section.getChapters().add(chapter);
                    bookTemp.copyToRealm(chapter);
                }
            }

            // determine printing
            Object printConf = xPath.evaluate("/book/menus/print", document, XPathConstants.NODE);
            book.setPrintingEnabled(printConf != null && ((Node) printConf).getAttributes().
                    getNamedItem("active").getNodeValue().equals("true"));

            // determine downloads / orders
            Object downloadsConf = xPath.evaluate("/book/menus/downloads", document, XPathConstants.NODE);
            book.setDownloadsEnabled(downloadsConf != null && ((Node)downloadsConf).getAttributes().
                    getNamedItem("active").getNodeValue().equals("true"));

            // determine social networks
            Object socialConf = xPath.evaluate("/book/functions/social", document, XPathConstants.NODE);
            book.setSharingEnabled(socialConf != null && ((Node)socialConf).getAttributes().
                    getNamedItem("active").getNodeValue().equals("true"));

            // get some pages information
            NodeList pagesNode = documentElement.getElementsByTagName("pages");

            int numberOfPages = Integer.parseInt(
                    pagesNode.item(0).getAttributes().getNamedItem("pagecounter").getNodeValue());

            // page splitting is enabled when the page counter differs from the inline pages
            NodeList pages = (NodeList) xPath.evaluate("/book/pages/page",
                    document, XPathConstants.NODESET);

            this.book.setPageSplittingEnabled(!(numberOfPages == pages.getLength()));

            // initialize page information
            this.book.getPages().clear();

            // read the printed page numbers
            Node pageNumbersNode = ((Node)xPath.evaluate("/book/basics/pagenumbers", document, XPathConstants.NODE));
            this.book.setPageNumbersPrint(pageNumbersNode.getTextContent().split(","));

            for(int i = 0; i < numberOfPages; i++) {

                BookPage page = new BookPage();
                page.setPageIndex(i);

                page.setPageNumberPrint((i < this.book.getPageNumbersPrint().length) ? this.book.getPageNumbersPrint()[i] : "");

                page.setContentInitialized(false);

                this.book.getPages().add(page);

                // if page splitting is disabled, parse the page here
                if (!this.book.isPageSplittingEnabled()) {
                    Node pageNode = (Node)xPath.evaluate("/book/pages/page[" + (i + 1) + "]", document, XPathConstants.NODE);
                    this.parsePageHotspots(pageNode, page);
                }
            }
        } catch (Exception e) {
            Log.e("SELTATEC", "could not parse book xml: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Parses a page xml and prepares the information
     * @param pageIndex index of the page to process
     */
    public void parsePage(int pageIndex) {
        BookPage page = book.getPages().get(pageIndex);

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

        final DocumentBuilder dBuilder;
        try {
            // get the document
            dBuilder = dbFactory.newDocumentBuilder();

            document = dBuilder.parse(new InputSource(new InputStreamReader(this.input, "UTF-8")));
            document.getDocumentElement();

            Node pageNode = (Node) xPath.evaluate("/data/page",
                    document, XPathConstants.NODE);

            this.parsePageHotspots(pageNode, page);
        } catch (Exception e) {
            Log.e("SELTATEC", "could not parse page xml: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Class constructor for the book xml parser.
     *
     * @param book the book object to fill with the parsed information
     * @param input the input stream as source of the book xml
     * @param hotspotTypes a json specifying the parsable hotspots
     */
    public BookXmlParser(Book book, InputStream input, JSONArray hotspotTypes) {
        this.book = book;
        this.input = input;

        try {
            for (int i = 0; i < hotspotTypes.length(); i++) {
                JSONObject hotspotType = (JSONObject) hotspotTypes.get(i);
                this.hotspotTypes.put(hotspotType.getString("HotspotType").toUpperCase()
                        .replace("-", "").replace("_", ""), hotspotType);
            }
        } catch (Exception e) {
            Log.e("SELTATEC", "could not parse supported hotspot types");
        }

        xPath = XPathFactory.newInstance().newXPath();
    }
}
