/*
 * Retrofit interface whose single GET call fetches a feed from the full URL passed in and converts
 * the body to RssResponse.
 */
package de.seltatec.android.news.datasource.rss;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Url;

public interface RssService {
  @GET Call<RssResponse> getFeed(@Url String feedUrl);
}
