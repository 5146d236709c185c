/*
 * Shows the images of the active slideshow hotspot as swipeable full-screen pages under an
 * overlaid action bar that holds a back button and a position title. onCreate reads the book
 * directory and the hotspot from the application object, then installs the inner pager adapter.
 * The adapter inflates one page per image, loads the image with Glide from an address or a local
 * book file, and wires a tap to toggle the action bar together with the captions. After each pager
 * update the adapter calls back into updateTitle, and per-page tags keep the captions in step with
 * the action bar's visibility.
 */
package de.seltatec.android.view.reader.pdfreader.slideshow;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.larvalabs.svgandroid.SVGBuilder;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.GlideApp;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.hotspots.HotspotSlideshow;
import de.seltatec.android.model.resources.File.Location;
import de.seltatec.android.model.resources.Image;

import java.io.File;
import java.io.IOException;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class SlideshowActivity extends Activity {

    private ActionBar actionBar;
    private TextView titleView;

    private ViewPager viewPager;

    private String bookPath;
    private HotspotSlideshow hotspot;

    /**
     * Builds the 1-based position title from the pager's current item and the hotspot's image
     * count, so with 5 images and item 0 current it reads 1 of 5. It needs hotspot and viewPager,
     * so it can only run after onCreate has assigned both.
     */
    private void updateTitle() {
        titleView.setText("Bild " + Integer.toString(viewPager.getCurrentItem() + 1) + " von " + hotspot.getImages().size());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The feature must be requested before setContentView. Overlay mode lets the action bar
        // float over the pages, so hiding it on tap does not resize the pager.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        setContentView(R.layout.slideshow);

        SeltatecAndroidApplication app = (SeltatecAndroidApplication) getApplication();
        // Local images are resolved against this directory, which is the books root joined with
        // the active book id.
        bookPath = app.booksPath + File.separator + app.activeBookId;
        hotspot = (HotspotSlideshow) app.activeHotspot;

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // The adapter reads hotspot in getCount, so hotspot has to be assigned before this line.
        viewPager.setAdapter(new SlideshowPagerAdapter());

        final View actionBarView = LayoutInflater.from(this).inflate(R.layout.actionbar_header_back, null);
        actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarView);
        // The title view belongs to the custom action bar layout, so it can only be found after
        // setCustomView.
        titleView = (TextView) findViewById(R.id.textview_main_title);
        updateTitle();

        ImageButton backButton = (ImageButton) actionBarView.findViewById(R.id.image_button_reader_back);
        try {
            // Recolors the SVG back arrow by swapping its fill color 0xff222221 for the header
            // icon color. If the asset cannot be read, the button keeps whatever image its layout
            // gives it.
            Drawable drawable = new SVGBuilder().readFromAsset(getAssets(), "icon_arrow_back.svg").setColorSwap(
                    0xff222221,
                    getResources().getColor(R.color.LVBColorHeaderIcons)).build().getDrawable();
            backButton.setImageDrawable(drawable);
        } catch (IOException ignored) {

        }

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled by returning true, whether or not it is the Up button.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    private class SlideshowPagerAdapter extends PagerAdapter {

        // Removes the page view from the pager
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        // Refreshes the title once the pager has updated its pages
        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            updateTitle();
        }

        @Override
        public int getCount() {
            return hotspot.getImages().size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager drop and rebuild every page whenever the
            // data set is announced as changed.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View layout = getLayoutInflater().inflate(R.layout.slideshow_item, container, false);

            TextView description = (TextView) layout.findViewById(R.id.textview_slideshow_caption);
            PhotoView photoView = (PhotoView) layout.findViewById(R.id.photoview_slideshow);
            photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

                @Override
                public void onPhotoTap(View view, float x, float y) {
                    // Toggles the action bar and this page's caption together. Captions on other
                    // pages are synced later by startUpdate and instantiateItem.
                    if (actionBar.isShowing()) {
                        actionBar.hide();
                        description.setVisibility(View.INVISIBLE);
                    } else {
                        actionBar.show();
                        description.setVisibility(View.VISIBLE);
                    }
                }
            });

            Image image = hotspot.getImages().get(position);

            String path = null;
            if (image.getLocation() == Location.ONLINE) {
                path = image.getName();
            } else {
                path = "file://" + bookPath + "/" + image.getPath();
            }
            GlideApp.withContext(photoView.getContext())
                    .load(path)
                    .into(photoView);

            description.setText(image.getCaption());

            // A newly built page copies the action bar's current visibility, and the tag lets
            // startUpdate find this caption by position.
            description.setVisibility(actionBar.isShowing() ? View.VISIBLE : View.INVISIBLE);
            description.setTag("caption" + position);
            container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return layout;
        }


        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page layout itself as the key, so a page matches only
            // its own view.
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // NOOP
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved, so restoreState has nothing to read back.
            return null;
        }

        // Shows the caption of the current page only while the action bar is showing
        @Override
        public void startUpdate(ViewGroup container) {
            super.startUpdate(container);

            View currentDescription = container.findViewWithTag("caption" + viewPager.getCurrentItem());
            if (currentDescription != null) {
                currentDescription.setVisibility(actionBar.isShowing() ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

}
