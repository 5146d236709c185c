package de.seltatec.android.model.book;

import de.seltatec.android.login.LoginProtectedResource;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class Seltatec implements Cloneable, LoginProtectedResource {
	private String id;
	private String title;
	private String version;
	private String description;
	private StateGeneral generalState;
	private StateInstallation installationState;
	private Set<String> authors;
	private Date lastUpdate;
	private boolean visible;
	private Set<String> keywords;
	private double price;
	private boolean purchased;
	private Set<String> categories;

	private ArrayList<ToCEntry> toc = new ArrayList<ToCEntry>();
	private ArrayList<Page> pages = new ArrayList<Page>();
	private ArrayList<Bookmark> bookmarks= new ArrayList<Bookmark>();

	private ArrayList<Bookmark> userBookmarks = new ArrayList<Bookmark>();
	
	/**
	 * Formats in the device's default locale currency.
	 */
	private final static NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the state
	 */
	public StateGeneral getGeneralState() {
		return generalState;
	}

	/**
	 * @return the installationState
	 */
	public StateInstallation getInstallationState() {
		return installationState;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the lastUpdate
	 */
	public Date getLastUpdate() {
		return lastUpdate;
	}

	/**
	 * @return the purchased
	 */
	public boolean isPurchased() {
		return purchased;
	}
	




	/**
	 * reset() fills defaults so a fresh book never has null author, category or keyword sets.
	 */
	public Seltatec() {
		super();
		reset();
	}

	/**
	 * Restores version "1.0", empty description, state New/Pending, price 0, not purchased,
	 * visible, and replaces the three sets with new empty ones. Id, title and the toc, page and
	 * bookmark lists are left untouched.
	 */
	public void reset() {
		setVersion("1.0");
		setDescription("");
		setGeneralState(StateGeneral.StateGeneralNew);
		setInstallationState(StateInstallation.StateInstallationPending);
		setPrice(0);
		setPurchased(false);
		setVisible(true);
		setAuthors(new HashSet<String>());
		setCategories(new HashSet<String>());
		setKeywords(new HashSet<String>());
	}
	
	public enum StateGeneral {
		StateGeneralDefault,
		StateGeneralNew,
		StateGeneralExpired,
		StateGeneralDeleted,
		StateGeneralUpdateAvailable,
		StateGeneralPending
	}
	
	public enum StateInstallation {
		StateInstallationPending,
		StateInstallationDownloading,
		StateInstallationDownloaded,
		StateInstallationUnzipped
	}
	

	
	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @param purchased the purchased to set
	 */
	public void setPurchased(boolean purchased) {
		this.purchased = purchased;
	}

	/**
	 * @param authors the authors to set
	 */
	public void setAuthors(Set<String> authors) {
		this.authors = authors;
	}

	/**
	 * @param keywords the keywords to set
	 */
	public void setKeywords(Set<String> keywords) {
		this.keywords = keywords;
	}

	/**
	 * @param price the price to set
	 */
	public void setPrice(double price) {
		this.price = price;
	}

	/**
	 * @param visible the visible to set
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * @param generalState the generalState to set
	 */
	public void setGeneralState(StateGeneral generalState) {
		this.generalState = generalState;
	}

	/**
	 * @param installationState the installationState to set
	 */
	public void setInstallationState(StateInstallation installationState) {
		this.installationState = installationState;
	}

	/**
	 * @param categories the categories to set
	 */
	public void setCategories(Set<String> categories) {
		this.categories = categories;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	
	
	

}
