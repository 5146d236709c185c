/*
 * Brings a Realm file from any older schema version up to the current layout, one version at a
 * time. Each if-block handles one step: it changes the schema, uses transform to fill new fields
 * on existing objects where needed, and increments oldVersion so the next block also runs. A file
 * at version 0 passes through every block in order, while one at version 9 starts at the block for
 * 10. All changes go through the DynamicRealm's schema during the migration Realm runs when the
 * file is opened. newVersion is never read.
 */
package de.seltatec.android.core.database;

import de.seltatec.android.domain.news.NewsChannel;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmList;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

/**
 * Each block assumes all earlier blocks have already run. Their order must follow the version
 * numbers.
 */
public class DatabaseMigration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();
        // Version 0 to 1: adds NewsSliderItem, keyed by a required string id.
        if (oldVersion < 1) {
            schema.create("NewsSliderItem")
                    .addField("sliderItemType", int.class)
                    .addField("id", String.class, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                    .addField("position", int.class)
                    .addField("category", String.class)
                    .addField("title", String.class, FieldAttribute.REQUIRED)
                    .addField("color", String.class)
                    .addField("imageUrl", String.class)
                    .addField("imageBackgroundUrl", String.class)
                    .addField("buttonTitle", String.class)
                    .addField("objectId", String.class);
            // Example: starting at 0, this makes oldVersion 1, so the oldVersion < 2 test below
            // also passes.
            oldVersion++;
        }
        if (oldVersion < 2) {

            // Two fixed epoch-millisecond bounds. Every existing article and slider item receives
            // them, so the new REQUIRED date fields are not empty. Both transforms share these
            // locals.
            Date validFrom = new Date(1L);
            Date validTo = new Date(7258118400000L);

                    // NewsArticle and NewsSliderItem both gain the same pair of fields. For
                    // version 0 files, NewsSliderItem exists by now because the previous block
                    // created it.
                    schema.get("NewsArticle")
                            .addField("validFrom", Date.class, FieldAttribute.REQUIRED)
                            .addField("validTo", Date.class, FieldAttribute.REQUIRED)
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    obj.setDate("validFrom", validFrom);
                                    obj.setDate("validTo", validTo);
                                }
                            });
                    schema.get("NewsSliderItem")
                            .addField("validFrom", Date.class, FieldAttribute.REQUIRED)
                            .addField("validTo", Date.class, FieldAttribute.REQUIRED)
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    obj.setDate("validFrom", validFrom);
                                    obj.setDate("validTo", validTo);
                                }
                            });

            oldVersion++;
        }

        // Version 3: every existing channel gets a sorting value, stored as the enum's int value.
        if (oldVersion < 3) {
            schema.get("NewsChannel")
                    .addField("sorting", Integer.class, FieldAttribute.REQUIRED)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            NewsChannel.Sorting sorting = NewsChannel.Sorting.DESCENDING;

                            // Compares the stored channelType int with EVENTS' value. EVENTS
                            // channels sort ascending; every other type, including unknown ones,
                            // keeps DESCENDING.
                            if (obj.getInt("channelType") == NewsChannel.ChannelType.EVENTS.getValue()) {
                                sorting = NewsChannel.Sorting.ASCENDING;
                            }
                            obj.setInt("sorting", sorting.getValue());
                        }
                    });
            oldVersion++;
        }

        // Every existing category gets order 0, so all categories start equal.
        if (oldVersion < 4) {
            schema.get("BookCategory")
                    .addField("order", int.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.setInt("order", 0);
                        }
                    });
            oldVersion++;
        }

        // Turns BookChapter into a tree. parent links to a chapter and subchapters lists child
        // chapters, both of the same type. Existing chapters start as roots with empty child
        // lists.
        if (oldVersion < 5) {
            RealmObjectSchema bookChapterSchema = schema.get("BookChapter");
            bookChapterSchema.addRealmObjectField("parent", bookChapterSchema)
                    .addRealmListField("subchapters", bookChapterSchema)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.setObject("parent", null);
                            obj.setList("subchapters", new RealmList<>());
                        }
                    });
            oldVersion++;
        }

        // Deletes all volumes, sections and chapters before primary keys are added. This means no
        // stored object can clash on a new key, and chapters, which had no id field until this
        // step, never need one filled in.
        if (oldVersion < 6) {

            realm.delete("BookVolume");
            realm.delete("BookSection");
            realm.delete("BookChapter");

            RealmObjectSchema bookVolumeSchema = schema.get("BookVolume");
            bookVolumeSchema.addPrimaryKey("id");

            RealmObjectSchema bookSectionSchema = schema.get("BookSection");
            bookSectionSchema.addPrimaryKey("id");

            RealmObjectSchema bookChapterSchema = schema.get("BookChapter");
            bookChapterSchema.addField("id", String.class, FieldAttribute.REQUIRED)
                    .addPrimaryKey("id");

            oldVersion++;
        }

        // Version 7: adds the Bookmark type and gives every existing book an empty bookmarks list.
        if (oldVersion < 7) {
            RealmObjectSchema bookmarkSchema = schema.create("Bookmark")
                    .addField("bookmarkType", int.class)
                    .addField("title", String.class)
                    .addField("target", String.class, FieldAttribute.REQUIRED);

            RealmObjectSchema bookSchema = schema.get("Book");
            bookSchema.addRealmListField("bookmarks", bookmarkSchema)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.setList("bookmarks", new RealmList<>());
                        }
                    });
            oldVersion++;
        }

        // Existing channels start with 6 dashboard items.
        if (oldVersion < 8) {
            RealmObjectSchema newsChannelSchema = schema.get("NewsChannel");
            newsChannelSchema.addField("numberOfDashboardItems", int.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.setInt("numberOfDashboardItems", 6);
                        }
                    });
            oldVersion++;
        }

        // Existing channels start with requiresGlobalSubscription set to false.
        if (oldVersion < 9) {
            RealmObjectSchema newsChannelSchema = schema.get("NewsChannel");
            newsChannelSchema.addField("requiresGlobalSubscription", boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.setBoolean("requiresGlobalSubscription", false);
                        }
                    });
            oldVersion++;
        }

        // allPermissions is nullable. Existing books are set to an empty string rather than left
        // null.
        if (oldVersion < 10) {
            RealmObjectSchema bookSchema = schema.get("Book");
            bookSchema.addField("allPermissions", String.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.setString("allPermissions", "");
                        }
                    });
            oldVersion++;
        }

        // Product must be created first, then InternalBasketPosition, then InternalBasket, because
        // each links to the one before it. No transform is needed because these types start with
        // no objects.
        if (oldVersion < 11) {
            RealmObjectSchema productSchema = schema.create("Product")
                    .addField("title", String.class, FieldAttribute.REQUIRED)
                    .addField("articleNumber", String.class, FieldAttribute.REQUIRED)
                    .addField("barcode", String.class)
                    .addField("shortText", String.class)
                    .addField("image", String.class)
                    .addField("price", long.class);

            RealmObjectSchema basketPositionSchema = schema.create("InternalBasketPosition")
                    .addField("amount", int.class)
                    .addRealmObjectField("product", productSchema);

            schema.create("InternalBasket")
                    .addRealmListField("positions", basketPositionSchema)
                    .addField("title", String.class);


            oldVersion++;
        }

        // Each change sits in its own try, for example for a field that already exists or has
        // already been removed. A failure in one is ignored and does not stop the other change or
        // the version bump.
        if (oldVersion < 12) {
            try {
                schema.get("Product").addField("longText", String.class);
            } catch (Exception e) {

            }

            try {
                schema.get("InternalBasket").removeField("title");
            } catch (Exception e) {

            }


            oldVersion++;
        }

        // Three optional document fields. They are null on existing products.
        if (oldVersion < 13) {
            schema.get("Product")
                    .addField("leaflet", String.class)
                    .addField("datasheet", String.class)
                    .addField("animation", String.class);

            oldVersion++;
        }

        // Two optional link fields. They are null on existing products.
        if (oldVersion < 14) {
            schema.get("Product")
                    .addField("externalUrl1", String.class)
                    .addField("externalUrl2", String.class);

            oldVersion++;
        }

        // Version 15: eight optional contact fields on articles. They are null on existing
        // articles.
        if (oldVersion < 15) {
            schema.get("NewsArticle")
                    .addField("contactArea", String.class)
                    .addField("contactStreet", String.class)
                    .addField("contactZip", String.class)
                    .addField("contactCity", String.class)
                    .addField("contactEmail", String.class)
                    .addField("contactPhone", String.class)
                    .addField("contactMobile", String.class)
                    .addField("contactFax", String.class);
        }
    }
}
