/*
 * Fetches the news slider feed without credentials and syncs it into Realm in one transaction.
 * Expired stored items are deleted first, then each feed item is mapped to a NewsSliderItem with
 * its type, title, links and validity. Items that are still valid are upserted and their ids
 * collected, and stored items missing from that set are removed. An IOException is logged, and the
 * finally block cancels any uncommitted transaction and closes Realm.
 */
package de.seltatec.android.core.xml;

import android.util.Log;

import de.seltatec.android.common.retrofit.RetrofitBuilder;
import de.seltatec.android.domain.news.NewsSliderItem;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class NewsSliderParser {

    /**
     * Expects second precision and a numeric zone offset such as "+0100".
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");


    public void loadNewsSlider(final String newsSliderUrl) {
        Realm realm = null;
        try {
            Retrofit retrofit = RetrofitBuilder.createRetrofit(newsSliderUrl, null, null);
            NewsSliderParserService service = retrofit.create(NewsSliderParserService.class);

            // fetch the news slider feed
            Call<NewsSliderParserResponse> call = service.getNewsSlider(newsSliderUrl);

            Response<NewsSliderParserResponse> response = call.execute();

            if (!response.isSuccessful()) {
                Log.d("SELTATEC", "error during news slider parsing");
                return;
            }

            realm = Realm.getDefaultInstance();
            // Collects the ids of feed items stored in this run; the cleanup below removes all
            // others.
            Set<String> itemsToKeep = new HashSet<>();
            realm.beginTransaction();
            // remove expired items
            RealmResults<NewsSliderItem> expiredItems = realm.where(NewsSliderItem.class).lessThan("validTo", new Date()).findAll();
            expiredItems.deleteAllFromRealm();

            for (NewsSliderParserResponse.FeedItem item : response.body().getSlider().getItems()) {
                NewsSliderItem sliderItem = new NewsSliderItem();
                sliderItem.setId(item.getId());
                sliderItem.setPosition(item.getPosition());

                // Any unrecognized type stays TEXT; Locale.ROOT keeps the upper-casing independent
                // of the device locale.
                NewsSliderItem.SliderItemType type = NewsSliderItem.SliderItemType.TEXT;
                if (item.getType().toUpperCase(Locale.ROOT).equals("EDITION")) {
                    type = NewsSliderItem.SliderItemType.EDITION;
                } else if (item.getType().toUpperCase(Locale.ROOT).equals("CURRENTEDITION")) {
                    type = NewsSliderItem.SliderItemType.CURRENTEDITION;
                } else if (item.getType().toUpperCase(Locale.ROOT).equals("NEWSLETTER")) {
                    type = NewsSliderItem.SliderItemType.NEWSLETTER;
                }

                sliderItem.setSliderItemType(type.getValue());

                String title = item.getTitle() == null ? "" : item.getTitle();
                // A null title becomes empty, and each "<br>" becomes a line break.
                sliderItem.setTitle(title.replaceAll("<br>", "\n"));

                sliderItem.setCategory(item.getCategory());

                sliderItem.setColor(item.getColor());

                sliderItem.setImageUrl(item.getImageUrl());
                sliderItem.setImageBackgroundUrl(item.getImageBackgroundUrl());

                sliderItem.setButtonTitle(item.getButtonTitle());

                sliderItem.setObjectId(item.getObjectId());

                // A parse failure is swallowed, leaving the date that failed, and any after it,
                // unset.
                try {
                    sliderItem.setValidFrom(dateFormat.parse(item.getValidFrom()));
                    sliderItem.setValidTo(dateFormat.parse(item.getValidTo()));
                } catch (Exception e) {
                }
                // An item valid until now or later is stored and kept; an expired one is neither,
                // so the cleanup below also deletes any stored copy of it.
                if (sliderItem.getValidTo().compareTo(new Date()) >= 0) {
                    // An id that is already stored and not yet expired is updated, not inserted
                    // again.
                    realm.copyToRealmOrUpdate(sliderItem);
                    itemsToKeep.add(sliderItem.getId());
                }
            }

            // cleanup inactive slider items
            if (itemsToKeep.size() > 0) {
                // Deletes every stored item whose id did not come in with this feed.
                realm.where(NewsSliderItem.class).not().in("id", itemsToKeep.toArray(new String[itemsToKeep.size()])).findAll().deleteAllFromRealm();
            }
            realm.commitTransaction();
        } catch (IOException e) {
            Log.d("SELTATEC", "general error during channelindex parsing");
            e.printStackTrace();
        } finally {
            // an exception before the commit leaves the transaction open
            if (realm != null) {
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                realm.close();
            }
        }

    }


}
