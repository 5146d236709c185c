/*
 * Gson data classes for the product search response: a more-results flag, two lists of product
 * entries and, per entry, its texts, media links and hotspots. ProductSearchOnline reads
 * hasMoreResults and products and copies each entry's strings into a Product.
 */
package de.seltatec.android.core.search.products;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ProductSearchOnlineResult {

	public static class ProductSearchOnlineResultEntry {

		/**
		 * The JSON key is the lowercase articlenumber.
		 */
		@Expose
		@SerializedName("articlenumber")
		public String articleNumber;

		@Expose
		@SerializedName("title")
		public String title;

		@Expose
		@SerializedName("shortText")
		public String shortText;

		@Expose
		@SerializedName("longText")
		public String longText;

		@Expose
		@SerializedName("image")
		public String image;

		@Expose
		@SerializedName("leaflet")
		public String leaflet;

		@Expose
		@SerializedName("datasheet")
		public String datasheet;

		@Expose
		@SerializedName("animation")
		public String animation;

		@Expose
		@SerializedName("externalUrl1")
		public String externalUrl1;

		@Expose
		@SerializedName("externalUrl2")
		public String externalUrl2;

		/**
		 * Starts empty, so an entry whose JSON has no hotspots key still has a list.
		 */
		@Expose
		@SerializedName("hotspots")
		public List<ProductSearchOnlineResultHotspot> hotspots = new ArrayList<>();

	}

	public static class ProductSearchOnlineResultHotspot {

		@Expose
		@SerializedName("id")
		public String id;

		@Expose
		@SerializedName("title")
		public String title;

		@Expose
		@SerializedName("cover")
		public String cover;

		/**
		 * A primitive, so a missing key leaves 0.
		 */
		@Expose
		@SerializedName("lastPositionPdf")
		public int lastPositionPdf;

	}

	/**
	 * A missing key leaves false.
	 */
	@Expose
	@SerializedName("hasMoreResults")
	public boolean hasMoreResults;

	@Expose
	@SerializedName("products")
	public List<ProductSearchOnlineResultEntry> products;

	@Expose
	@SerializedName("entries")
	public List<ProductSearchOnlineResultEntry> entries;

	/**
	 * Gson uses this no-arg constructor, so lists missing from the JSON stay empty instead of
	 * null; an explicit JSON null still replaces them.
	 */
	public ProductSearchOnlineResult() {
		this.products = new ArrayList<>();
		this.entries = new ArrayList<>();
	}
}
