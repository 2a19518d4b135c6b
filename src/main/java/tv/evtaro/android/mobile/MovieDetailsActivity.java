/*
 * Shows one movie's details and lets the user play or rent it. onCreate reads the item's URL,
 * poster URL, price, buy URL and media content code from the launching intent and fills what it
 * can at once. It then downloads the full details, and the download callback fills the text views.
 * When a trailer URL exists, a background thread grabs a frame from it and posts it back to the
 * trailer view. The downloaded details are kept in a field that both the rent flow and the
 * post-purchase play read. The enter transition is postponed until the poster is ready to draw
 * after the download.
 */
package tv.evtaro.android.mobile;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import eu.friendstv.android.mobile.R;

import java.io.IOException;
import java.util.Collections;

import tv.evtaro.android.transport.Storage;
import tv.evtaro.android.transport.Store;

public class MovieDetailsActivity extends BaseActivity {

    public static final String ARG_ITEM_URL = "ARG_ITEM_URL";
    public static final String ARG_ITEM_ICON_URL = "ARG_ITEM_ICON_URL";
    public static final String ARG_ITEM_FULL_PRICE = "ARG_ITEM_FULL_PRICE";
    public static final String ARG_ITEM_BUY_URL = "ARG_ITEM_BUY_URL";
    public static final String ARG_ITEM_MEDIA_CONTENT_CODE = "ARG_MEDIA_CONTENT_CODE";
    private static final String TAG = "MovieDetailsActivity";
    ViewGroup trailerPanel;
    ImageView trailerView;
    ImageView posterView;
    ImageView playButton;
    ViewGroup posterPanel;
    String itemUrl;
    String itemIconUrl;
    String itemFullPrice;
    String itemBuyUrl;
    int mediaContentCode;
    TextView nameView;
    TextView summaryView;
    RatingBar ratingBar;
    TextView ratingTitle;
    TextView directorsView;
    TextView writersView;
    TextView starsView;
    TextView storylineView;
    Button buyButton;
    TextView noTrailerView;
    Storage.BuyListener buy_listener;
    /**
     * Passed unchanged to Storage.checkMovieBought as the service type; nothing here changes it.
     */
    int service_type = 6553617;
    /**
     * Width-to-height ratio used to size the app bar that holds the trailer.
     */
    private double aspect_ratio = 16.0 / 9.0;
    Store.MovieDetails details;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Wait for the poster before running the shared element transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            postponeEnterTransition();

        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        drawerToggle.syncState();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        getSupportActionBar().setTitle("");

        // All of these extras come from the launching activity; a missing string extra reads as
        // null.
        itemUrl = getIntent().getStringExtra(ARG_ITEM_URL);
        itemIconUrl = getIntent().getStringExtra(ARG_ITEM_ICON_URL);
        itemFullPrice = getIntent().getStringExtra(ARG_ITEM_FULL_PRICE);
        itemBuyUrl = getIntent().getStringExtra(ARG_ITEM_BUY_URL);
        // A missing extra gives 0.
        mediaContentCode = getIntent().getIntExtra(ARG_ITEM_MEDIA_CONTENT_CODE, 0);
        trailerPanel = (ViewGroup) findViewById(R.id.trailer_panel);
        trailerView = (ImageView) findViewById(R.id.trailer);
        playButton = (ImageView) findViewById(R.id.play_button);
        posterView = (ImageView) findViewById(R.id.movie_poster);
        nameView = (TextView) findViewById(R.id.movie_name);
        summaryView = (TextView) findViewById(R.id.summary);
        ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        ratingTitle = (TextView) findViewById(R.id.rating_title);
        directorsView = (TextView) findViewById(R.id.directors);
        writersView = (TextView) findViewById(R.id.writers);
        starsView = (TextView) findViewById(R.id.stars);
        storylineView = (TextView) findViewById(R.id.storyline);
        buyButton = (Button) findViewById(R.id.buy_button);
        posterPanel = (ViewGroup) findViewById(R.id.poster_panel);
        noTrailerView = (TextView) findViewById(R.id.no_trailer);


        // An absent or empty poster URL clears the image instead of starting a load.
        if (itemIconUrl == null || itemIconUrl.isEmpty()) {
            posterView.setImageDrawable(null);
        } else {
            BitmapManager.loadBitmap(itemIconUrl, posterView);
        }

        // With no buy URL the button reads play. Otherwise it reads the rent label and the full
        // price, joined by a space.
        if (itemBuyUrl == null) {
            buyButton.setText(getString(R.string.movie_details_activity_play));
        } else {
            buyButton.setText(getString(R.string.movie_details_activity_rent) + " " + itemFullPrice);
        }
        // The app bar gets its final height before the download starts, so the trailer area does
        // not resize once content arrives.
        setTrailerHeight();
        downloadMovieDetails();
        trailerPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps do nothing when there is no trailer, or before the frame grab has finished.
                // The panel's tag, which holds the trailer URL, is set only when the grab
                // finishes.
                if (noTrailerView.getVisibility() == View.VISIBLE)
                    return;
                String url = (String) view.getTag();
                if (url == null) {
                    return;
                }
                Utils.startMoviePlayer(null, url, MovieDetailsActivity.this);
            }
        });
        // Used after a confirmed rental. On success it offers to play at once with the code from
        // the downloaded details, which exist because renting is reachable only through onBuyClick
        // once details is set.
        buy_listener = new Storage.BuyListener() {
            @Override
            public void onSuccess(String message, Long server_duration, Long access_duration) {
                Utils.showConfirmationDialog(MovieDetailsActivity.this, getString(R.string.movie_details_activity_play_after_buy), new Utils.DialogListener() {
                    @Override
                    public void onOK() {
                        Utils.startMoviePlayer(details.media_content_code, null, MovieDetailsActivity.this);
                    }
                });
            }

            @Override
            public void onError(String message, String parameter, int error_code) {
                // Shows the parameter string supplied by the error callback, not its message.
                Toast.makeText(MovieDetailsActivity.this, parameter, Toast.LENGTH_SHORT).show();
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retValue = super.onCreateOptionsMenu(menu);
        menuItemActionSearch.setVisible(false);
        return retValue;
    }

    private void setComponentsVisibility(int visibility) {
    }

    @Override
    int getContentView() {
        return R.layout.activity_movie_details;
    }

    /**
     * Adds a one-shot pre-draw listener: it removes itself on the first call so the transition
     * starts only once, and returning true lets that frame draw. Every path of the download
     * callback calls this, including a null result, because otherwise the postponed transition
     * would never start. Below Lollipop nothing was postponed, and the listener only removes
     * itself.
     */
    private void scheduleStartPostponedTransition(final View sharedElement) {

        sharedElement.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        sharedElement.getViewTreeObserver().removeOnPreDrawListener(this);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            startPostponedEnterTransition();
                        return true;
                    }
                });

    }

    /**
     * The height follows the display width. A 1080-pixel-wide screen gives 1080 / (16 / 9) =
     * 607.5, which the cast cuts to 607. The display height is read only for logging.
     */
    private void setTrailerHeight() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int width = size.x;
        int height = size.y;
        Log.d(TAG, "Display width=" + width + " height=" + height);
        appBarLayout.getLayoutParams().height = (int) (width / aspect_ratio);
    }


    /**
     * Shows the loading indicator until the callback hides it. Without a trailer the callback
     * hides it directly; with a trailer it is hidden in the UI update posted after the frame grab.
     */
    private void downloadMovieDetails() {
        setComponentsVisibility(View.INVISIBLE);
        loading.setVisibility(View.VISIBLE);
        Store.MovieDetails.download(this, itemUrl, new Store.MovieDetails.Listener() {
            @Override
            public void onReceived(String item_url, final Store.MovieDetails movie_details) {
                // A null result leaves the text views as the layout had them and only hides the
                // loader and starts the transition. details stays null, so the rent path of
                // onBuyClick ignores taps.
                if (movie_details == null) {
                    loading.setVisibility(View.GONE);
                    scheduleStartPostponedTransition(posterView);
                    return;
                }
                details = movie_details;
                if (movie_details.trailer_url != null) {
                    // Frame grabbing reads the trailer from its URL, so it runs on a new thread.
                    // All view changes are posted back through trailerView to the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap extractedImage = null;
                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                            try {
                                Log.d(TAG, "movie_details trailer_url=" + movie_details.trailer_url);
                                // An empty header map is passed, so the trailer is requested with
                                // no extra headers.
                                mmr.setDataSource(movie_details.trailer_url, Collections.<String, String>emptyMap());
                                extractedImage = mmr.getFrameAtTime();
                                Log.d(TAG, "extractedImage=" + extractedImage);
                            } catch (RuntimeException e) {
                                // An unreachable or invalid trailer leaves the image null.
                                Log.e(TAG, e.getMessage(), e);
                            } finally {
                                try {
                                    mmr.release();
                                } catch (IOException e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                                // Posted from finally so the UI still updates when the grab
                                // fails; the image is then null.
                                final Bitmap finalExtractedImage = extractedImage;
                                trailerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trailerView.setImageBitmap(finalExtractedImage);
                                        loading.setVisibility(View.GONE);
                                        setComponentsVisibility(View.VISIBLE);

                                        trailerPanel.setTag(movie_details.trailer_url);
                                        trailerPanel.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                    }).start();
                } else {
                    // Without a trailer the play overlay is hidden and the no-trailer text is
                    // shown, which also makes taps on the trailer panel return early.
                    loading.setVisibility(View.GONE);
                    setComponentsVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                    noTrailerView.setVisibility(View.VISIBLE);
                }
                // Null fields keep the layout's text. These views are filled on the UI thread at
                // once, while a trailer frame may still be loading.
                if (movie_details.title != null) {
                    nameView.setText(movie_details.title);
                }
                if (movie_details.summary != null) {
                    summaryView.setText(movie_details.summary);
                }
                ratingBar.setRating(movie_details.rating);
                // One decimal place in the default locale: a rating of 8.2 shows as "8.2 / 10" and
                // 7 as "7.0 / 10", and some locales print a comma instead of the point.
                String ratingTextValue = String.format("%.1f / 10", movie_details.rating);
                ratingTitle.setText(ratingTextValue);

                if (movie_details.director != null) {
                    // The bold label and the downloaded value are parsed together as HTML.
                    directorsView.setText(Html.fromHtml("<b>" + getString(R.string.movie_details_activity_directors) + "</b> " + movie_details.director));
                }
                if (movie_details.writer != null) {
                    writersView.setText(Html.fromHtml("<b>" + getString(R.string.movie_details_activity_writers) + "</b> " + movie_details.writer));
                }
                if (movie_details.star != null) {
                    starsView.setText(Html.fromHtml("<b>" + getString(R.string.movie_details_activity_stars) + "</b> " + movie_details.star));
                }
                if (movie_details.storyline != null) {
                    // The br tag puts the storyline on a new line below its label.
                    storylineView.setText(Html.fromHtml("<b>" + getString(R.string.movie_details_activity_storyline) + "</b><br>" + movie_details.storyline));
                }

                // Called right after the views are filled, without waiting for the trailer frame.
                scheduleStartPostponedTransition(posterView);
            }

        });
    }


    /**
     * Without a buy URL, plays using the code from the intent. Otherwise it asks whether the item
     * is already bought, using the code from the downloaded details; until they are there, the tap
     * is ignored.
     */
    public void onBuyClick(View view) {
        // Example: with no buy URL and no code extra, mediaContentCode is 0 and the player is
        // started with "0".
        if (itemBuyUrl == null) {
            Utils.startMoviePlayer(String.valueOf(mediaContentCode), null, MovieDetailsActivity.this);
        } else if (details != null) {
            // The purchase check uses the code from the downloaded details, not the one from the
            // intent, together with the fixed service_type.
            Storage.checkMovieBought(details.media_content_code, service_type, new Storage.CheckMovieBoughtListener() {
                @Override
                public void onReceived(boolean paid, boolean available, long server_duration, long access_duration) {
                    // If the item is already paid, the user confirms and it plays. If not,
                    // confirming the rent calls buyItem with the stored buy URL, and buy_listener
                    // handles the outcome.
                    if (paid) {
                        Utils.showConfirmationDialog(MovieDetailsActivity.this, getString(R.string.movie_details_activity_play_already_available), new Utils.DialogListener() {
                            @Override
                            public void onOK() {
                                Utils.startMoviePlayer(details.media_content_code, null, MovieDetailsActivity.this);
                            }
                        });
                    } else {
                        Utils.showConfirmationDialog(MovieDetailsActivity.this, getString(R.string.movie_details_activity_dialog_rent_confirm), new Utils.DialogListener() {
                            @Override
                            public void onOK() {
                                Storage.buyItem(itemBuyUrl, buy_listener);
                            }
                        });
                    }
                }

                @Override
                public void onError(String message) {
                    Toast.makeText(MovieDetailsActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
