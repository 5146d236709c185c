package de.seltatec.android.model.productsearch;

/**
 * One filter of a ProductSearch: its key, the German label shown for it and the path of its
 * values in the search result.
 */
public class ProductSearchParameter {

	private String key;
	private String label;
	/**
	 * A path into the search result, not a file path.
	 */
	private String path;

	public void setKey(String key) {
		this.key = key;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
