/*
 * Retrofit description of the product search endpoints; each relative path resolves against the
 * base URL given to the Retrofit builder, and appId fills the {appId} segment.
 */
package de.seltatec.android.core.search.products;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ProductSearchOnlineService {

	/**
	 * ProductSearchOnline passes the app's package name as appId; Retrofit leaves out a query
	 * parameter whose value is null, such as a null language.
	 */
	@GET("backend/app/{appId}/productsearch/titleOrBarcode")
	Call<ProductSearchOnlineResult> searchProducts(
			@Path("appId") String appId,
			@Query("searchTerm") String term,
			@Query("page") int page,
			@Query("pageSize") int pageSize,
			@Query("lang") String language);

	@GET("backend/app/{appId}/productsearch/product")
	Call<ProductSearchOnlineResult> searchProduct(
			@Path("appId") String appId,
			@Query("searchTerm") String term);

	@GET("backend/app/{appId}/productsearch/productGroup")
	Call<ProductSearchOnlineResult> searchProductGroup(
			@Path("appId") String appId,
			@Query("searchTerm") String term);
}
