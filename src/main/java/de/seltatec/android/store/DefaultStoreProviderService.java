package de.seltatec.android.store;

import de.seltatec.android.store.reponse.DefaultValidateSubscriptionsResponse;

import httpclient.Call;

import httpannotations.Field;
import httpannotations.FormEncoded;
import httpannotations.Post;
import httpannotations.Url;

public interface DefaultStoreProviderService {
    /**
     * Sends the XML as form field "data" to the full url given per call.
     */
    @FormEncoded
    @Post
    Call<DefaultValidateSubscriptionsResponse> validateSubscriptions(@Url String url, @Field("data") String data);
}
