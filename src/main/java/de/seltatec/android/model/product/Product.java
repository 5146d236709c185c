/*
 * Holds product data with defaults of unit "Stück", a minimum order and package size of 1, an
 * unknown stock state and a stock count of -1. Only the id and name are exposed, and
 * getArticleNumber returns the same id.
 */
package de.seltatec.android.model.product;

import de.seltatec.android.domain.book.Book;

import java.util.ArrayList;
import java.util.List;

public class Product implements Cloneable {
    
	private String id;
	private String name;
	private String unit = "Stück";
	private int minimumOrder = 1;
	private List<Book> books = new ArrayList<Book>();
	private int packageSize = 1;
	private ProductStockState stockState = ProductStockState.ProductStockStateUnknown;
	private int stockCount = -1;
	
	public enum ProductStockState {
		ProductStockStateUnknown,
		ProductStockStateAvailable,
		ProductStockStateNotAvailable
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * The article number is the product's id.
	 */
	public String getArticleNumber() {
		return id;
	}
	
}
