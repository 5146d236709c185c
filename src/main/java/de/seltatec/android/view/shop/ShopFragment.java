/*
 * Shows the shop or library screen: a cover grid of books read from Realm and, in shop mode, a row
 * of category chips above it, with an optional search panel over the same screen. The
 * "PresentationType" parameter fixes the mode when the view is created. loadBooks() rebuilds the
 * book and category results from the current category and login permissions, and
 * onRefreshRequested() chains that reload into a library-provider sync. The login provider and the
 * app component are observed only between onResume and onPause, and their notifications come back
 * through update(). Search results page in as the result list is scrolled, and a chosen result
 * opens the book through MainActivity.
 */
package de.seltatec.android.view.shop;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.search.Search;
import de.seltatec.android.core.search.SearchListener;
import de.seltatec.android.core.search.SearchResultEntry;
import de.seltatec.android.core.search.SearchResultSection;
import de.seltatec.android.core.search.books.BookSearchOffline;
import de.seltatec.android.core.search.books.BookSearchOnline;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookCategory;
import de.seltatec.android.library.LibraryProvider;
import de.seltatec.android.login.LoginProvider;
import de.seltatec.android.model.User;
import de.seltatec.android.view.AppComponentFragment;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.common.layout.DefaultLinearLayoutManager;
import de.seltatec.android.view.common.layout.VarColumnGridLayoutManager;
import de.seltatec.android.view.reader.ReaderContainerActivity;

import io.realm.OrderedRealmCollection;
import io.realm.RealmQuery;
import io.realm.Sort;

import java.util.Date;
import java.util.Map;
import java.util.Observable;

import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class ShopFragment extends AppComponentFragment implements ShopCategoryRecyclerViewAdapter.ClickListener,
        SearchView.OnQueryTextListener, ShopItemsRecyclerViewAdapter.ClickListener, ShopChipsRecyclerViewAdapter.ClickListener,
    SearchListener, ShopSearchRecyclerViewAdapter.SearchResultSelectionListener
{
    private OnShopItemSelectedListener itemSelectedListener;
    private ShopChipsRecyclerViewAdapter chipsAdapter;
    private ShopItemsRecyclerViewAdapter itemsAdapter;
    private LibraryProvider libraryProvider;
    /**
     * The category the chips show as picked and whose books are listed; the chip row's own parent
     * is held separately in category.
     */
    private BookCategory selectedCategory;
    /**
     * The category whose children fill the chip row: the picked one when it has subcategories or
     * is top level, otherwise its parent.
     */
    private BookCategory category;
    private RecyclerView itemsRecyclerView;
    private RecyclerView chipsRecyclerView;
    private RecyclerView searchResultRecyclerView;
    private ShopSearchRecyclerViewAdapter searchResultAdapter;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout searchResultEmptyLayout;
    private SearchView searchView;
    private LinearLayout searchResultContainer;

    private View searchLayout;
    private TextView emptyTextView;
    /**
     * Cleared in library mode so the empty-list observer leaves the hidden chip row alone.
     */
    private boolean chipsEnabled = true;
    private Search search = null;
    /**
     * Id of the picked category, saved and restored across instance state; "0" is the fallback
     * when the id is not found.
     */
    private String categoryId;
    /**
     * Query handed over by another ShopFragment, submitted once on the next onResume.
     */
    private String pendingQuery = null;
    private ShopFragmentViewType viewType;
    private boolean hideUnauthorized = false;
    private boolean refreshOnLogin = false;
    private boolean searchEnabled = false;
    private boolean searchFallbackOnline = false;

    private View searchTeaserSeparator;

    private OrderedRealmCollection<Book> books = null;
    private OrderedRealmCollection<BookCategory> categories = null;

    public enum ShopFragmentViewType {
        /**
         * The numbers are what onSaveInstanceState writes under "viewType".
         */
        SHOP_CATEGORY(0), LIBRARY_ALL(1);
        private int value;
        public int getValue()
        {
            return this.value;
        }
        private ShopFragmentViewType(int value)
        {
            this.value = value;
        }
    }

    public interface OnShopItemSelectedListener
    {
        void onShopItemSelected(String itemId);
    }

    /**
     * -1 lets the items adapter show every result; ShopItemsRecyclerViewAdapter caps its count
     * only for other values.
     */
    private int itemLimit = -1;
    /**
     * Scratch values for the paging check in the search result scroll listener.
     */
    int pastVisibleItems, visibleItemCount, totalItemCount;

    public ShopFragment() {
    }

    public static ShopFragment newInstance(int appComponentId) {
        ShopFragment fragment = new ShopFragment();
        Bundle args = new Bundle();
        args.putInt("appComponentId", appComponentId);
        // Starts at category "0", the same id loadBooks falls back to when a stored id has no
        // match.
        args.putString("selectedCategoryId", "0");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh fragment takes the category from its arguments; a recreated one takes the
        // category it saved in onSaveInstanceState.
        if(savedInstanceState == null) {
            if(getArguments() != null) {
                categoryId = getArguments().getString("selectedCategoryId");
            }
        }
        else{
            categoryId = savedInstanceState.getString("selectedCategoryId");
        }

        Observable loginProvider = application.loginProvider;
        // java.util.Observable ignores an observer it already holds, so the second addObserver in
        // onResume adds no duplicate.
        if (loginProvider != null)
            loginProvider.addObserver(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The app component doubles as the library provider, so the appComponent observer
        // registered in onResume is the one that reports library changes.
        libraryProvider = (LibraryProvider)appComponent;
        JSONObject config = appComponent.getParameters();
        // Any value other than "library", including a missing key, gives the shop view.
        viewType = config.optString("PresentationType", "shop").equals("library") ? ShopFragmentViewType.LIBRARY_ALL : ShopFragmentViewType.SHOP_CATEGORY;
        // A missing key gives 0.7337, the width over height that CoverImageView starts with.
        double coverAspectRatio = config.optDouble("DefaultCoverAspectRatio", 0.7337);
        hideUnauthorized = config.optBoolean("HideUnauthorizedPublications", false);
        refreshOnLogin = config.optBoolean("RefreshOnLogin", false);
        searchEnabled = config.optBoolean("SearchEnabled", false);
        searchFallbackOnline = config.optBoolean("SearchFallbackOnline", false);

        View root = inflater.inflate(R.layout.fragment_shop, container, false);

        Context context = root.getContext();

        emptyTextView = (TextView)root.findViewById(R.id.textview_shop_empty);
        chipsRecyclerView = (RecyclerView)root.findViewById(R.id.recyclerview_shop_category_chips);
        itemsRecyclerView = (RecyclerView)root.findViewById(R.id.recyclerview_shop_list);

        // Runs before the adapters exist, so it only fills books and categories; its
        // adapter-update branch is skipped on this first call.
        loadBooks();

        if(viewType == ShopFragmentViewType.SHOP_CATEGORY)
        {
            chipsRecyclerView.setVisibility(View.VISIBLE);

            DefaultLinearLayoutManager chipsLayoutManager;
            chipsLayoutManager = new DefaultLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            chipsRecyclerView.setLayoutManager(chipsLayoutManager);
            chipsAdapter = new ShopChipsRecyclerViewAdapter(this, categories);
            chipsAdapter.setCategories(category, selectedCategory);
            chipsRecyclerView.setAdapter(chipsAdapter);
            chipsAdapter.setClickListener(this);
        }
        else{
            chipsRecyclerView.setVisibility(View.GONE);
            chipsEnabled = false;
        }

        int minCellWidth, margin;
        minCellWidth = (int)getResources().getDimension(R.dimen.library_item_min_width);
        margin = (int)getResources().getDimension(R.dimen.default_margin_content);
        LinearLayout.LayoutParams itemsRecyclerViewLayoutParams = (LinearLayout.LayoutParams)itemsRecyclerView.getLayoutParams();
        // Left, top and right margins only; the grid runs to the bottom edge.
        itemsRecyclerViewLayoutParams.setMargins(margin,margin,margin,0);
        itemsRecyclerView.setLayoutParams(itemsRecyclerViewLayoutParams);

        final VarColumnGridLayoutManager cellLayoutManager = new VarColumnGridLayoutManager(context, minCellWidth, 2);
        itemsRecyclerView.setLayoutManager(cellLayoutManager);

        // Passes the configured cover ratio on as a float, and shows download and update status
        // icons only in library mode.
        itemsAdapter = new ShopItemsRecyclerViewAdapter(this, books, itemLimit, true, (float)coverAspectRatio, viewType == ShopFragmentViewType.LIBRARY_ALL);
        itemsRecyclerView.setAdapter(itemsAdapter);
        itemsAdapter.setClickListener(this);

        RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                //Check the count of the adapter
                if (itemsAdapter != null && emptyTextView != null) {
                    // Swaps the whole list area for the empty text, hiding the chip row too in
                    // shop mode, so an empty category shows just the message.
                    if (itemsAdapter.getItemCount() == 0) {
                        emptyTextView.setVisibility(View.VISIBLE);
                        itemsRecyclerView.setVisibility(View.GONE);
                        if(chipsEnabled) {
                            chipsRecyclerView.setVisibility(View.GONE);
                        }
                    } else {
                        emptyTextView.setVisibility(View.GONE);
                        itemsRecyclerView.setVisibility(View.VISIBLE);
                        if(chipsEnabled) {
                            chipsRecyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };

        itemsAdapter.registerAdapterDataObserver(adapterDataObserver);
        // Registering an observer does not call it, so it is run once by hand to set the first
        // visibility from the freshly loaded data.
        adapterDataObserver.onChanged();

        // default swipeRefresh
        swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.layout_shop);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        swipeRefresh.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner is stopped in onRefreshRequested, which runs when the library
                    // provider notifies this fragment through update().
                    libraryProvider.refresh(true);
                }
            }
        );

        searchLayout = root.findViewById(R.id.layout_shop_search);
        searchResultEmptyLayout = root.findViewById(R.id.layout_shop_search_result_empty);
        searchView = (SearchView) root.findViewById(R.id.searchview_shop);
        searchTeaserSeparator = root.findViewById(R.id.view_shop_search_teaser_separator);
        searchResultContainer = (LinearLayout)root.findViewById(R.id.layout_shop_search_result);

        if(searchEnabled)
        {
            // The separator is shown only when MainActivity has a search teaser and that teaser is
            // visible.
            searchTeaserSeparator.setVisibility(((MainActivity) getActivity()).searchTeaserView != null &&
                    ((MainActivity) getActivity()).searchTeaserView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

            TextView emptyMessage = (TextView)root.findViewById(R.id.textview_search_result_empty_message);
            Button emptyOnline = (Button)root.findViewById(R.id.button_search_result_empty_online);
            if(viewType == ShopFragmentViewType.SHOP_CATEGORY)
            {
                // Shop mode searches online against the configured "SearchUrl"; library mode
                // searches offline and may offer a jump to an online search.
                search = new BookSearchOnline(getActivity(), config.optString("SearchUrl"));
                emptyMessage.setText("Die Suche hat leider keine Treffer ergeben");
                emptyOnline.setVisibility(View.GONE);
            }
            else{
                search = new BookSearchOffline(getActivity());
                emptyMessage.setText("Die Suche in Ihrer Bibliothek hat leider keine Treffer ergeben");
                if(searchFallbackOnline) {
                    emptyOnline.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setSearchResultVisible(false);
                            // navigate to online book search
                            int onlineIndex = application.appComponents.indexOf(appComponent) - 1;
                            MainActivity activity = ((MainActivity) getActivity());
                            activity.selectComponent(onlineIndex);
                            AppComponentFragment appComponentFragment = activity.getCurrentComponentFragment();
                            if (appComponentFragment != null && appComponentFragment instanceof ShopFragment) {
                                ((ShopFragment) appComponentFragment).setPendingQuery(search.getQuery());
                            }
                        }
                    });
                }
                else{
                    emptyOnline.setVisibility(View.GONE);
                }
            }
            search.setListener(this);

            // The chip row is made transparent once the search panel is shown.
            chipsRecyclerView.setBackgroundColor(Color.TRANSPARENT);

            searchView.setOnQueryTextListener(this);

            searchView.setQueryHint(getString(viewType == ShopFragmentViewType.SHOP_CATEGORY ? R.string.lvb_search_editions_online :
                    R.string.lvb_search_editions_offline));

            searchResultRecyclerView = (RecyclerView)root.findViewById(R.id.recyclerview_shop_search_result);
            searchResultRecyclerView.setLayoutManager(new DefaultLinearLayoutManager(context));
            // The adapter reads its results from the search object, which is why
            // search.setListener must be in place before results arrive.
            searchResultAdapter = new ShopSearchRecyclerViewAdapter(getActivity(), R.layout.search_result_header, R.layout.search_result_item, search);
            searchResultAdapter.setSearchResultSelectionListener(this);
            searchResultRecyclerView.setAdapter(searchResultAdapter);
            final LinearLayoutManager searchResultLayoutManager = new LinearLayoutManager(getActivity());
            // This manager replaces the one set a few lines up and is the one the scroll listener
            // below reads.
            searchResultRecyclerView.setLayoutManager(searchResultLayoutManager);
            searchResultRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // load further results when scrolling down near the end of the list
                    if (dy > 0) {
                        visibleItemCount = searchResultLayoutManager.getChildCount();
                        totalItemCount = searchResultLayoutManager.getItemCount();
                        pastVisibleItems = searchResultLayoutManager.findFirstVisibleItemPosition();

                        // Loads the next page when the last item is in view, e.g. first visible 17
                        // plus 4 visible reaches a total of 21. It is skipped while a search runs
                        // or no more results exist.
                        if ( !search.isSearching() && search.getHasMoreResults() && pastVisibleItems + visibleItemCount >= totalItemCount) {

                            // Offline searches page regardless of connectivity; online ones only
                            // when the device is online.
                            if((search instanceof BookSearchOffline) || WebUtils.isOnline(getActivity()))
                            {
                                search.performSearch();
                            }
                        }
                    }
                }
            });
        }
        else{
            searchLayout.setVisibility(View.GONE);
        }

        return root;
    }

    /**
     * Narrows realmQuery to what the logged-in user may see, only when
     * "HideUnauthorizedPublications" is set. With permissions A and B it adds "and (allPermissions
     * contains "A|" or contains "B|")". Without a user, or for a user with no permissions, it
     * keeps only books whose allPermissions equals the empty string.
     */
    private void applyPermissionFilter(RealmQuery<Book> realmQuery)
    {
        if(hideUnauthorized) {
            User user = application.loginProvider.getCurrentUser();
            if(user != null && user.getPermissions().size() > 0) {
                realmQuery.and().beginGroup();
                boolean firstPermission = true;
                for (Map.Entry<String, String> entry : user.getPermissions().entrySet()) {
                    if(!firstPermission) {
                        realmQuery.or();
                    }
                    realmQuery.contains("allPermissions", entry.getKey() + "|");
                    firstPermission = false;
                }
                realmQuery.endGroup();
            }
            else{
                realmQuery.and().equalTo("allPermissions", "");
            }
        }
    }

    /**
     * Stops the pull-to-refresh spinner in both modes, and in shop mode only reloads from Realm
     * and starts a sync. It runs from onResume and whenever the library provider notifies.
     */
    private void onRefreshRequested()
    {
        swipeRefresh.setRefreshing(false);

        if(viewType != ShopFragmentViewType.SHOP_CATEGORY) return;

        loadBooks();

        // The first call initializes the provider; later calls ask for a refresh with false, where
        // the swipe gesture passes true.
        if(!libraryProvider.isInitialized()) {
            // first call: start sync
            libraryProvider.initialize();
        }
        else{
            // refresh
            libraryProvider.refresh(false);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        itemSelectedListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Observable loginProvider = application.loginProvider;
        if (loginProvider != null)
            loginProvider.deleteObserver(this);
        // With both observers removed, no update() arrives while paused; onResume registers them
        // again and reloads.
        appComponent.deleteObserver(this);
    }

    @Override
    public boolean onQueryTextChange(String query)
    {
        // Any edit cancels a running search, so results never arrive for a query that has changed.
        if(search.isSearching())
            search.cancel();

        // Clearing the text closes the result panel; non-empty edits leave it as is until submit.
        if(StringUtils.isEmpty(query))
            setSearchResultVisible(false);

        return true;
    }

    @Override
    public void onResultsChanged()
    {
        searchResultAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSearchFinished(boolean cancelled)
    {
        // show the empty message when nothing was found
        if(search.getResults().getSections().size() > 0) {
            searchResultEmptyLayout.setVisibility(View.GONE);
            searchResultRecyclerView.setVisibility(View.VISIBLE);
        }
        else{
            searchResultEmptyLayout.setVisibility(View.VISIBLE);
            searchResultRecyclerView.setVisibility(View.GONE);
        }
        searchResultAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        SeltatecAndroidApplication app = (SeltatecAndroidApplication)getActivity().getApplication();
        // A non-empty query is searched right away in library mode; shop mode also needs
        // checkInternetConnection to pass.
        if(StringUtils.isNotEmpty(query) && (viewType == ShopFragmentViewType.LIBRARY_ALL || app.checkInternetConnection(getActivity())))
        {
            setSearchResultVisible(true);
            searchResultRecyclerView.setVisibility(View.VISIBLE);
            searchResultEmptyLayout.setVisibility(View.GONE);
            searchView.clearFocus();
            // The 3 is passed on to Search.start as given.
            search.start(query, 3);
        }

        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Observable loginProvider = application.loginProvider;
        if (loginProvider != null)
            loginProvider.addObserver(this);
        appComponent.addObserver(this);

        // Logs one of two screen names, according to the mode.
        application.statisticsProvider.logScreenView(
                viewType == ShopFragmentViewType.LIBRARY_ALL ? "Meine Bibliothek" : "Regal",
                null);

        // Reloads data on every resume, since no observer updates were received while paused.
        onRefreshRequested();

        if(pendingQuery != null)
        {
            // The field is cleared before setQuery so the handed-over query is submitted only
            // once; the true argument makes setQuery submit it.
            String assignedPendingQuery = pendingQuery;
            pendingQuery = null;
            searchView.setQuery(assignedPendingQuery, true);
        }
    }

    @Override
    public void onSearchStarted()
    {
        // update status on search result cells
        searchResultAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("viewType", viewType.getValue());
        // Only categoryId is read back in onCreate; the view type is derived again from the
        // parameters in onCreateView.
        outState.putString("selectedCategoryId", categoryId);
    }

    private void loadBooks()
    {
        // Brings this thread's Realm up to date so the new queries see data written elsewhere.
        realm.refresh();
        if (viewType == ShopFragmentViewType.LIBRARY_ALL) {
            // Library books are those whose installationState lies from DOWNLOADPENDING up to but
            // excluding DELETED, valid from before now, newest validFrom first.
            RealmQuery<Book> realmQuery = realm.where(Book.class)
                    .greaterThanOrEqualTo("installationState", Book.InstallationState.DOWNLOADPENDING.getValue()).and()
                    .lessThan("installationState", Book.InstallationState.DELETED.getValue()).and()
                    .lessThan("validFrom", new Date());
            applyPermissionFilter(realmQuery);
            books = realmQuery
                    .sort("validFrom", Sort.DESCENDING).findAll();
        } else {

            selectedCategory = realm.where(BookCategory.class).equalTo("id", categoryId).findFirst();
            // An id no longer in the store, e.g. after a sync, falls back to the root category
            // "0".
            if (selectedCategory == null) {
                categoryId = "0";
                selectedCategory = realm.where(BookCategory.class).equalTo("id", categoryId).findFirst();
            }
            // For a leaf category with a parent, the chips show the parent's children with the
            // leaf picked; otherwise the picked category's own children.
            category = selectedCategory.getSubcategories().size() > 0 || selectedCategory.getParentCategory() == null ? selectedCategory : selectedCategory.getParentCategory();

            categories = realm.where(BookCategory.class).equalTo("parentCategory.id", category.getId()).sort("order", Sort.ASCENDING).findAll();

            RealmQuery<Book> realmQuery = realm.where(Book.class)
                    .equalTo("categories.id", selectedCategory.getId()).and()
                    .lessThan("validFrom", new Date());
            applyPermissionFilter(realmQuery);
            books = realmQuery
                    .sort("validFrom", Sort.DESCENDING).findAll();

            // Reached only in shop mode, where onCreateView creates chipsAdapter before
            // itemsAdapter, so both are set once itemsAdapter is.
            if (itemsAdapter != null) {
                itemsAdapter.updateData(books);
                chipsAdapter.updateCategories(categories, category, selectedCategory);
            }
        }
    }

    @Override
    public void update(Observable observable, Object o)
    {
        // A library provider notification leads to a reload and sync; a login change reloads the
        // shop view only.
        if (observable == libraryProvider) {
            onRefreshRequested();
        } else if (viewType == ShopFragmentViewType.SHOP_CATEGORY) {
            LoginProvider loginProvider = application.loginProvider;
            if (observable == loginProvider) {
                // After logout with permission filtering on, the view jumps back to the root
                // category.
                if (hideUnauthorized && loginProvider.getCurrentUser() == null) {
                    categoryId = "0";
                }
                loadBooks();
                if(refreshOnLogin)
                {
                    libraryProvider.refresh(true);
                }
            }
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        ((MainActivity)getActivity()).openBook(itemsAdapter.getItem(position).getId(), getActivity(), null, null, false, null, null, true);
    }

    @Override
    public void onChipClick(String categoryId, String categoryTitle) {
        // categoryTitle is not used; the new id alone drives the reload.
        this.categoryId = categoryId;
        loadBooks();
    }

    @Override
    public void onCategoryItemClick(View v, int position) {
    }

    @Override
    public void onBookClick(String bookId)
    {
        // Forwards only while a listener is set; onDetach clears it.
        if(itemSelectedListener != null)
        itemSelectedListener.onShopItemSelected(bookId);
    }

    private void setSearchResultVisible(boolean visible) { searchResultContainer.setVisibility(visible ? View.VISIBLE : View.GONE); }

    /**
     * Called from another ShopFragment's fallback button; the query waits here until this fragment
     * resumes.
     */
    private void setPendingQuery(String pendingQuery) {
        this.pendingQuery = pendingQuery;
    }

    @Override
    public void onBookSearchStarted() {
        // update status on search result cells
        searchResultAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSearchResultSelected(SearchResultSection section, SearchResultEntry entry)
    {
        Integer selectedResultIndex;
        final String searchQuery;
        final String bookId;

        // A result in a BOOKS section opens the book itself, with no reader mode, page or query.
        if(section.getType() == SearchResultSection.ResultSectionType.BOOKS) {
            bookId = entry.getBookId();
            selectedResultIndex = null;
            searchQuery = null;

			// open book
			final ReaderContainerActivity.ReaderMode readerMode = null;
			final String autoOpenPageNumber = null;
			final Boolean indexSearchAutoDisplay = false;
			((MainActivity)getActivity()).openBook(bookId, getActivity(), readerMode, autoOpenPageNumber, indexSearchAutoDisplay, searchQuery, selectedResultIndex, true);
		}
        else {

            searchQuery = search.getQuery();
            // Only an exact BookSearchOffline instance gets a result index, its entry's position
            // within the section.
            if(search.getClass() != BookSearchOffline.class)
            {
                selectedResultIndex = null;
            }
            else {
                selectedResultIndex = section.getEntries().indexOf(entry);
            }


			// An entry of null picks the whole section, and the reader opens at page "1" with the
			// first entry's book and index 0.
			if(entry == null)
			{
				selectedResultIndex = 0;
				bookId = section.getEntries().get(0).getBookId();

				// open book
				final ReaderContainerActivity.ReaderMode readerMode = ReaderContainerActivity.ReaderMode.PDF;
				final String autoOpenPageNumber = "1";
				final Boolean indexSearchAutoDisplay = true;
				((MainActivity)getActivity()).openBook(bookId, getActivity(), readerMode, autoOpenPageNumber, indexSearchAutoDisplay, searchQuery, selectedResultIndex, true);
			}
			else{

				// The subtitle must hold a decimal page number; Integer.parseInt throws
				// NumberFormatException otherwise.
				Integer selectedPageIndex = Integer.parseInt(entry.getSubtitle());
				bookId = entry.getBookId();

				// open book
				final ReaderContainerActivity.ReaderMode readerMode = ReaderContainerActivity.ReaderMode.PDF;
				final String autoOpenPageNumber = Integer.toString(selectedPageIndex);
				final Boolean indexSearchAutoDisplay = true;
				((MainActivity)getActivity()).openBook(bookId, getActivity(), readerMode, autoOpenPageNumber, indexSearchAutoDisplay, searchQuery, selectedResultIndex, true);
			}
        }
    }


}
