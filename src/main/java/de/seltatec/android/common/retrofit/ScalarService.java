package de.seltatec.android.common.retrofit;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * A plain text answer of a full URL (scalars converter).
 */
public interface ScalarService
{
    @GET
    Call<String> getString(@Url String url);
}
