/*
 * Runs a paged product search against an HTTP backend through Retrofit, turning each returned
 * product into a search result entry that carries a filled Product, all kept in one section of the
 * inherited results. start resets the state and calls performSearch, which moves to the next page,
 * enqueues the request and remembers it as the pending call; later performSearch calls fetch
 * further pages into the same section. The callbacks ignore answers to replaced calls, then call
 * finishLoading, which clears the results when the search was cancelled or failed and tells the
 * listener it finished.
 */
package de.seltatec.android.core.search.products;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.core.search.Search;
import de.seltatec.android.core.search.SearchResultEntry;
import de.seltatec.android.core.search.SearchResultSection;
import de.seltatec.android.domain.basket.Product;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import org.apache.commons.lang3.StringUtils;

public class ProductSearchOnline extends Search {

	private final Context context;

	/**
	 * Page index sent with the next request; resetSearch sets it to -1 so the first performSearch
	 * sends page 0.
	 */
	private int page = 0;
	/**
	 * Page size sent with each request; start replaces it with its limit.
	 */
	private int pageSize = 20;
	private String language;
	private final String searchUrl;
	/**
	 * Last call enqueued; callbacks from any other call return early, so only the newest request
	 * changes the results.
	 */
	private Call<ProductSearchOnlineResult> pendingCall;

	public ProductSearchOnline(Context context, String language, String searchUrl) {
		this.context = context;
		this.language = language;
		this.searchUrl = searchUrl;
	}

	/**
	 * start search with new search parameters
	 */
	@Override
	public void start(String query, int limit) {
		// Example: start("drill", 20) clears everything and sets page to -1, and performSearch
		// then asks for page 0 with pageSize 20.
		this.pageSize = limit;
		searching = true;
		resetSearch();
		// Set after resetSearch, because resetSearch blanks the query.
		this.query = query;
		performSearch();
	}

	@Override
	public void setFilter(String language) {
		this.language = language;
	}

	/**
	 * cancel search; results are reset once the running request is done, unless a new search
	 * replaces the request first
	 */
	@Override
	public void cancel() {
		cancelled = true;
	}

	private void finishLoading() {
		searching = false;

		// Set by cancel or by a failed or unsuccessful response, so the results are cleared before
		// the listener hears that the search finished.
		if (cancelled) {
			resetSearch();
		}
		cancelled = false;

		if (listener != null) {
			listener.onSearchFinished(false);
		}
	}

	/**
	 * reset results and states
	 */
	private void resetSearch() {
		query = "";
		results.getSections().clear();
		hasMoreResults = true;
		// The increment at the start of performSearch turns -1 into page 0.
		page = -1;
	}

	@Override
	public void performSearch() {
		searching = true;
		cancelled = false;

		// The first call after resetSearch gives 0; each later call without a reset asks for the
		// next page: 1, 2 and so on.
		page++;

		if (listener != null) {
			listener.onSearchStarted();
		}

		// Response dates are parsed in the yyyyMMdd form; a new Gson, Retrofit and service are
		// built for every page.
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyyMMdd").create();

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(searchUrl)
				.addConverterFactory(GsonConverterFactory.create(gson))
				.build();
		// searchUrl is the base URL the service's relative paths resolve against, and the app's
		// package name fills the appId segment.
		ProductSearchOnlineService service = retrofit.create(ProductSearchOnlineService.class);

		// call it
		Call<ProductSearchOnlineResult> call = service.searchProducts(
				context.getPackageName(), query, page, pageSize, language);
		// Stored before enqueue so the callbacks can compare against it; a later performSearch
		// overwrites it, and this call's answer is then ignored.
		pendingCall = call;
		call.enqueue(new Callback<ProductSearchOnlineResult>() {
			@Override
			public void onResponse(Call<ProductSearchOnlineResult> call, Response<ProductSearchOnlineResult> response) {
				// the answer to a request that a newer search has replaced is dropped
				if (call != pendingCall) {
					return;
				}

				// read result
				if (response.isSuccessful()) {
					ProductSearchOnlineResult rsp = response.body();

					// check if more results are available
					hasMoreResults = rsp.hasMoreResults;

					// copy online search results to results
					for (ProductSearchOnlineResult.ProductSearchOnlineResultEntry res : rsp.products) {
						// The single section is created on the first product, so a response with
						// no products adds none; later pages append to section 0.
						if (results.getSections().size() == 0) {
							SearchResultSection section = new SearchResultSection();
							section.setType(SearchResultSection.ResultSectionType.BOOKS);
							section.setTitle(context.getString(R.string.lvb_scanner_product_search_results));
							results.getSections().add(section);
						}

						// entry
						SearchResultEntry entry = new SearchResultEntry();
						entry.setTitle(res.title);
						entry.setSubtitle(res.articleNumber);
						entry.setImageUrl(res.image);
						// The article number serves as both subtitle and identifier.
						entry.setIdentifier(res.articleNumber);

						// product
						Product product = new Product();
						product.setTitle(res.title);
						product.setArticleNumber(res.articleNumber);
						product.setImage(res.image);
						product.setShortText(res.shortText);
						product.setLongText(res.longText);
						product.setRelatedBooks(new ArrayList<>());
						if (StringUtils.isNotBlank(res.leaflet)) {
							// assign leaflet (take only first, if multiples depict subelements in url)
							String leaflet = res.leaflet;
							// Example: "a.pdf|b.pdf" keeps "a.pdf".
							if (leaflet.contains("|")) {
								leaflet = StringUtils.substringBefore(leaflet,"|");
							}
							product.setLeaflet(leaflet);
						} else product.setLeaflet("");
						// Example: "data sheet.pdf" becomes "data%20sheet.pdf"; only spaces are
						// encoded.
						if (StringUtils.isNotBlank(res.datasheet)) {
							// assign datasheet url (replace whitespaces with %20)
							product.setDatasheet(res.datasheet.replace(" ", "%20"));
						} else product.setDatasheet("");
						// Null or blank values, and here animations that contain "a href", become
						// an empty string, as with every optional link field, so these Product
						// fields never get null.
						if (StringUtils.isNotBlank(res.animation) && !res.animation.contains("a href")) {
							// assign animation url ...or reset (if it contains a href link)
							product.setAnimation(res.animation);
						} else product.setAnimation("");
						if (StringUtils.isNotBlank(res.externalUrl1)) {
							// assign external url 1
							product.setExternalUrl1(res.externalUrl1);
						} else product.setExternalUrl1("");
						if (StringUtils.isNotBlank(res.externalUrl2)) {
							// assign external url 2
							product.setExternalUrl2(res.externalUrl2);
						} else product.setExternalUrl2("");

						entry.setProduct(product);
						results.getSections().get(0).getEntries().add(entry);
					}
					if (listener != null)
						listener.onResultsChanged();
				} else {
					// error
					Log.e("SELTATEC", "------> unknown error during search");
					// Marked cancelled so finishLoading clears whatever earlier pages had
					// gathered.
					cancelled = true;
				}

				// done
				finishLoading();
			}

			@Override
			public void onFailure(Call<ProductSearchOnlineResult> call, Throwable t) {
				if (call != pendingCall) {
					return;
				}

				// error
				Log.e("SELTATEC", "------> error during search" + t.getLocalizedMessage(), t);
				// As with an unsuccessful response, finishLoading clears the results.
				cancelled = true;

				// done
				finishLoading();
			}
		});
	}
}
