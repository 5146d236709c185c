/*
 * Shows a book's preview images as a swipeable full-size slideshow. onCreate loads the book by the
 * "bookId" intent extra from the inherited realm, sets up the toolbar, and attaches
 * SlideshowPagerAdapter, which reads the image URL list from that book for both page count and
 * content. It then opens the page given by "initialImageIndex". On screens whose device_size
 * resource is "XLARGE", the activity draws as a window at 75% of the display with a close icon,
 * and it fades out when finished.
 */
package de.seltatec.android.view.books;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import uk.co.senab.photoview.PhotoView;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.GlideApp;
import de.seltatec.android.core.utils.UIUtils;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.BasicActivity;

public class BookPreviewActivity extends BasicActivity {

    private Book book;

    private String bookId;
    private ViewPager viewPager;
    private boolean largeScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be chosen before super.onCreate and setContentView so that it applies
        // to the inflated layout; on large screens the activity keeps the theme it was started
        // with.
        this.largeScreen = getResources().getString(R.string.device_size).equals("XLARGE");

        if (!largeScreen) {
            setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_preview);

        Intent intent = getIntent();
        bookId = intent.getStringExtra("bookId");

        // The adapter reads this book in getCount and instantiateItem, so it must be loaded before
        // the adapter is set below.
        book = realm.where(Book.class).equalTo("id", bookId).findFirst();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("");


        if (largeScreen) {
            DisplayMetrics metrics = UIUtils.getDisplayMetrics(getBaseContext());
            // Integer division happens before the multiplication, so for example a width of 1080
            // gives 10 * 75 = 750 pixels rather than 810.
            getWindow().setLayout((metrics.widthPixels / 100) * 75, (metrics.heightPixels / 100) * 75);
            toolbar.setBackgroundColor(Color.WHITE);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_close);
            getSupportActionBar().setElevation(0);
        }

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new SlideshowPagerAdapter());

        // This runs after setAdapter because ViewPager needs the adapter's item count to pick the
        // page; an index outside 0..count-1 is clamped by ViewPager.
        int initialImageIndex = intent.getIntExtra("initialImageIndex", 0);

        viewPager.setCurrentItem(initialImageIndex);

    }


    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up/close button simply finishes the activity instead of navigating to a parent
            // screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each page is a view inflated from slideshow_item and used directly as the page key.
     * Returning POSITION_NONE makes notifyDataSetChanged rebuild every page, and
     * saveState/restoreState keep no adapter state.
     */
    private class SlideshowPagerAdapter extends PagerAdapter {


        @Override
        public int getCount() {
            return book.getPreviewImages().size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View view = getLayoutInflater().inflate(R.layout.slideshow_item, container, false);
            // The caption keeps its space but is not shown.
            TextView textView = (TextView) view.findViewById(R.id.textview_slideshow_caption);
            textView.setVisibility(View.INVISIBLE);

            PhotoView photoView = view.findViewById(R.id.photoview_slideshow);
            // Zoom is turned off, so the PhotoView acts as a plain image view here.
            photoView.setZoomable(false);

            String imageUrl = book.getPreviewImages().get(position);
            GlideApp.withContext(photoView.getContext())
                    .load(imageUrl)
                    .into(photoView);

            // The returned view is the key that isViewFromObject compares and destroyItem removes
            // from the container.
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        // The fade replaces the default exit animation, and only when a large-screen activity is
        // actually finishing, not on every pause.
        if (isFinishing()) {
            if (largeScreen) {
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }

    }
}
