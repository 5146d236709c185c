/*
 * SimpleXML mapping of the channel index: the root holds four section wrappers, and each wrapper
 * holds its entries as an inline list, so the entries sit directly inside the wrapper element.
 * Every class is non-strict, so unknown elements and attributes are skipped, while any member not
 * marked required = false must be present or the whole read fails. Optional elements, attributes
 * and lists stay null when absent rather than becoming empty values, so callers must check each
 * getter. Edition entries refer to categories only by text ids inside their own categories
 * element.
 */
package de.seltatec.android.core.xml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The channel index (SimpleXML): category tree, subscription and permission tables, editions.
 * <pre>
 * &lt;channelindex&gt;
 *   &lt;categories&gt;&lt;category id title&gt;&lt;category .../&gt;&lt;/category&gt;&lt;/categories&gt;
 *   &lt;subscriptions&gt;&lt;subscription key value/&gt;&lt;/subscriptions&gt;
 *   &lt;permissions&gt;&lt;permission key value/&gt;&lt;/permissions&gt;
 *   &lt;editions basepath&gt;&lt;edition id status folder version&gt;...&lt;/edition&gt;&lt;/editions&gt;
 * &lt;/channelindex&gt;
 * </pre>
 */
@Root(name = "channelindex", strict = false)
public class ChannelIndexParserResponse {

    /**
     * Required: an index without categories fails to parse. The element itself may hold no
     * category entries, in which case getCategories returns null.
     */
    @Element(name = "categories")
    private CategoryList categoryList;

    /**
     * Optional; getSubscriptionList returns null when the element is missing, so check for null
     * before reading the entries.
     */
    @Element(name = "subscriptions", required = false)
    private SubscriptionList subscriptionList;

    @Element(name = "permissions", required = false)
    private PermissionList permissionList;

    /**
     * Required like categories; the basepath attribute on it is optional.
     */
    @Element(name = "editions")
    private EditionList editionList;

    public CategoryList getCategoryList() {
        return categoryList;
    }

    public SubscriptionList getSubscriptionList() {
        return subscriptionList;
    }

    public PermissionList getPermissionList() {
        return permissionList;
    }

    public EditionList getEditionList() {
        return editionList;
    }

    @Root(strict = false)
    public static class CategoryList {

        /**
         * Inline list: category elements appear directly inside categories, with no extra wrapper
         * element.
         */
        @ElementList(entry = "category", inline = true, required = false)
        private List<Category> categories;

        public List<Category> getCategories() {
            return categories;
        }

        @Root(name = "category", strict = false)
        public static class Category {

            /**
             * Required; a category without an id makes the whole read fail.
             */
            @Attribute(name = "id")
            private String id;

            @Attribute(name = "title", required = false)
            private String title;

            /**
             * Same entry name as at the top level, so category nested inside category builds a
             * tree of any depth; a leaf has null subcategories.
             */
            @ElementList(entry = "category", inline = true, required = false)
            private List<Category> subcategories;

            public String getId() {
                return id;
            }

            public String getTitle() {
                return title;
            }

            public List<Category> getSubcategories() {
                return subcategories;
            }
        }
    }

    @Root(strict = false)
    public static class SubscriptionList {

        @ElementList(entry = "subscription", inline = true, required = false)
        private List<Subscription> subscriptions;

        public List<Subscription> getSubscriptions() {
            return subscriptions;
        }

        @Root(name = "subscription", strict = false)
        public static class Subscription {

            /**
             * key is required and value optional, so an entry can carry a key with a null value.
             */
            @Attribute(name = "key")
            private String key;

            @Attribute(name = "value", required = false)
            private String value;

            public String getKey() {
                return key;
            }

            public String getValue() {
                return value;
            }
        }
    }

    @Root(strict = false)
    public static class PermissionList {

        @ElementList(entry = "permission", inline = true, required = false)
        private List<Permission> permissions;

        public List<Permission> getPermissions() {
            return permissions;
        }

        @Root(name = "permission", strict = false)
        public static class Permission {

            /**
             * Same layout as Subscription, but a separate class bound to permission entries.
             */
            @Attribute(name = "key")
            private String key;

            @Attribute(name = "value", required = false)
            private String value;

            public String getKey() {
                return key;
            }

            public String getValue() {
                return value;
            }
        }
    }

    @Root(strict = false)
    public static class EditionList {

        /**
         * Only the raw text; this class does not combine it with an edition's folder or download
         * URL.
         */
        @Attribute(name = "basepath", required = false)
        private String basePath;

        @ElementList(entry = "edition", inline = true, required = false)
        private List<Edition> editions;

        public String getBasePath() {
            return basePath;
        }

        public List<Edition> getEditions() {
            return editions;
        }

        @Root(name = "edition", strict = false)
        public static class Edition {

            /**
             * id and version are the only required attributes; a missing status or folder just
             * leaves that field null.
             */
            @Attribute(name = "id")
            private String id;

            @Attribute(name = "status", required = false)
            private String status;

            @Attribute(name = "folder", required = false)
            private String folder;

            @Attribute(name = "version")
            private String version;

            @Element(name = "title", required = false)
            private String title;

            @Element(name = "subtitle", required = false)
            private String subtitle;

            /**
             * Required elements are validfrom, validto, price, public, cover, download and
             * categories; an edition missing any one of them fails the whole index, not just that
             * edition.
             */
            @Element(name = "validfrom")
            private EditionDate validFrom;

            @Element(name = "validto")
            private EditionDate validTo;

            /**
             * Kept as raw text; no number parsing happens here.
             */
            @Element(name = "price")
            private String priceString;

            /**
             * The field cannot be called public, a Java keyword, so it is isPublic with getter
             * getPublic; the value stays raw text rather than a boolean.
             */
            @Element(name = "public")
            private String isPublic;

            @Element(name = "cover")
            private String cover;

            /**
             * Required; its size and url attributes must both be present as well.
             */
            @Element(name = "download")
            private Download download;

            /**
             * Integer rather than int, so an absent pagecount reads as null, distinct from 0; text
             * that is not a number fails the read.
             */
            @Element(name = "pagecount", required = false)
            private Integer pageCount;

            @Element(name = "isbn", required = false)
            private String isbn;

            @Element(name = "articlenumber", required = false)
            private String articleNumber;

            /**
             * An edition element nested inside an edition entry; here it maps to plain text,
             * unrelated to the outer entry.
             */
            @Element(name = "edition", required = false)
            private String edition;

            @Element(name = "previews", required = false)
            private Previews previews;

            /**
             * This permissions element holds permission entries with an id attribute, unlike the
             * root's key and value entries, so the inner Permissions class is used for it.
             */
            @Element(name = "permissions", required = false)
            private Permissions permissions;

            /**
             * Per-edition subscriptions carry an id and an optional type, unlike the root's key
             * and value entries.
             */
            @Element(name = "subscriptions", required = false)
            private Subscriptions subscriptions;

            @Element(name = "longtext", required = false)
            private String longtext;

            /**
             * Required element whose category entries are plain text ids, not Category objects;
             * with no entries, getCategoryIds returns null.
             */
            @Element(name = "categories")
            private Categories categories;

            public String getId() {
                return id;
            }

            public String getStatus() {
                return status;
            }

            public String getFolder() {
                return folder;
            }

            public String getVersion() {
                return version;
            }

            public String getTitle() {
                return title;
            }

            public String getSubtitle() {
                return subtitle;
            }

            public EditionDate getValidFrom() {
                return validFrom;
            }

            public EditionDate getValidTo() {
                return validTo;
            }

            public String getPriceString() {
                return priceString;
            }

            public String getPublic() {
                return isPublic;
            }

            public String getCover() {
                return cover;
            }

            public Download getDownload() {
                return download;
            }

            public Integer getPageCount() {
                return pageCount;
            }

            public String getIsbn() {
                return isbn;
            }

            public String getArticleNumber() {
                return articleNumber;
            }

            public String getEdition() {
                return edition;
            }

            public Previews getPreviews() {
                return previews;
            }

            public Permissions getPermissions() {
                return permissions;
            }

            public Subscriptions getSubscriptions() {
                return subscriptions;
            }

            public String getLongtext() {
                return longtext;
            }

            public Categories getCategories() {
                return categories;
            }

            /**
             * date: yyyyMMdd (required); extended: yyyy-MM-dd'T'HH:mm:ss.SSSZ (optional, wins).
             */
            @Root(strict = false)
            public static class EditionDate {

                /**
                 * Required even when extended is given, so an entry that has only extended fails
                 * to parse.
                 */
                @Attribute(name = "date")
                private String date;

                @Attribute(name = "extended", required = false)
                private String extendedDate;

                public String getDate() {
                    return date;
                }

                public String getExtendedDate() {
                    return extendedDate;
                }
            }

            @Root(strict = false)
            public static class Download {

                /**
                 * Both attributes are required; size stays text and is not converted to a number
                 * here.
                 */
                @Attribute(name = "size")
                private String size;

                @Attribute(name = "url")
                private String url;

                public String getSize() {
                    return size;
                }

                public String getUrl() {
                    return url;
                }
            }

            @Root(strict = false)
            public static class Previews {

                /**
                 * The text of each image element becomes one string in the list.
                 */
                @ElementList(entry = "image", inline = true, required = false)
                private List<String> previewImages;

                public List<String> getPreviewImages() {
                    return previewImages;
                }
            }

            @Root(strict = false)
            public static class Permissions {

                @ElementList(entry = "permission", inline = true, required = false)
                private List<Permission> permissions;

                public List<Permission> getPermissions() {
                    return permissions;
                }

                @Root(name = "permission", strict = false)
                public static class Permission {

                    @Attribute(name = "id")
                    private String id;

                    public String getId() {
                        return id;
                    }
                }
            }

            @Root(strict = false)
            public static class Subscriptions {

                @ElementList(entry = "subscription", inline = true, required = false)
                private List<Subscription> subscriptions;

                public List<Subscription> getSubscriptions() {
                    return subscriptions;
                }

                @Root(name = "subscription", strict = false)
                public static class Subscription {

                    @Attribute(name = "id")
                    private String id;

                    @Attribute(name = "type", required = false)
                    private String type;

                    public String getId() {
                        return id;
                    }

                    public String getType() {
                        return type;
                    }
                }
            }

            @Root(strict = false)
            public static class Categories {

                /**
                 * The text of each category element, not its attributes, becomes one id string.
                 */
                @ElementList(entry = "category", inline = true, required = false)
                private List<String> categoryIds;

                public List<String> getCategoryIds() {
                    return categoryIds;
                }
            }
        }
    }
}
