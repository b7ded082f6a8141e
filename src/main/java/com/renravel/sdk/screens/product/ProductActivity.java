/*
 * Shows one product from a shared order and lets the user pick variants, quantity and delivery,
 * then buy it. onCreate resets the order held by Renravel (new GUID token, no variant chosen,
 * total set to the sell price) before building the screen, so each setup step reads a clean order.
 * Each picker row is an inflated layout kept in variantsMap under its key; tapping a row opens an
 * MbSelectDialogFragment whose answer comes back through onSelect, which updates the order and the
 * row text. The Buy button checks stock and unchosen rows, then either shows a three-button
 * confirmation dialog or opens the payment and details screen. Prices, credit and the Buy label
 * are redrawn through setupPrices, setupCredit and setupBuyButton.
 */
package com.renravel.sdk.screens.product;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.common.MBPaymentMethod;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.common.OrderProcessActivity;
import com.renravel.sdk.common.ShareHandler;
import com.renravel.sdk.common.tos.Affiliate;
import com.renravel.sdk.common.tos.Order;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.common.tos.ProductCountry;
import com.renravel.sdk.common.tos.ProductVariant;
import com.renravel.sdk.core.AdminActivity;
import com.renravel.sdk.core.MbAnalytics;
import com.renravel.sdk.core.MbEnvConfig;
import com.renravel.sdk.core.MbEvent;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.core.gui.MbSelectDialogFragment;
import com.renravel.sdk.core.gui.MediaAssetAdapter;
import com.renravel.sdk.core.gui.ThreeButtonsDialogFragment;
import com.renravel.sdk.model.Address;
import com.renravel.sdk.model.ConsumerData;
import com.renravel.sdk.model.ConsumerDataMgr;
import com.renravel.sdk.model.Contributor;
import com.renravel.sdk.screens.initiation.MainActivity;
import com.renravel.sdk.screens.pnd.PaymentAndDetailsActivity;
import com.renravel.sdk.screens.postorders.OrderDetailsActivity;
import com.renravel.sdk.screens.splashandtour.SplashActivity;
import com.renravel.sdk.thirdparties.AppseeMgr;
import com.renravel.sdk.thirdparties.MixPanelMgr;
import com.renravel.sdk.utils.MbUtils;
import com.renravel.sdk.utils.UiUtils;
import com.renravel.sdk.view.AutoLoadImagePresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Product page that acts as its own click listener, selection-dialog listener and
 * confirmation-dialog listener, so every picker and dialog reports back to this one instance.
 */
@SuppressWarnings("unused")
public class ProductActivity extends OrderProcessActivity
        implements View.OnClickListener, MbSelectDialogFragment.SelectListener, ThreeButtonsDialogFragment.DialogListener {

    /**
     * Used as the tag of each MbLog call in this class.
     */
    private static final Class<?> clazz = ProductActivity.class;

    private ViewPager viewPager;
    private TextView detailsTv;
    private LinearLayout pagerIndicator;

    private TextView productTitle;
    private TextView productBrand;

    private View buyBtn;

    /**
     * Picker rows keyed by product variant name, or by QUANTITY_KEY or DELIVERY_KEY for the two
     * extra rows; onSelect and getDeliveryVariantNameIfNotChosen find a row's chosen-value text
     * through it. Rebuilt empty on each setupVariantsAndQuantity call.
     */
    private Map<String, View> variantsMap;

    /**
     * Keeps the dot indicator in step with the photo pager by marking only the child whose index
     * equals the selected page. When the indicator has no children (one photo or none) the loop
     * does nothing.
     */
    private ViewPager.SimpleOnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            int childCount = pagerIndicator.getChildCount();

            for (int i = 0; i < childCount; i++) {
                View v = pagerIndicator.getChildAt(i);
                v.setSelected(position == i);
            }
        }
    };

    /**
     * Key of the quantity row in variantsMap and the attr the quantity dialog sends back to
     * onSelect; also why a variant with this exact name would take the quantity path.
     */
    public static final String QUANTITY_KEY = "Quantity";
    /**
     * Key of the delivery row in variantsMap and the attr the delivery dialog sends back to
     * onSelect.
     */
    public static final String DELIVERY_KEY = "Delivery";

    /**
     * Quantity strings in dialog order; the option index from the dialog is looked up here, so it
     * must stay the same list that was passed to the dialog.
     */
    private List<String> quantityOptions;
    /**
     * Built only when self pickup is enabled, with delivery at index 0 and self pickup at index 1;
     * onDeliveryChanged relies on that order.
     */
    private List<String> deliveryOptions;

    // ----------------------------------------------------------------------------------------------------
    //                                          AndroidCycle
    // ----------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before setupTexts and setupUI, since both look views up by id.
        setContentView(R.layout.mbuy_activity_product);

        setActionBar(AppConfig.mbText("mbuy_product_screen_title"), true);

        setupTexts();

        // Runs before setup so that setupProductVariant sees every selected index cleared and
        // shows each variant's default option.
        initOrderProcess();

        setupUI();
        setup();

        AppseeMgr.startScreen("ProductPage");
        MbAnalytics.log(MbEvent.Type.ExpProductPage, true);

        /*
        Log CRM event 'Active consumer'  - will occur once per user
         */
        MixPanelMgr.setActiveConsumerToTrueIfNotSetAlready();
    }

    private void setupTexts() {
        AppConfig.assignMbText(this, R.id.mbuy_delivery_title, "mbuy_generic_delivery_caps");
        AppConfig.assignMbText(this, R.id.mbuy_generic_description_caps, "mbuy_generic_description_caps");
        AppConfig.assignMbText(this, R.id.mbuy_generic_price, "mbuy_generic_price");
        AppConfig.assignMbText(this, R.id.mbuy_share_button, "mbuy_generic_share");
        AppConfig.assignMbText(this, R.id.mbuy_pickup_details_title_tv, "mbuy_product_pickup_details_title");
        AppConfig.assignMbText(this, R.id.mbuy_product_screen_title, "mbuy_product_screen_title");
        AppConfig.assignMbText(this, R.id.mbuy_price_after_credit_title, "mbuy_product_price_after_credit_title");
        AppConfig.assignMbText(this, R.id.mbuy_affiliates_title, "mbuy_product_affiliates_title");
        AppConfig.assignMbText(this, R.id.mbuy_buy_button, "mbuy_ordering_buy_now");
        AppConfig.assignMbText(this, R.id.mbuy_credit_top_bar, "mbuy_ordering_credit_bar");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mbuy_menu, menu);
        return true;
    }

    /**
     * Starts a new purchase attempt on the shared order: a fresh random GUID token for each screen
     * creation, every variant's selected index cleared to null, and the total set to one unit's
     * sell price. Clearing the indexes is what makes calcVariantsThatWereNotChosen report every
     * variant until the user picks it.
     */
    private void initOrderProcess() {
        Order order = Renravel.getInstance().getOrder();
        order.setGuidToken(UUID.randomUUID().toString());

        Product product = order.getProduct();

        List<ProductVariant> productVariants = product.getProductVariants();
        if (productVariants != null) {
            for (ProductVariant variant : productVariants) {
                variant.setSelectedIndex(null);
            }
        }

        double sellPrice = product.getSellPrice();
        order.setTotalPrice(sellPrice);
    }

    @Override
    protected void setupUI() {
        super.setupUI();

        productTitle = (TextView) getViewById(R.id.mbuy_product_title);
        productBrand = (TextView) getViewById(R.id.mbuy_product_brand);
        buyBtn = getViewById(R.id.mbuy_buy_button);
        buyBtn.setOnClickListener(this);

        viewPager = (ViewPager) getViewById(R.id.mbuy_pager);
        pagerIndicator = (LinearLayout) getViewById(R.id.mbuy_pager_indicator);
        // The dot indicator is shown only in portrait; in landscape it is GONE, though
        // setupPhotosIndicator still fills it.
        pagerIndicator.setVisibility(isPortraitOrientation() ? View.VISIBLE : View.GONE);

        detailsTv = (TextView) getViewById(R.id.mbuy_details_tv);

        // progressBar is a field from the parent class, filled here so the parent's processing
        // calls can use it.
        progressBar = (ProgressBar) getViewById(R.id.mbuy_progress_bar);
    }

    /**
     * Maps the dialog index to its quantity string and stores the number on the order. Example:
     * with 25 items left the options are "1" to "10", "15", "20", so index 10 gives quantity 15.
     * The total is updated before the prices are redrawn for that quantity, then the row shows the
     * new number.
     */
    private void onQuantityChanged(int optionIndex) {
        String quantityStr = quantityOptions.get(optionIndex);
        int quantity = Integer.parseInt(quantityStr);

        Order order = Renravel.getInstance().getOrder();
        order.setQuantity(quantity);

        updateOrderTotalPrice();
        setupPrices(quantity);

        @SuppressWarnings("unchecked")
        TextView variantchosenValueView =
                (TextView) variantsMap.get(QUANTITY_KEY).findViewById(R.id.mbuy_variant_chosen_value);
        variantchosenValueView.setText(Integer.toString(quantity));
    }

    /**
     * Index 0 is delivery and index 1 is self pickup, matching the order in which
     * setupDeliverySemiVariant adds them. Delivery shows the shipping price line; self pickup
     * hides it, as setupShippingPriceForPickup does.
     */
    private void onDeliveryChanged(int optionIndex) {
        Order order = Renravel.getInstance().getOrder();

        if (optionIndex == 0) {
            order.setSelfPickup(false);
            getViewById(R.id.mbuy_shipping_price).setVisibility(View.VISIBLE);
        } else {
            order.setSelfPickup(true);
            getViewById(R.id.mbuy_shipping_price).setVisibility(View.GONE);
        }

        // Writing the chosen text into the row is also what marks delivery as chosen, because
        // getDeliveryVariantNameIfNotChosen tests this text for emptiness.
        String deliveryStr = deliveryOptions.get(optionIndex);
        TextView variantChosenValueView =
                (TextView) variantsMap.get(DELIVERY_KEY).findViewById(R.id.mbuy_variant_chosen_value);
        variantChosenValueView.setText(deliveryStr);

    }

    @Override
    public void onStart() {
        // Clears any processing state left from before the screen was hidden, then redraws prices,
        // so coming back from another screen shows an idle, current page.
        super.onStart();

        stopProcessing();

        setupPrices();
    }

    /**
     * Opens the payment and details screen for a result only while stock remains; with zero or
     * fewer items left it does nothing.
     */
    private void continueToDetailsAndPayments() {
        Product product = Renravel.getProduct();

        int howManyProductsLeft = product.calcHowManyProductsLeft();

        if (howManyProductsLeft > 0) {
            Intent intent = new Intent(this, PaymentAndDetailsActivity.class);
            startActivityForResult(intent, PaymentAndDetailsActivity.REQUEST_CODE_PAYMENT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // PAYMENT_RESULT_SUCCESS closes this screen. PAYMENT_RESULT_CANCEL only logs, and the user stays
        // on the product.
        if (requestCode == PaymentAndDetailsActivity.REQUEST_CODE_PAYMENT) {
            // Any other result code for this request, and any other request code, is ignored.
            if (resultCode == PaymentAndDetailsActivity.PAYMENT_RESULT_SUCCESS) {
                UiUtils.finish(this);
            } else if (resultCode == PaymentAndDetailsActivity.PAYMENT_RESULT_CANCEL) {
                MbLog.e(clazz, "onActivityResult", "PAYMENT_RESULT_CANCEL");
                // do nothing
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes mPageChangeListener, which reads pagerIndicator, before that field is set to
        // null below.
        viewPager.clearOnPageChangeListeners();

        productTitle = null;
        productBrand = null;
        buyBtn = null;
        viewPager = null;
        pagerIndicator = null;
        detailsTv = null;
    }

    /**
     * Runs once from onCreate after setupUI. setupPhotos attaches the pager adapter before
     * setupPhotosIndicator fills the dots, and prices and credit are first drawn for a quantity of
     * 1, the same quantity setupQuantity stores on the order.
     */
    private void setup() {
        ShareHandler.setupShareApp(this);
        AdminActivity.setupAdminScanDetails(this);
        setupCreditBar();
        setupTitle();
        setupBrand();
        setupPickupDetails();
        setupDescription();
        setupDeliveryNotes();
        setupPhotos();
        setupDiscountBadge();
        setupPhotosIndicator();
        setupShippingPrice();
        setupPrices(1);
        setupVariantsAndQuantity();
        setupRating();
        setupPositiveFeedback();
        setupCredit(1);
        setupContributor();
        setupAffiliates();
    }

    private void setupAffiliates() {
        if ("full".equals("ClientAlpha") || "full".equals("ClientBeta")) {
            hideAffiliateTitle();
            return;
        }

        // The list is filled at once, but whether it is revealed or its title hidden is decided by
        // the delayed task below.
        Product product = Renravel.getProduct();

        // Get the affiliates
        final List<Affiliate> affiliates = product.getAffiliates();
        MbLog.i(clazz, "setupAffiliates", "affiliates: " + affiliates);

        RecyclerView affiliatesRv = (RecyclerView) findViewById(R.id.mbuy_affiliates);
        affiliatesRv.setFocusable(false);

        AffiliatesAdapter adapter = new AffiliatesAdapter(this);
        adapter.setAffiliates(affiliates);
        affiliatesRv.setAdapter(adapter);
        // One column with vertical scrolling turned off, so the list doesn't scroll by itself.
        @SuppressWarnings("deprecation")
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1) {
            @Override
            @SuppressWarnings("deprecation")
            public boolean canScrollVertically() {
                return false;
            }
        };
        affiliatesRv.setLayoutManager(gridLayoutManager);

        Handler handler = new Handler(Looper.getMainLooper());

        // After 3000 ms on the main thread a null or empty list hides the title and icon, and a
        // list with at least one affiliate is faded in and expanded.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (affiliates == null || affiliates.size() == 0) {
                    ProductActivity.this.hideAffiliateTitle();
                } else {
                    ProductActivity.this.showAffiliates();
                }
            }
        }, 3000);

    }

    /**
     * Hides both the affiliates title and its icon view.
     */
    private void hideAffiliateTitle() {
        View title = getViewById(R.id.mbuy_affiliates_title);
        title.setVisibility(View.GONE);

        View loadingIcon = getViewById(R.id.mbuy_affiliate_icon);
        loadingIcon.setVisibility(View.GONE);
    }

    /**
     * Fades the loading icon out and the arrow in over 150 ms, then expands the affiliates list.
     */
    private void showAffiliates() {
        int animDuration = 150;

        UiUtils.fade(this, R.id.mbuy_affiliate_loading_icon, animDuration, false, 0);
        UiUtils.fade(this, R.id.mbuy_affiliate_arrow, animDuration, true, 0);
        UiUtils.expand(this, R.id.mbuy_affiliates);
    }

    /**
     * Shows the contributor line only when the product has a contributor; an empty or null
     * nickname is replaced by the configured guest text before formatting.
     */
    private void setupContributor() {
        TextView contributorTv = (TextView) getViewById(R.id.mbuy_contributor);

        Product product = Renravel.getProduct();
        Contributor contributor = product.getContributor();

        if (contributor != null) {
            contributorTv.setVisibility(View.VISIBLE);
            String nickname = contributor.getNickname();

            if (TextUtils.isEmpty(nickname)) {
                nickname = AppConfig.mbText("mbuy_generic_guest");
            }

            String contributorText = AppConfig.mbText("mbuy_mictures_contributor", nickname);

            contributorTv.setText(contributorText);
        } else {
            contributorTv.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the top credit bar only when the consumer has non-zero credit and a product is loaded;
     * the credit is formatted with the product's price format.
     */
    private void setupCreditBar() {
        TextView creditTopBar = (TextView) getViewById(R.id.mbuy_credit_top_bar);

        Product product = Renravel.getProduct();
        Double credit = ConsumerDataMgr.getCredit();

        if (credit == null || credit == 0 || product == null) {
            creditTopBar.setVisibility(View.GONE);
        } else {
            creditTopBar.setVisibility(View.VISIBLE);
            String formattedCredit = product.getFormattedPrice(credit);
            String creditBarText = AppConfig.mbText("mbuy_ordering_credit_bar", formattedCredit);
            creditTopBar.setText(creditBarText);
        }
    }

    /**
     * Chooses between two price layouts. With no credit, or when the price without credit
     * (calcFinalPrice with its last argument false) is zero or less, the credit block is hidden,
     * the sell price strike-through flag is cleared with a bitwise AND of its complement and both
     * sell price views turn red. Otherwise the block is shown, the sell price is struck through
     * with a bitwise OR and the after-credit price is filled in; text colour is left unchanged in
     * that branch.
     */
    @Override
    protected void setupCredit(int quantity) {
        LinearLayout creditPriceBlock = (LinearLayout) getViewById(R.id.mbuy_credit_price_block);
        TextView sellPriceTitleTv = (TextView) getViewById(R.id.mbuy_sell_price_title);
        TextView sellPriceTv = (TextView) getViewById(R.id.mbuy_sell_price);

        int redColor = getResources().getColor(R.color.mbuy_red);

        Double credit = ConsumerDataMgr.getCredit();

        if (credit == null || credit == 0) {
            creditPriceBlock.setVisibility(View.GONE);

            sellPriceTv.setPaintFlags(sellPriceTv.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

            sellPriceTitleTv.setTextColor(redColor);
            sellPriceTv.setTextColor(redColor);
        } else {

            Product product = Renravel.getProduct();

            double priceWithoutCredit = calcFinalPrice(product, quantity, false);

            if (priceWithoutCredit <= 0) {
                creditPriceBlock.setVisibility(View.GONE);

                sellPriceTv.setPaintFlags(sellPriceTv.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

                sellPriceTitleTv.setTextColor(redColor);
                sellPriceTv.setTextColor(redColor);
            } else {
                creditPriceBlock.setVisibility(View.VISIBLE);

                sellPriceTv.setPaintFlags(sellPriceTv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                setupPriceAfterCreditTv(product, quantity);
            }
        }
    }

    /**
     * Writes the price for this quantity with credit applied (last argument true), formatted by
     * the product.
     */
    private void setupPriceAfterCreditTv(Product product, int quantity) {
        double finalPrice = calcFinalPrice(product, quantity, true);

        String priceAfterCreditText = product.getFormattedPrice(finalPrice);

        TextView priceAfterCreditTv = (TextView) getViewById(R.id.mbuy_price_after_credit_value);
        priceAfterCreditTv.setText(priceAfterCreditText);
    }


    private void setupTitle() {
        Product product = Renravel.getProduct();
        String title = product.getName();
        productTitle.setText(title);
    }

    /**
     * A null brand becomes an empty string.
     */
    private void setupBrand() {
        Product product = Renravel.getProduct();
        String brand = product.getBrand();

        if (brand == null) {
            productBrand.setText("");
        } else {
            productBrand.setText(brand);
        }
    }

    private void setupDescription() {
        Product product = Renravel.getProduct();

        detailsTv.setText(product.description);
    }

    /**
     * Pickup title and notes are shown only when the product allows self pickup.
     */
    private void setupPickupDetails() {
        TextView pickupDetailsTitleTv = (TextView) getViewById(R.id.mbuy_pickup_details_title_tv);
        TextView pickupDetailsTv = (TextView) getViewById(R.id.mbuy_pickup_details_tv);
        final Product product = Renravel.getProduct();

        boolean selfPickupEnabled = product.isSelfPickupEnabled();

        if (selfPickupEnabled) {
            pickupDetailsTitleTv.setVisibility(View.VISIBLE);
            pickupDetailsTv.setVisibility(View.VISIBLE);
            String pickupNotes = product.getPickupNotes();
            pickupDetailsTv.setText(pickupNotes);
        } else {
            pickupDetailsTitleTv.setVisibility(View.GONE);
            pickupDetailsTv.setVisibility(View.GONE);
        }
    }

    /**
     * The delivery title is always hidden.
     */
    private void setupDeliveryNotes() {
        getViewById(R.id.mbuy_delivery_title).setVisibility(View.GONE);
    }

    private void setupPhotos() {
        final Product product = Renravel.getProduct();

        // Tapping a photo shows its bitmap full size and makes a tap on the enlarged photo close
        // it again; hideEnlargedPhoto removes that listener.
        AutoLoadImagePresenter.OnClickCallback onClickCallback = new AutoLoadImagePresenter.OnClickCallback() {
            @Override
            public void onClick(Bitmap bitmap) {
                MbLog.i(clazz, "setupPhotos-onClick", "start");
                showEnlargedImage(bitmap);

                ImageView enlargedPhoto = (ImageView) getViewById(R.id.mbuy_enlarged_photo);
                enlargedPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideEnlargedPhoto();
                    }
                });
            }
        };

        MediaAssetAdapter mediaAssetAdapter = new MediaAssetAdapter(getSupportFragmentManager(), product.mediaAssets, null, onClickCallback);

        viewPager.setAdapter(mediaAssetAdapter);
        // Clearing first keeps mPageChangeListener from being added twice.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(mPageChangeListener);
    }

    /**
     * Fades the main content out and the enlarged photo in over 300 ms; onBackPressed later reads
     * these two alpha values to know the photo is showing.
     */
    private void showEnlargedImage(Bitmap bitmap) {
        MbLog.i(clazz, "showEnlargedImage", "start");
        UiUtils.fade(this, R.id.mbuy_main_content, 300, false, 0);

        ImageView enlargedPhoto = (ImageView) getViewById(R.id.mbuy_enlarged_photo);
        enlargedPhoto.setImageBitmap(bitmap);
        UiUtils.fade(this, R.id.mbuy_enlarged_photo, 300, true, 0);
    }

    /**
     * The click listener is removed first so a later tap on the hidden view can't run this again;
     * the views then fade back to the main content.
     */
    private void hideEnlargedPhoto() {
        MbLog.i(clazz, "hideEnlargedPhoto", "start");
        ImageView enlargedPhoto = (ImageView) getViewById(R.id.mbuy_enlarged_photo);
        enlargedPhoto.setOnClickListener(null);
        enlargedPhoto.setVisibility(View.GONE);
        UiUtils.fade(this, R.id.mbuy_main_content, 300, true, 0);
        UiUtils.fade(this, R.id.mbuy_enlarged_photo, 300, false, 0);
    }

    private void setupDiscountBadge() {
        TextView discountTv = (TextView) getViewById(R.id.mbuy_discount_badge);
        Product product = Renravel.getProduct();

        MbUtils.buildDiscountBadge(discountTv, product);
    }

    /**
     * Adds one dot per media asset only when there are two or more, selecting the first to match
     * the pager's initial page; mPageChangeListener moves the selection afterwards.
     */
    private void setupPhotosIndicator() {
        Product product = Renravel.getProduct();

        if (product.mediaAssets != null && product.mediaAssets.size() > 1) {
            for (int i = 0; i < product.mediaAssets.size(); i++) {
                View item = LayoutInflater.from(this).inflate(R.layout.mbuy_pager_indicator_item, pagerIndicator, false);
                pagerIndicator.addView(item);
                if (i == 0) {
                    item.setSelected(true);
                }
            }
        }
    }

    /**
     * A null rating, or a rating of exactly 1.0, makes the stars INVISIBLE, which keeps their
     * space in the layout unlike GONE.
     */
    private void setupRating() {
        Product product = Renravel.getProduct();
        Double rating = product.getRating();

        RatingBar rb = (RatingBar) findViewById(R.id.mbuy_rating_stars);

        if (rating == null || rating == 1.0) {
            rb.setVisibility(View.INVISIBLE);
        } else {
            rb.setRating(rating.floatValue());
        }
    }

    /**
     * A null or zero vote count hides the line; otherwise the count is shown with a percent sign,
     * e.g. 87 becomes "87%".
     */
    private void setupPositiveFeedback() {
        Product product = Renravel.getProduct();
        Integer votes = product.getVotes();

        TextView tv = (TextView) findViewById(R.id.mbuy_positive_feedback);

        if (votes == null || votes == 0) {
            tv.setVisibility(View.INVISIBLE);
        } else {
            String text = AppConfig.mbText("mbuy_product_positive_feedback", votes + "%");
            tv.setText(text);
        }
    }

    /**
     * Builds the picker rows in a fixed order: one per product variant, then quantity, then
     * delivery. The map is recreated here, so rows from an earlier call are no longer reachable
     * through it.
     */
    private void setupVariantsAndQuantity() {

        Product product = Renravel.getProduct();

        variantsMap = new HashMap<>();

        List<ProductVariant> productVariants = product.getProductVariants();
        if (productVariants != null) {
            for (final ProductVariant productVariant : productVariants) {
                setupProductVariant(productVariant);
            }
        }

        setupQuantity();

        setupDeliverySemiVariant();
    }

    /**
     * A variant with null or empty options gets no row and no map entry. Otherwise the row shows
     * the default option while nothing is selected, or the chosen option's name, and a tap opens a
     * dialog whose attr is the variant name so onSelect can find both the row and the variant.
     */
    private void setupProductVariant(final ProductVariant productVariant) {

        final List<String> options = productVariant.getOptions();

        if (options == null || options.size() == 0) {
            MbLog.e(clazz, "setupProductVariant",
                    "Variant options variable is null or empty. Please check product definition. Skipping this variant. productVariant: " + productVariant);
            return;
        }

        final String productVariantName = productVariant.getName();
        Integer selectedVariantOptionIndex = productVariant.getSelectedIndex();
        String chosenVariantOption;
        if (selectedVariantOptionIndex == null) {
            chosenVariantOption = productVariant.getDefaultOption();
        } else {
            chosenVariantOption = productVariant.getChosenOptionName();
        }

        View productVariantLayout = inflateProductVariantLayout();

        variantsMap.put(productVariantName, productVariantLayout);

        TextView variantTitleView = (TextView) productVariantLayout.findViewById(R.id.mbuy_variant_title);
        variantTitleView.setText(productVariantName);

        TextView variantChosenValueView = (TextView) productVariantLayout.findViewById(R.id.mbuy_variant_chosen_value);
        variantChosenValueView.setText(chosenVariantOption);


        productVariantLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String variantDialogMsg = AppConfig.mbText("mbuy_product_select_variant_msg", productVariantName);

                MbSelectDialogFragment.showDialog(productVariantName, productVariantName, variantDialogMsg, options, ProductActivity.this);
            }
        });

        LinearLayout variantsContainer = (LinearLayout) findViewById(R.id.mbuy_variants_container);

        variantsContainer.addView(productVariantLayout);
    }

    /**
     * Routes a dialog result by its attr: the two extra keys have their own handlers, and any
     * other attr is treated as a variant name. For a variant the index is stored on the order's
     * product, which is what calcVariantsThatWereNotChosen later checks, and the row shows the
     * option name.
     */
    @Override
    public void onSelect(String attr, int optionIndex) {
        MbLog.i(clazz, "onSelect", "start. attr: " + attr + " , optionIndex: " + optionIndex);

        @SuppressWarnings("unchecked")
        TextView variantChosenValueView = (TextView) variantsMap.get(attr).findViewById(R.id.mbuy_variant_chosen_value);

        Renravel renravel = getRenravel();
        Order order = renravel.getOrder();
        Product product = order.getProduct();

        if (attr.equals(QUANTITY_KEY)) {
            onQuantityChanged(optionIndex);

        } else if (attr.equals(DELIVERY_KEY)) {
            onDeliveryChanged(optionIndex);

        } else {
            ProductVariant productVariant = product.getVariantByName(attr);

            productVariant.setSelectedIndex(optionIndex);

            String chosenOptionName = productVariant.getChosenOptionName();

            variantChosenValueView.setText(chosenOptionName);
        }
    }

    /**
     * Always resets the order quantity to 1. The quantity row is added only while stock remains;
     * with none left there is no row and quantityOptions is empty.
     */
    private void setupQuantity() {

        Renravel renravel = getRenravel();
        Order order = renravel.getOrder();

        Product product = Renravel.getProduct();

        order.setQuantity(1);

        int howManyProductsLeft = product.calcHowManyProductsLeft();

        quantityOptions = buildQuantityOptions1to10And15And20(howManyProductsLeft);

        if (howManyProductsLeft > 0) {
            View productVariantLayout = inflateProductVariantLayout();

            variantsMap.put(QUANTITY_KEY, productVariantLayout);

            TextView variantTitleView = (TextView) productVariantLayout.findViewById(R.id.mbuy_variant_title);
            final String quantityTitle = AppConfig.mbText("mbuy_generic_quantity");
            variantTitleView.setText(quantityTitle);

            final TextView variantchosenValueView = (TextView) productVariantLayout.findViewById(R.id.mbuy_variant_chosen_value);
            variantchosenValueView.setText("1");

            productVariantLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String variantDialogMsg = AppConfig.mbText("mbuy_product_select_variant_msg", quantityTitle.toLowerCase());

                    // Starts the dialog from the row's current text, found in quantityOptions and
                    // passed one higher than its index.
                    String startValueStr = variantchosenValueView.getText().toString();
                    int startValue = quantityOptions.indexOf(startValueStr) + 1;

                    MbSelectDialogFragment.showDialog(QUANTITY_KEY, quantityTitle, variantDialogMsg, quantityOptions, startValue, ProductActivity.this);
                }
            });

            LinearLayout variantsContainer = (LinearLayout) findViewById(R.id.mbuy_variants_container);

            variantsContainer.addView(productVariantLayout);
        }
    }

    /**
     * The delivery row exists only when self pickup is enabled. It sets no chosen-value text, so
     * the row counts as unchosen for the Buy button until the user picks an option.
     */
    private void setupDeliverySemiVariant() {
        Product product = Renravel.getProduct();

        boolean pickupAvailable = product.isSelfPickupEnabled();

        if (pickupAvailable) {
            deliveryOptions = new ArrayList<>();
            String selfPickupStr = AppConfig.mbText("mbuy_generic_self_pickup_option");
            String deliveryStr = AppConfig.mbText("mbuy_generic_delivery");
            deliveryOptions.add(deliveryStr);
            deliveryOptions.add(selfPickupStr);

            View productVariantLayout = inflateProductVariantLayout();

            variantsMap.put(DELIVERY_KEY, productVariantLayout);

            TextView variantTitleView = (TextView) productVariantLayout.findViewById(R.id.mbuy_variant_title);
            final String deliveryTitle = AppConfig.mbText("mbuy_generic_delivery");
            variantTitleView.setText(deliveryTitle);

            productVariantLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String variantDialogMsg = AppConfig.mbText("mbuy_product_select_variant_msg", deliveryTitle.toLowerCase());

                    MbSelectDialogFragment.showDialog(DELIVERY_KEY, deliveryTitle,
                            variantDialogMsg, deliveryOptions, null, ProductActivity.this);
                }
            });

            LinearLayout variantsContainer = (LinearLayout) findViewById(R.id.mbuy_variants_container);

            variantsContainer.addView(productVariantLayout);
        }
    }

    /**
     * Lists "1" up to the smaller of 10 and the stock, then adds "15" and "20" when stock reaches
     * them. Example: 17 left gives "1" to "10" and "15"; 3 left gives "1", "2", "3"; zero or
     * negative gives an empty list.
     */
    private List<String> buildQuantityOptions1to10And15And20(int howManyProductsLeft) {
        List<String> options = new ArrayList<>();

        int maxQuantity = Math.min(10, howManyProductsLeft);
        for (int i = 1; i <= maxQuantity; i++) {
            options.add(String.valueOf(i));
        }
        if (howManyProductsLeft >= 15) {
            options.add("15");
        }

        if (howManyProductsLeft >= 20) {
            options.add("20");
        }

        return options;
    }

    /**
     * Inflates with a null parent, so the root element's layout attributes are not applied until
     * the view is added to a container.
     */
    private View inflateProductVariantLayout() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View result = inflater.inflate(R.layout.mbuy_product_variants_layout, null);

        return result;
    }

    private boolean isPortraitOrientation() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * When the enlarged photo is at least half opaque and the main content at most half, back only
     * closes the photo. Otherwise it logs leaving the page; after a deep link it clears the links
     * and goes to MainActivity, and in every other case it does the normal back.
     */
    @Override
    public void onBackPressed() {
        ImageView enlargedPhoto = (ImageView) getViewById(R.id.mbuy_enlarged_photo);
        final View mainContent = getViewById(R.id.mbuy_main_content);

        float enlargedPhotoAlpha = enlargedPhoto.getAlpha();
        float mainContentAlpha = mainContent.getAlpha();

        if ((enlargedPhotoAlpha >= 0.5) && (mainContentAlpha <= 0.5)) {
            hideEnlargedPhoto();

        } else {
            MbAnalytics.log(MbEvent.Type.BackedOutOfProductPage, true);

            if (SplashActivity.isDeeplinkSet()) {
                SplashActivity.resetDeepLinks();
                UiUtils.moveToAnotherActivityAndFinish(this, MainActivity.class);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Opens order details with the extra that sets its submit button to the scan-another-product
     * code.
     */
    @Override
    protected void navigateToOrderDetails() {
        Intent intent = new Intent(this, OrderDetailsActivity.class);
        intent.putExtra(OrderDetailsActivity.SUBMIT_BUTTON_CODE_KEY, OrderDetailsActivity.SCAN_ANOTHER_PRODUCT_CODE);
        startActivity(intent);
    }

    @Override
    protected void startOrderProcessing() {
        startProcessing();
    }

    /**
     * The no-argument form always passes true, so prices are redrawn after processing stops.
     */
    @Override
    protected void stopOrderProcessing() {
        stopOrderProcessing(true);
    }

    @Override
    protected void stopOrderProcessing(boolean setCtaButton) {
        stopProcessing();

        if (setCtaButton) {
            setupPrices();
        }
    }

    // ----------------------------------------------------------------------------------------------------
    //                                         OnClickListener
    // ----------------------------------------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        // Clicks are ignored while an order is processing, which stops a second order from
        // starting mid-request.
        if (!isProcessing && (v.getId() == R.id.mbuy_buy_button)) {
            onBuyButtonClick();
        }
    }

    /*
    * Callback for Buy button click. Does nothing when the product is sold out.
    * Flow:
    * 1) If some product variants (like color or size) or the delivery option were not chosen ->
    *       display a messages bar to select them
    * 2) If the first purchase was confirmed and the consumer is processable ->
    *       display a dialog for order confirmation
    * 3) Otherwise -> go to Payments and Details screen
    */
    private void onBuyButtonClick() {
        // The unchosen list is built before the stock check but only used when stock remains; with
        // none left the click does nothing.
        Product product = Renravel.getProduct();
        int howManyProductsLeft = product.calcHowManyProductsLeft();

        List<String> variantsThatWereNotChosen = calcVariantsThatWereNotChosen();

        if (howManyProductsLeft > 0) {
            if (variantsThatWereNotChosen.size() > 0) {
                showChooseVariantsMsg(variantsThatWereNotChosen);
            } else {
                /*
                Calculate conditions for displaying order confirmation dialog:
                 */
                boolean firstPurchaseConfirmed = ConsumerDataMgr.isFirstPurchaseConfirmed();

                boolean freeProduct = product.isFreeProduct();
                // Both the confirmed first purchase and the processable check must hold to skip
                // the payment screen.
                boolean processable = ConsumerDataMgr.isProcessable(freeProduct);

                if (firstPurchaseConfirmed && processable) {
                    MbAnalytics.log(MbEvent.Type.UserClickBuy2ndPurchaseProductScreen, true);
                    showOrderConfirmationDialog();
                } else {
                    continueToDetailsAndPayments();
                }
            }
        }
    }

    /**
     * Joins the names with the configured "and" text, e.g. Color and Size give the select text,
     * then "Color", the "and" text, "Size"; the message shows for 3000 ms and can be closed.
     */
    private void showChooseVariantsMsg(List<String> variantsThatWereNotChosen) {
        String msg = AppConfig.mbText("mbuy_product_select_variant") + " ";

        for (int i = 0; i < variantsThatWereNotChosen.size(); i++) {
            if (i != 0) {
                msg += " " + AppConfig.mbText("mbuy_generic_and") + " ";
            }

            msg += variantsThatWereNotChosen.get(i);
        }

        tsMessageView.showClosable(msg, "", 3000, true);
    }

    /*
    Display an order confirmation dialog before processing the order
     */
    private void showOrderConfirmationDialog() {
        // Picks the message by case: self pickup gets the pickup text with the payment summary;
        // delivery gets the shipping address template, with the state field only when the
        // product's country requires it. A null country is shown as an empty string.
        ConsumerData consumerData = ConsumerDataMgr.getConsumerData();
        Address shippingAddress = consumerData.getShippingAddress();
        String paymentMethodSummary = buildPaymentMethodSummaryForConfirmationDialog();

        ThreeButtonsDialogFragment.DialogDetails dialogDetails = new ThreeButtonsDialogFragment.DialogDetails();

        dialogDetails.title = AppConfig.mbText("mbuy_product_place_order_title");

        String shippingCountry = "";
        if (shippingAddress.country != null) {
            shippingCountry = shippingAddress.country;
        }

        Order order = Renravel.getInstance().getOrder();
        boolean freeOrder = order.isFreeOrder();

        boolean selfPickup = order.isSelfPickup();
        if (selfPickup) {
            dialogDetails.msg = AppConfig.mbText("mbuy_product_place_order_for_pickup", paymentMethodSummary);
        } else {

            if (freeOrder && "full".equals("ClientAlpha")) {
                dialogDetails.msg = "";
            } else {
                Product product = Renravel.getProduct();
                ProductCountry productCountry = product.getProductCountry();
                boolean stateFieldMandatory = productCountry.isStateFieldMandatory();

                if (stateFieldMandatory) {
                    dialogDetails.msg = AppConfig.mbText("mbuy_product_place_order_msg_with_states_android",
                            shippingAddress.name, shippingAddress.address, shippingAddress.city,
                            shippingAddress.zipCode, shippingAddress.state, shippingCountry, paymentMethodSummary);
                } else {
                    dialogDetails.msg = AppConfig.mbText("mbuy_product_place_order_msg_without_states_android",
                            shippingAddress.name, shippingAddress.address, shippingAddress.city,
                            shippingAddress.zipCode, shippingCountry, paymentMethodSummary);
                }
            }
        }
        dialogDetails.positiveText = AppConfig.mbText("mbuy_generic_confirm");
        dialogDetails.neutralText = AppConfig.mbText("mbuy_product_place_order_change_details");
        dialogDetails.negativeText = AppConfig.mbText("mbuy_generic_cancel");
        // The activity receives the button callbacks below.
        dialogDetails.activity = this;

        ThreeButtonsDialogFragment.showDialog(dialogDetails);
    }

    /**
     * Returns an empty string for a free order; otherwise the payment method title, a line break
     * and the method's description.
     */
    private String buildPaymentMethodSummaryForConfirmationDialog() {
        String result = "";

        Renravel renravel = getRenravel();
        Order order = renravel.getOrder();

        ConsumerData consumerData = ConsumerDataMgr.getConsumerData();
        MBPaymentMethod paymentMethod = consumerData.getPaymentMethod();

        if (!order.isFreeOrder()) {
            result = AppConfig.mbText("mbuy_generic_payment_method") + "\n" + paymentMethod.buildDescription();
        }

        return result;
    }

    // ----------------------------------------------------------------------------------------------------
    //                                     DialogListener callbacks
    // ----------------------------------------------------------------------------------------------------
    // When user clicks "confirm"
    @Override
    public void onPositiveClick() {
        // Confirming places the order directly through the parent's processOrder, without the
        // payment screen.
        processOrder();
    }

    // When user clicks "change details"
    @Override
    public void onNeutralClick() {
        // "Change details" goes to the payment and details screen, which again needs stock to
        // remain.
        continueToDetailsAndPayments();
    }

    // When user clicks "cancel"
    @Override
    public void onNegativeClick() {
    }

    /*
    Get the list of product variants on which user didn't make a choice.
    Also check if Delivery option was selected
     */
    private List<String> calcVariantsThatWereNotChosen() {
        // Collects names in product variant order, with the delivery name last. A variant counts
        // as unchosen while its selected index is null, which initOrderProcess sets for all of
        // them.
        List<String> result = new ArrayList<>();

        Renravel renravel = getRenravel();
        Order order = renravel.getOrder();
        Product product = order.getProduct();

        List<ProductVariant> variants = product.getProductVariants();

        boolean variantsExist = (variants != null) && (variants.size() > 0);

        if (variantsExist) {
            for (ProductVariant productVariant : variants) {
                Integer selectedIndex = productVariant.getSelectedIndex();

                if (selectedIndex == null) {
                    String variantName = productVariant.getName();
                    result.add(variantName);
                }
            }
        }

        // Handle Delivery semi-variant
        String deliveryVariantName = getDeliveryVariantNameIfNotChosen();
        if (deliveryVariantName != null) {
            result.add(deliveryVariantName);
        }

        return result;
    }

    /**
     * Returns the configured delivery text when a delivery row exists and its chosen value is
     * empty, and null when there is no row or a choice was made.
     */
    private String getDeliveryVariantNameIfNotChosen() {
        String result = null;

        View deliveryVariantLayout = variantsMap.get(DELIVERY_KEY);

        if (deliveryVariantLayout != null) {

            @SuppressWarnings("unchecked") TextView variantChosenValueView =
                    (TextView) deliveryVariantLayout.findViewById(R.id.mbuy_variant_chosen_value);

            String chosenDelivery = variantChosenValueView.getText().toString();

            if (TextUtils.isEmpty(chosenDelivery)) {

                result = AppConfig.mbText("mbuy_generic_delivery");
            }
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The action bar home button goes through onBackPressed, so it also closes an enlarged
        // photo and handles deep links.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void blur(View source, View dest) {
        source.setDrawingCacheEnabled(true);

        source.buildDrawingCache();
        Bitmap overlay = source.getDrawingCache();

        blur(overlay, dest);
    }

    private void blur(Bitmap overlay, View dest) {
        int radius = 20;

        Canvas canvas = new Canvas(overlay);
        Bitmap filterBitmap = Bitmap.createBitmap(overlay);
        filterBitmap.eraseColor(Color.argb(80, 255, 255, 255)); // You can play with the Alpha value to control the transperency

        canvas.drawBitmap(overlay, new Matrix(), null);
        canvas.drawBitmap(filterBitmap, new Matrix(), null);

        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, overlay.getWidth(), overlay.getHeight()), new RectF(0, 0, overlay.getWidth() * 0.4f, overlay.getHeight() * 0.4f), Matrix.ScaleToFit.CENTER);

        Bitmap bitmap = Bitmap.createBitmap(overlay, 0, 0, overlay.getWidth(), overlay.getHeight(), m, true);

        RenderScript rs = RenderScript.create(this);

        Allocation overlayAlloc = Allocation.createFromBitmap(rs, bitmap);

        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

        blur.setInput(overlayAlloc);

        blur.setRadius(radius);

        blur.forEach(overlayAlloc);

        overlayAlloc.copyTo(bitmap);

        dest.setBackground(new BitmapDrawable(getResources(), bitmap));

        rs.destroy();
    }

    /**
     * Each later check overwrites the label: first free or buy now by the final price with credit,
     * then sold out when stock is zero or less, then the sweepstakes text for the free magazine
     * SKU. Example: a sold-out free product shows the sold-out text.
     */
    @Override
    protected void setupBuyButton(int quantity) {
        Product product = Renravel.getProduct();

        Button buyButton = (Button) getViewById(R.id.mbuy_buy_button);

        double finalPrice = calcFinalPrice(product, quantity, true);

        if (finalPrice <= 0) {
            String freeText = AppConfig.mbText("mbuy_ordering_get_it_free");
            buyButton.setText(freeText);
        } else {
            String buyNowText = AppConfig.mbText("mbuy_ordering_buy_now");
            buyButton.setText(buyNowText);
        }

        int howManyProductsLeft = product.calcHowManyProductsLeft();
        if (howManyProductsLeft <= 0) {
            String soldOutText = AppConfig.mbText("mbuy_ordering_sold_out");
            buyButton.setText(soldOutText);
        }

        int sku = product.getSku();
        if (sku == MbEnvConfig.getFreeMagazineSku()) {
            String text = AppConfig.mbText("mbuy_pnd_enter_sweepstakes");
            buyButton.setText(text);
        }
    }

    @Override
    protected String getShippingPriceTemplate() {
        String result = AppConfig.mbText("mbuy_product_shipping_price_format");

        return result;
    }

    @Override
    protected void setupShippingPriceForPickup() {
        // Self pickup needs no shipping price, so the line is hidden, as onDeliveryChanged does
        // for index 1.
        TextView shippingPriceTv = (TextView) getViewById(R.id.mbuy_shipping_price);
        shippingPriceTv.setVisibility(View.GONE);
    }
}
