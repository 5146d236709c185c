/*
 * Reports reader activity to Firebase Analytics. initialize must run first, since it creates the
 * one FirebaseAnalytics instance that every log method uses. Each content event is sent as
 * SELECT_CONTENT with a content type, the book id and a pipe-joined item name. Screen views use a
 * separate screen_view event.
 */
package de.seltatec.android.statistics.firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.hotspots.Hotspot;
import de.seltatec.android.statistics.StatisticsProvider;

import java.net.URL;

import org.apache.commons.lang3.StringUtils;

public class FirebaseStatisticsProvider extends StatisticsProvider {

    private FirebaseAnalytics analytics;

    @Override
    public void initialize(Context context) {
        // Only the first call fetches the instance; later calls reuse it but still reapply the two
        // settings below.
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context);
        }

        analytics.setUserProperty(FirebaseAnalytics.UserProperty.ALLOW_AD_PERSONALIZATION_SIGNALS, "false");
        analytics.setAnalyticsCollectionEnabled(true);
    }

    @Override
    public void logHotspotSelect(Book book, int currentPage, Hotspot hotspot) {
        String hotspotId = hotspot.getId();
        // Hotspots without an id are not logged at all.
        if (hotspotId != null) {
            // Example: book b1, page 12, hotspot h3 and label Map give b1|12|h3|Map; a null or
            // empty label leaves b1|12|h3.
            String itemName = book.getId() + "|" + currentPage + "|" + hotspotId;
            String label = hotspot.getStatisticLabel();
            if (StringUtils.isNotEmpty(label)) {
                itemName += "|" + label;
            }

            String contentType = "Hotspot";
            String category = hotspot.getStatisticCategory();
            // A category Video yields the content type Hotspot-Video; without a category it stays
            // Hotspot.
            if (StringUtils.isNotEmpty(category)) {
                contentType += "-" + category;
            }

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, book.getId());
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    @Override
    public void logPageView(Book book, int currentPage) {
        // The item name uses the book title rather than its id, e.g. Atlas|4, while ITEM_ID still
        // carries the id.
        String itemName = book.getTitle() + "|" + currentPage;

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Seitenaufruf");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, book.getId());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public void logScan(String qrContent) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Scan");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, qrContent);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public void logScreenView(String screen, URL url) {
        Bundle params = new Bundle();
        params.putString("screen_name", screen);
        analytics.logEvent("screen_view", params);
    }
}
