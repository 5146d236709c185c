package de.seltatec.android.core.xml;

import va.Call;

import app.meta.GET;
import app.meta.Url;

public interface NewsSliderParserService {
    @GET
    public Call<NewsSliderParserResponse> getNewsSlider(@Url String url);
}
