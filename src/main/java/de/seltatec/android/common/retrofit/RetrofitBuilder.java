package de.seltatec.android.common.retrofit;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

/**
 * Retrofit for the XML services, which are called with full URLs (@Url): the base URL is the URL's
 * server, and with a user name every request carries Basic auth.
 */
public class RetrofitBuilder
{
    public static Retrofit createRetrofit(String url, final String username, final String password)
    {
        OkHttpClient.Builder client = new OkHttpClient.Builder();

        if(username != null)
        {
            // A null password is sent as empty, giving Basic auth for "username:".
            final String credentials = Credentials.basic(username, password != null ? password : "");

            client.addInterceptor(chain -> {
                // header() replaces any Authorization header the call already set.
                Request request = chain.request().newBuilder().header("Authorization", credentials).build();
                return chain.proceed(request);
            });
        }

        return new Retrofit.Builder()
                .baseUrl(HttpUrl.get(url).resolve("/"))
                .client(client.build())
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .build();
    }
}
