/*
 * Provides the shared shop screen machinery: a bottom sheet for one item with quantity buttons and
 * a buy button, a cart summary toolbar, and a background thread that fetches item descriptions.
 * Subclasses call initCartToolbar and initBottomSheet from onCreate, then set item and call
 * updateBottomSheet on a tap. The fields item, index_at_cart, quantity and originalQuantity carry
 * the sheet's state from updateBottomSheet through the plus and minus handlers to onBuyClick.
 * onBuyClick writes the quantity into the static Store.cart, hides the sheet, refreshes the
 * toolbar and calls the subclass's refreshAdapter.
 */
package tv.evtaro.android.mobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.friendstv.android.mobile.R;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import tv.evtaro.android.transport.BinaryTransport;
import tv.evtaro.android.transport.Store;

public abstract class ShopCommonActivity extends BaseActivity {
    BottomSheetBehavior bottomSheetBehavior;
    View bottomSheetBg;
    TextView nameTextView;
    TextView priceTextView;
    TextView quantityTextView;
    TextView descriptionTextView;
    Button increaseButton;
    Button decreaseButton;
    Button buyButton;
    ImageView imageView;
    View bottomSheetContent;
    Store.Item item;
    /**
     * -1 while the shown item is not in Store.cart, otherwise its position as found by
     * updateBottomSheet.
     */
    int index_at_cart = -1;
    int quantity = 1;
    /**
     * The quantity the sheet opened with; updateAddToCartButtonText compares against it to choose
     * between the done and save labels.
     */
    int originalQuantity = quantity;
    /**
     * Posts work to the description thread created in initBottomSheet.
     */
    Handler handler;

    Toolbar cartToolbar;
    TextView itemsSumTextView;
    ImageView cartIcon;

    @Override
    public void onBackPressed() {
        // Any state but hidden counts as open, so the first back press closes the sheet and only
        // the next one leaves.
        if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            hideBottomSheet(null);
        } else {
            super.onBackPressed();
        }
    }

    abstract String getTag();

    protected void initCartToolbar() {
        cartToolbar = (Toolbar) findViewById(R.id.cart_toolbar);
        itemsSumTextView = (TextView) findViewById(R.id.items_sum);
        cartIcon = (ImageView) findViewById(R.id.cart_icon);
    }

    protected void updateCartToolbar() {
        // Stays null until initCartToolbar runs, so onResume does nothing here for a screen that
        // never called it.
        if (cartToolbar == null) {
            return;
        }

        if (Store.cart.isEmpty()) {
            // INVISIBLE rather than GONE keeps the toolbar's space in the layout.
            cartToolbar.setVisibility(View.INVISIBLE);
            return;
        }

        // Sums price times quantity over the cart, e.g. one line at 2.5 x 2 and one at 1 x 3 gives
        // 8.
        double sum = 0;
        int quantity = 0;
        for (Store.Item item : Store.cart) {
            sum += item.price * item.quantity;
            quantity += item.quantity;
        }
        // The cart is non-empty at this point, so get(0) exists and is passed along with the sum
        // to the formatter.
        itemsSumTextView.setText(Store.getFormattedSum(sum, Store.cart.get(0)));

        // The slide plays only when the toolbar was hidden, so updating a visible toolbar does not
        // replay it.
        if (cartToolbar.getVisibility() != View.VISIBLE) {
            slideUp(cartToolbar);
        }
    }

    public void slideUp(View view){
        view.setVisibility(View.VISIBLE);
        // Starts one view height below its place and moves up over 500 ms; a view not yet laid out
        // has height 0 and appears without moving.
        TranslateAnimation animation = new TranslateAnimation(0,0, view.getHeight(),0);
        animation.setDuration(500);
        view.startAnimation(animation);
    }

    abstract void refreshAdapter();

    protected void showBottomSheetBackground() {
        // The early return keeps a repeated call from restarting the fade at zero.
        if (bottomSheetBg.getVisibility() == View.VISIBLE) {
            return;
        }

        // Fades the dim layer from 0 to 0.8 over 200 ms. Clearing the listener stops a GONE
        // listener left by an earlier hide from firing when this fade ends.
        bottomSheetBg.setAlpha(0f);
        bottomSheetBg.setVisibility(View.VISIBLE);
        bottomSheetBg.animate()
                .alpha(0.8f)
                .setDuration(200)
                .setListener(null);
    }

    protected void hideBottomSheetBackground() {
        // Already gone means there is nothing to fade.
        if (bottomSheetBg.getVisibility() == View.GONE) {
            return;
        }

        bottomSheetBg.setAlpha(0.8f);
        bottomSheetBg.animate()
                .alpha(0f)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // GONE is set only after the fade ends, so the fade stays visible.
                        bottomSheetBg.setVisibility(View.GONE);
                    }
                });
    }

    protected void initBottomSheet() {
        ConstraintLayout bottomSheet = (ConstraintLayout) findViewById(R.id.bottom_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // Starts hidden, which is what onBackPressed tests against.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Keeps the dim layer in step when the user drags the sheet; states other than
                // hidden and collapsed leave it as it is.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    hideBottomSheetBackground();
                }
                else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    showBottomSheetBackground();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        increaseButton = (Button) bottomSheet.findViewById(R.id.increase_btn);
        decreaseButton = (Button) bottomSheet.findViewById(R.id.decrease_btn);
        buyButton = (Button) bottomSheet.findViewById(R.id.buy_btn);
        bottomSheetContent = bottomSheet.findViewById(R.id.bottom_sheet_content);

        View[] actions = {increaseButton, decreaseButton, buyButton};
        // The layout must attach a CustomBottomSheetBehavior to the sheet, or this cast throws
        // ClassCastException.
        CustomBottomSheetBehavior behavior = (CustomBottomSheetBehavior) bottomSheetBehavior;
        behavior.setViews(actions);
        behavior.setContentView(bottomSheetContent);

        imageView = (ImageView) bottomSheet.findViewById(R.id.image_view);
        nameTextView = (TextView) bottomSheet.findViewById(R.id.name);
        priceTextView = (TextView) bottomSheet.findViewById(R.id.price);
        descriptionTextView = (TextView) bottomSheet.findViewById(R.id.description);
        quantityTextView = (TextView) bottomSheet.findViewById(R.id.quantity);
        bottomSheetBg = findViewById(R.id.bg);

        // Description downloads run on this background thread one at a time, in the order they
        // were posted. onDestroy quits it.
        HandlerThread handlerThread = new HandlerThread("DescriptionHandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    protected void updateBottomSheet() {
        // With no icon URL the image is cleared, so the previous item's picture does not stay.
        if (item.iconUrl != null && !item.iconUrl.isEmpty()) {
            BitmapManager.loadBitmap(item.iconUrl, imageView);
        } else {
            imageView.setImageDrawable(null);
        }

        nameTextView.setText(item.name);

        String fullPrice = item.getFullPrice();
        // With no full price the price view is made invisible but keeps its space.
        if (fullPrice == null) {
            priceTextView.setVisibility(View.INVISIBLE);
        } else {
            priceTextView.setVisibility(View.VISIBLE);
            priceTextView.setText(fullPrice);
        }

        // Starts the fetch for this item's URL; the result is shown only if item still has that
        // URL when it arrives.
        loadDescription(item.url);

        // A cart entry equal to the tapped item replaces it, so onBuyClick edits the cart's own
        // object and the sheet opens at its stored quantity.
        index_at_cart = Store.cart.indexOf(item);
        if (index_at_cart != -1) {
            this.item = Store.cart.get(index_at_cart);
            quantity = item.quantity;
            decreaseButton.setAlpha(1f);
            decreaseButton.setEnabled(true);
        }
        else {
            // A new item starts at 1 with decrease disabled, so its quantity cannot go below 1.
            decreaseButton.setAlpha(0.5f);
            decreaseButton.setEnabled(false);
            quantity = 1;
        }

        // Set after both branches, so the button label is computed against the quantity the sheet
        // opened with.
        originalQuantity = quantity;
        updateAddToCartButtonText();
        quantityTextView.setText(String.valueOf(quantity));

        showBottomSheet();
    }

    private void showBottomSheet() {
        // Collapsed is the state the callback treats as shown, and also the one the dim layer is
        // shown for here.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        showBottomSheetBackground();
    }

    /**
     * The View parameter lets the layout bind this as a click handler; code calls it with null.
     */
    public void hideBottomSheet(View view) {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        hideBottomSheetBackground();
    }

    void loadDescription(final String description_url) {
        // The previous item's text is hidden at once; an empty or missing URL leaves it hidden.
        descriptionTextView.setVisibility(View.INVISIBLE);
        if (description_url == null || description_url.isEmpty()) {
            return;
        }

        // The network read runs on the handler thread, not the UI thread, and posted fetches run
        // one at a time.
        handler.post(new Runnable() {
            @Override
            public void run() {
                InputStream input = null;
                URLConnection connection = null;
                try {
                    connection = new URL(description_url).openConnection();
                    String lang = tv.evtaro.android.transport.stub.Application.getCurrentLanguage();
                    // The request carries the current language and a mobile=1 flag as cookies.
                    connection.setRequestProperty("Cookie", "lang="+lang+"; mobile=1");
                    // HTTPS connections need the client certificate; a failure becomes an
                    // IOException, is logged below, and the description stays hidden.
                    if (connection instanceof HttpsURLConnection) {
                        try {
                            BinaryTransport.setClientCertificate((HttpsURLConnection)connection);
                        } catch (Exception ignored) {
                            throw new IOException("can't set certificate for https");
                        }
                    }

                    // Connect and read each give up after 5 seconds, ending in the IOException
                    // branch.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    input = connection.getInputStream();

                    final ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // Copies the body in 4096-byte chunks until read returns -1 at end of stream.
                    for (int length = -1; (length = input.read(buffer)) != -1;) {
                        output.write(buffer, 0, length);
                    }
                    // Views may only be touched on the UI thread, so the text is handed back
                    // there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A late description of an item opened before is not shown on this one.
                            if (!description_url.equals(item.url)) {
                                return;
                            }
                            showDescription(output.toString());
                        }
                    });
                } catch (FileNotFoundException e) {
                    // HttpURLConnection's getInputStream throws FileNotFoundException when the
                    // server reports the resource missing.
                    Log.d(getTag(), "Can't load url(404): " + description_url, e);
                } catch (IOException e) {
                    Log.d(getTag(), "Can't load url: " + description_url, e);
                } finally {
                    // Closing errors are only logged; after that an HTTP connection is also
                    // disconnected.
                    try {
                        if (input != null) {
                            input.close();
                        }
                    } catch (Exception e) {
                        Log.e(getTag(), e.getMessage(), e);
                    }
                    if (connection instanceof HttpURLConnection) {
                        ((HttpURLConnection) connection).disconnect();
                    }
                }
            }
        });
    }

    void showDescription(String desc) {
        // The text is made visible with the info_on animation before it is set.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.info_on);
        descriptionTextView.setVisibility(View.VISIBLE);
        descriptionTextView.startAnimation(animation);
        descriptionTextView.setText(desc);
    }

    public void onClickIncrease(View view) {
        decreaseButton.setAlpha(1f);
        decreaseButton.setEnabled(true);
        quantity++;
        // Quantity is capped at 99, e.g. a tap at 99 leaves it at 99.
        if (quantity > 99) {
            quantity = 99;
        }
        quantityTextView.setText(String.valueOf(quantity));
        updateAddToCartButtonText();
    }

    public void onClickDecrease(View view) {
        // Not in the cart, the floor is 1 and decrease is disabled there. In the cart, the floor
        // is 0, which updateAddToCartButtonText turns into the remove label.
        if (index_at_cart == -1) {
            quantity--;
            if (quantity <= 1) {
                quantity = 1;
                decreaseButton.setAlpha(0.5f);
                decreaseButton.setEnabled(false);
            }
        }
        else {
            quantity--;
            if (quantity < 0) {
                quantity = 0;
            }
        }

        quantityTextView.setText(String.valueOf(quantity));
        updateAddToCartButtonText();
    }

    public void onBuyClick(View view) {
        // For a cart item, item is the cart's own object, so this line alone saves a changed
        // quantity.
        item.quantity = quantity;
        // A new item joins the cart only with a positive quantity, and only then does the image
        // fly to the cart.
        if (index_at_cart == -1 && quantity > 0) {
            Store.cart.add(item);
            startPosterAnimation();
        }

        // A cart item brought down to 0 is removed, e.g. 1 then minus then buy.
        if (index_at_cart != -1 && quantity == 0) {
            Store.cart.remove(item);
        }

        // The sheet closes, the toolbar total is recomputed, and the subclass redraws its list.
        hideBottomSheet(null);
        updateCartToolbar();

        refreshAdapter();
    }

    public void startPosterAnimation() {
        // The overlay panel shows a copy of the item image that flies toward the cart icon.
        final RelativeLayout imageOverlayPanel = (RelativeLayout) findViewById(R.id.image_overlay_panel);
        imageOverlayPanel.setVisibility(View.VISIBLE);

        ImageView imageViewDuplicate = (ImageView) findViewById(R.id.image_view_duplicate);

        // The copy starts at the real image's size and screen position, set through its margins.
        int[] imageLocation = new int[2];
        imageView.getLocationOnScreen(imageLocation);
        int imageX = imageLocation[0];
        int imageY = imageLocation[1];
        imageViewDuplicate.setImageDrawable(imageView.getDrawable());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imageView.getWidth(), imageView.getHeight());
        layoutParams.leftMargin = imageLocation[0];
        layoutParams.topMargin = imageLocation[1];
        imageViewDuplicate.setLayoutParams(layoutParams);

        int[] cartIconLocation = new int[2];
        cartIcon.getLocationOnScreen(cartIconLocation);
        // The end point is offset from the cart icon by icon sizes. For example, a 48x48 icon at
        // (1000, 1800) gives (1000 - 120, 1800 - 187.2) = (880, 1612.8).
        float finishX = cartIconLocation[0] - cartIcon.getWidth() * 2.5f;
        float finishY = cartIconLocation[1] - cartIcon.getHeight() * 3.9f;

        ObjectAnimator translationX = ObjectAnimator.ofFloat(imageViewDuplicate, View.X, imageX, finishX);
        ObjectAnimator translationY = ObjectAnimator.ofFloat(imageViewDuplicate, View.Y, imageY, finishY);
        ObjectAnimator translationScaleX = ObjectAnimator.ofFloat(imageViewDuplicate, View.SCALE_X, 1, 0);
        ObjectAnimator translationScaleY = ObjectAnimator.ofFloat(imageViewDuplicate, View.SCALE_Y, 1, 0);
        // Over 500 ms the copy moves and shrinks to zero scale together, and the panel is hidden
        // when it ends.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(500);
        animatorSet.playTogether(translationX, translationY, translationScaleX, translationScaleY);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                imageOverlayPanel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
    }

    public void onCartToolbarClick(View view) {
        // Opens the cart screen; onResume refreshes the toolbar on return.
        Intent intent = new Intent(this, CartActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The description thread started in initBottomSheet ends with its activity.
        handler.getLooper().quitSafely();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here shows cart changes made while another screen was in front.
        updateCartToolbar();
    }

    public void updateAddToCartButtonText() {
        // Not in the cart the label is add. In the cart it is remove at 0, done at the opening
        // quantity, and save otherwise.
        if (index_at_cart == -1) {
            buyButton.setText(R.string.shop_item_bottom_sheet_add);
        }
        else {
            if (quantity == 0) {
                buyButton.setText(R.string.shop_item_bottom_sheet_remove);
            } else if (quantity == originalQuantity) {
                buyButton.setText(R.string.shop_item_bottom_sheet_done);
            }
            else {
                buyButton.setText(R.string.shop_item_bottom_sheet_save);
            }
        }
    }
}
