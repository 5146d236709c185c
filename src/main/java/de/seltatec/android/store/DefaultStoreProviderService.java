/*
 * Retrofit endpoint for subscription validation: it POSTs the XML as the form field data to a full
 * URL supplied with each call.
 */
package de.seltatec.android.store;

import de.seltatec.android.store.reponse.DefaultValidateSubscriptionsResponse;

import retrofit2.Call;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface DefaultStoreProviderService {
    @FormUrlEncoded
    @POST
    Call<DefaultValidateSubscriptionsResponse> validateSubscriptions(@Url String url, @Field("data") String data);
}
