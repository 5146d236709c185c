/*
 * Screen for one event. It is found through the "eventId" intent extra in the inherited realm and
 * shown either as a full-screen page or, on tablets, as a dialog-like window. onCreate loads the
 * article and fills the cover image, title, date and time, location, long text and link button.
 * Then it asks the map fragment for its map, whose callback reads the article and the two location
 * text views set up earlier. onResume logs a screen view, and onPause adds a fade when a tablet
 * window closes.
 */
package de.seltatec.android.view.events;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.GlideApp;
import de.seltatec.android.core.utils.TextUtils;
import de.seltatec.android.core.utils.UIUtils;
import de.seltatec.android.core.utils.graphics.ImageUtils;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.view.BasicActivity;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class EventDetailActivity extends BasicActivity implements OnMapReadyCallback {

    /**
     * Set once in onCreate and read later by onMapReady and by the link button's click listener.
     */
    private NewsArticle article;
    private String eventId;
    /**
     * Static, so all instances share one formatter each. The month name comes from the default
     * locale.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMMM yyyy");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm");
    /**
     * Kept as fields because onMapReady builds the marker title from their text.
     */
    private TextView locationTitleView, locationView;
    private boolean isTablet;
    private View headerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Decided before super.onCreate because setTheme only takes effect when called before the
        // content view is created. Phones get AppTheme, while tablets keep the theme they already
        // have.
        isTablet = getResources().getString(R.string.device_size).equals("XLARGE");

        if (!isTablet)
            setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.event_detail);

        headerView = findViewById(R.id.dialog_header);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("");

        if (isTablet) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ((CardView) findViewById(R.id.cardview_events)).setRadius(ImageUtils.dpToPx(this, 15));

            TextView dialogTitleView = (TextView) findViewById(R.id.textview_dialog_title);
            dialogTitleView.setVisibility(View.INVISIBLE);

            Button dialogCloseButton = (Button) findViewById(R.id.button_dialog_close);
            dialogCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            findViewById(R.id.view_dialog_header_separator).setVisibility(View.GONE);

            headerView.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);

            DisplayMetrics displayMetrics = UIUtils.getDisplayMetrics(getBaseContext());

            // The division happens before the multiplication. A width of 1080 gives 1080/100 = 10,
            // then 750 instead of 810. So the window can come out a little under 75% of the screen
            // in each direction.
            getWindow().setLayout(displayMetrics.widthPixels / 100 * 75, displayMetrics.heightPixels / 100 * 75);
            // The toolbar is hidden on tablets, but it and the action bar are still styled.
            toolbar.setBackgroundColor(Color.WHITE);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_close);
            getSupportActionBar().setElevation(0);
        } else {
            headerView.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
        }

        // An article with this id must be stored. findFirst returns null when none matches, and
        // the calls below dereference the result directly.
        eventId = getIntent().getStringExtra("eventId");
        article = realm.where(NewsArticle.class).equalTo("id", eventId).findFirst();
        final ImageView coverImage = (ImageView) findViewById(R.id.image_cover);
        TextView titleView = (TextView) findViewById(R.id.textview_event_title);
        TextView dateView = (TextView) findViewById(R.id.textview_event_date);
        locationTitleView = (TextView) findViewById(R.id.textview_event_location_title);
        locationView = (TextView) findViewById(R.id.textview_event_location);
        TextView timeView = (TextView) findViewById(R.id.textview_event_date_time);
        View timeAndPlaceLine = findViewById(R.id.view_event_separator);
        TextView infoHeadline = (TextView) findViewById(R.id.textview_event_info);
        TextView infoText = (TextView) findViewById(R.id.textview_event_longtext);
        TextView externalLinkButton = (TextView) findViewById(R.id.button_event_link);

        externalLinkButton.setText("Weitere Informationen");

        // Needed so that links inside the long text respond to taps and are not just coloured.
        infoText.setMovementMethod(LinkMovementMethod.getInstance());
        infoText.setLinkTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primary));


        String imageUrl = article.getImageUrlBig();

        // isBlank counts null, empty and whitespace-only URLs as missing and hides the image.
        if (StringUtils.isBlank(imageUrl)) {
            coverImage.setVisibility(View.GONE);
        } else {
            coverImage.setVisibility(View.VISIBLE);

            GlideApp
                    .withFragmentActivity(this)
                    .asBitmap()
                    .load(imageUrl)
                    .dontAnimate()
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false lets Glide go on with its default handling instead
                            // of treating the failure as consumed.
                            return false;
                        }


                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // The height follows the bitmap's aspect ratio at the view's width but
                            // is capped at 1.5 times that width. The width is then scaled back to
                            // the capped height. For example, a view width of 1000 and a 400x1000
                            // bitmap give 2500, which is capped to 1500, so the width becomes 600.
                            int imageViewWidth = coverImage.getWidth();
                            int maxImageViewHeight = (int) Math.round(imageViewWidth * 1.5);
                            int newImageViewHeight = (int) Math.ceil(resource.getHeight() * imageViewWidth / resource.getWidth());
                            int newImageViewHeightAdjusted = Math.min(maxImageViewHeight, newImageViewHeight);
                            int adjustedWidth = newImageViewHeightAdjusted * resource.getWidth() / resource.getHeight();

                            ViewGroup.LayoutParams layoutParams = coverImage.getLayoutParams();
                            layoutParams.width = adjustedWidth;
                            // The height is also limited to the view's current height, so the view
                            // can only keep or shrink its height here.
                            layoutParams.height = Math.min(coverImage.getHeight(), newImageViewHeightAdjusted);
                            coverImage.requestLayout();

                            // Returning false still lets Glide put the bitmap into coverImage
                            // after the resize.
                            return false;
                        }
                    })
                    .into(coverImage);
        }

        titleView.setText(article.getTitle());

        // A validFrom that is null or equal to the instant one millisecond after the epoch is
        // handled like a missing start. In that case the publication date and time are shown.
        if (article.getValidFrom() == null || article.getValidFrom().compareTo(new Date(1)) == 0) {
            dateView.setText(dateFormat.format(article.getPublicationDate()));
            timeView.setText(timeFormat.format(article.getPublicationDate()) + " Uhr");
        } else if (article.getValidTo().compareTo(article.getValidFrom()) == 0) {
            dateView.setText(dateFormat.format(article.getPublicationDate()));
            timeView.setText(timeFormat.format(article.getPublicationDate()) + " Uhr");
        } else {
            String startDate = dateFormat.format(article.getValidFrom());
            String startTime = timeFormat.format(article.getValidFrom());
            String endDate = dateFormat.format(article.getValidTo());
            String endTime = timeFormat.format(article.getValidTo());

            // Start and end on different days give "start date, start time Uhr" and "bis end date,
            // end time Uhr". The same day gives the date alone, with "start - end Uhr" on the time
            // line.
            if (!startDate.equals(endDate)) {
                dateView.setText(startDate + ", " + startTime + " Uhr");
                timeView.setText("bis " + endDate + ", " + endTime + " Uhr");
            } else {
                dateView.setText(startDate);
                timeView.setText(startTime + " - " + endTime + " Uhr");
            }
        }

        locationTitleView.setText((StringUtils.isNotBlank(article.getLocationName()) ? article.getLocationName() : ""));
        locationView.setText((StringUtils.isNotBlank(article.getLocationStreet()) ? article.getLocationStreet() : ""));

        // The zip code and city are only added when both of them are not blank.
        if (StringUtils.isNoneBlank(article.getLocationZip(), article.getLocationCity())) {
            // The zip code and city are appended after the street text. If the street is blank,
            // the result begins with a space.
            locationView.setText(locationView.getText() + " " + article.getLocationZip() + " " + article.getLocationCity());
        }

        if (StringUtils.isNotBlank(article.getLongtext())) {
            infoText.setText(
                    TextUtils.createBulletList(
                            article.getLongtext().replaceAll("\n", "<br>"),
                            getColor(R.color.colorTextPrimaryLight)));
        } else {
            // Without a long text, the separator, headline and text are hidden together.
            timeAndPlaceLine.setVisibility(View.GONE);
            infoHeadline.setVisibility(View.GONE);
            infoText.setVisibility(View.GONE);
        }

        // Without an external URL the button is hidden. Otherwise its listener reads the URL from
        // the article each time it is tapped.
        if (StringUtils.isBlank(article.getExternalUrl())) {
            externalLinkButton.setVisibility(View.GONE);
        } else {
            externalLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    application.openExternalWebView(EventDetailActivity.this, article.getExternalUrl());
                }
            });
        }

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_event_map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Both coordinates must be non-blank before parsing. Text that is not numeric still throws
        // NumberFormatException.
        if (article != null && StringUtils.isNoneBlank(article.getLocationLatitude(), article.getLocationLongitude())) {
            LatLng location = new LatLng(
                    Double.parseDouble(article.getLocationLatitude()),
                    Double.parseDouble(article.getLocationLongitude()));
            // Zoom and centre are applied as two separate camera moves.
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(14));
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(location));
            // The marker title joins the location name and address already shown in the text
            // views. showInfoWindow opens it right away.
            Marker marker = googleMap.addMarker(new MarkerOptions()
                    .position(location)
                    .title(locationTitleView.getText() + " " + locationView.getText()));
            marker.showInfoWindow();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up button closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The fade is applied only when the activity is actually finishing on a tablet, so a plain
        // pause keeps the default transition.
        if (isFinishing() && isTablet)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning to this screen logs another view.
        application.statisticsProvider.logScreenView("Newsdetailseite", null);
    }
}
