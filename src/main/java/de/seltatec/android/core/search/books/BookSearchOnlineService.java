/*
 * Retrofit endpoint for the edition search, resolved against BookSearchOnline's base URL; appId
 * takes the package name, and the other values travel as query parameters.
 */
package de.seltatec.android.core.search.books;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface BookSearchOnlineService {

    @GET("backend/app/{appId}/search/editions")
    Call<BookSearchOnlineResult> searchEditions(
            @Path("appId") String appId,
            @Query("searchterm") String searchText,
            @Query("page") int page,
            @Query("pageSize") int pageSize
    );
}
