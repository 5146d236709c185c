/*
 * Holds the state of a product search as an Observable. It keeps five fixed filter parameters,
 * each with a key, a German label and a path into a search result, plus per-key filter values,
 * selected filters, filter groups, a loaded flag and product results. The constructor runs
 * initParameters, so a new search starts with no selected parameters.
 */
package de.seltatec.android.model.productsearch;

import de.seltatec.android.model.product.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Observable;

public class ProductSearch extends Observable {
	
	private ArrayList<ProductSearchParameter> parameters;
	private ArrayList<ProductSearchParameter> selectedParameters;
	
	/**
	 * Keys match the parameter keys, and each starts as an empty string.
	 */
	HashMap <String, String> filterValues  = new HashMap<String, String>();
	HashMap <String, String> selectedFilters = new HashMap<String, String>();
	
	ArrayList<HashMap<String, HashMap<String, String>>> filterGroups = new ArrayList<HashMap<String,HashMap<String,String>>>();
	boolean loaded = false;
	ArrayList<Product> products = new ArrayList<Product>();
	
	public ProductSearch()
	{
		initParameters();
	}
	
	/**
	 * Calling this again replaces both parameter lists but writes into the existing filterValues
	 * map, resetting the five keys to "" and leaving any other keys untouched.
	 */
	public void initParameters()
	{
		ProductSearchParameter parameter;
		
		parameter = new ProductSearchParameter();
		parameter.setKey("MANUFACTURER_NAME");
		parameter.setLabel("Hersteller");
		// Each path names a result class, then selects a mainFilters entry whose name equals the
		// parameter's key, then goes to its values.
		parameter.setPath("de.idon.seltatec.custom.sonepar.model.SoneparProductSearchResult/mainFilters/filter[name='MANUFACTURER_NAME']/values/string");
		
		ProductSearchParameter parameter2 = new ProductSearchParameter();
		parameter2.setKey("ARTICLE_CLASS");
		parameter2.setLabel("Artikelklasse");
		parameter2.setPath("de.idon.seltatec.custom.sonepar.model.SoneparProductSearchResult/mainFilters/filter[name='ARTICLE_CLASS']/values/string");
		
		ProductSearchParameter parameter3 = new ProductSearchParameter();
		parameter3.setKey("MANUFACTURER_PROGRAM");
		parameter3.setLabel("Herstellerprogramm");
		parameter3.setPath("de.idon.seltatec.custom.sonepar.model.SoneparProductSearchResult/mainFilters/filter[name='MANUFACTURER_PROGRAM']/values/string");
		
		ProductSearchParameter parameter4 = new ProductSearchParameter();
		parameter4.setKey("BILLING_MARK");
		parameter4.setLabel("Abrechn. Kennz.");
		parameter4.setPath("de.idon.seltatec.custom.sonepar.model.SoneparProductSearchResult/mainFilters/filter[name='BILLING_MARK']/values/string");
		
		ProductSearchParameter parameter5 = new ProductSearchParameter();
		parameter5.setKey("AVAILABILITY");
		parameter5.setLabel("Auf Lager");
		parameter5.setPath("de.idon.seltatec.custom.sonepar.model.SoneparProductSearchResult/mainFilters/filter[name='AVAILABILITY']/values/string");
		
		filterValues.put("MANUFACTURER_NAME", "");
		filterValues.put("ARTICLE_CLASS", "");
		filterValues.put("MANUFACTURER_PROGRAM", "");
		filterValues.put("BILLING_MARK", "");
		filterValues.put("AVAILABILITY", "");
		
		// List order, and so display order, is manufacturer, article class, manufacturer program,
		// billing mark, availability.
		parameters = new ArrayList<ProductSearchParameter>(Arrays.asList(parameter, parameter2, parameter3, parameter4, parameter5));
		selectedParameters = new ArrayList<ProductSearchParameter>();
	}

	
	
	
}
