/*
 * Retrofit interface fetching the channel index from an absolute URL.
 */
package de.seltatec.android.core.xml;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Url;

public interface ChannelIndexParserService {

    @GET
    public Call<ChannelIndexParserResponse> getChannelIndex(@Url String url);
}
