package de.seltatec.android.core.xml;

import va.Call;

import app.meta.GET;
import app.meta.Url;

public interface ChannelIndexParserService {

    @GET
    public Call<ChannelIndexParserResponse> getChannelIndex(@Url String url);
}
