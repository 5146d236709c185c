package de.seltatec.android.news.datasource.rss;

import va.b_2;

import app.meta.f_2;
import app.meta.y_2;

/**
 * The full feed URL is passed per call, so the retrofit base URL does not limit which feed is
 * fetched.
 */
public interface RssService {
  @f_2 b_2<RssResponse> getFeed(@y_2 String feedUrl);
}
