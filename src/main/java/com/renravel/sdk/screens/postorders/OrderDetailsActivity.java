/*
 * Shows one placed order, read once in init from getRenravel().getOrder(). It fills in the status,
 * number, date, payment, addresses or pickup notes, prices, quantity, variants and a media pager.
 * onCreate assigns texts, then resolves submitBtnCode from the intent extra or saved state, and
 * only then calls init. That order matters because init reads submitBtnCode to choose the submit
 * button label, the contact-us visibility and the click behaviour, and onBackPressed reads it
 * again later. The activity listens to its own ViewPager to keep a "current/total" title up to
 * date, using assetsAmount set in init.
 */
package com.renravel.sdk.screens.postorders;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.common.MBPaymentMethod;
import com.renravel.sdk.common.OrderMgr;
import com.renravel.sdk.common.tos.Order;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.core.FlowMgr;
import com.renravel.sdk.core.MbAnalytics;
import com.renravel.sdk.core.MbEvent;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.core.gui.BaseFlowActivity;
import com.renravel.sdk.core.gui.MediaAssetAdapter;
import com.renravel.sdk.model.Address;
import com.renravel.sdk.model.ConsumerData;
import com.renravel.sdk.model.ConsumerDataMgr;
import com.renravel.sdk.model.MediaAsset;
import com.renravel.sdk.screens.initiation.MainActivity;
import com.renravel.sdk.screens.splashandtour.SplashActivity;
import com.renravel.sdk.thirdparties.AppseeMgr;
import com.renravel.sdk.utils.UiUtils;

import java.util.List;

public class OrderDetailsActivity extends BaseFlowActivity implements ViewPager.OnPageChangeListener {

    public static final String ACTIVITY_KEY = "activity_key";
    /**
     * Values callers put under SUBMIT_BUTTON_CODE_KEY in the launching intent; the same key also
     * stores the code in the saved-state bundle.
     */
    public static final int SCAN_ANOTHER_PRODUCT_CODE = 1;
    public static final int BUY_IT_AGAIN_CODE = 2;
    public static final String SUBMIT_BUTTON_CODE_KEY = "submit_button_code_key";
    private TextView pagerTitleTv;
    /**
     * Number of media assets in the pager, used as the total in the pager title; stays 0 when the
     * product has no assets.
     */
    private int assetsAmount;
    /**
     * The click handler and the label treat any value other than BUY_IT_AGAIN_CODE as
     * scan-another, but onBackPressed sends codes other than SCAN_ANOTHER_PRODUCT_CODE to the
     * default back handling.
     */
    private int submitBtnCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mbuy_activity_order_details);
        setupTexts();
        // Must run before init, which reads submitBtnCode.
        setSubmitBtnCode(savedInstanceState);
        init();
    }

    /**
     * Some of these texts are replaced later: init always relabels the submit button, the shipping
     * title is replaced when the order has a product, and the pager title is replaced when there
     * are media assets.
     */
    private void setupTexts() {
        AppConfig.assignMbText(this, R.id.mbuy_billing_addr_title_tv, "mbuy_generic_billing_address");
        AppConfig.assignMbText(this, R.id.mbuy_generic_date_and_time, "mbuy_generic_date_and_time");
        AppConfig.assignMbText(this, R.id.mbuy_generic_details, "mbuy_generic_details");
        AppConfig.assignMbText(this, R.id.mbuy_generic_pay, "mbuy_generic_pay");
        AppConfig.assignMbText(this, R.id.mbuy_generic_product_name, "mbuy_generic_product_name");
        AppConfig.assignMbText(this, R.id.mbuy_generic_product_price, "mbuy_generic_product_price");
        AppConfig.assignMbText(this, R.id.mbuy_generic_quantity, "mbuy_generic_quantity");
        AppConfig.assignMbText(this, R.id.mbuy_shipping_addr_title_tv, "mbuy_generic_shipping_address");
        AppConfig.assignMbText(this, R.id.mbuy_contact_us_btn, "mbuy_order_details_contact_us");
        AppConfig.assignMbText(this, R.id.mbuy_pickup_details_title_tv, "mbuy_order_details_pickup_details");
        AppConfig.assignMbText(this, R.id.mbuy_title_tv, "mbuy_order_details_thank_you");
        AppConfig.assignMbText(this, R.id.mbuy_order_details_order_status, "mbuy_order_details_order_status");
        AppConfig.assignMbText(this, R.id.mbuy_order_details_order_number, "mbuy_order_details_order_number");
        AppConfig.assignMbText(this, R.id.mbuy_shipping_tv_title, "mbuy_order_details_shipping_price");
        AppConfig.assignMbText(this, R.id.mbuy_order_details_total_price, "mbuy_order_details_total_price");
        AppConfig.assignMbText(this, R.id.mbuy_submitButton, "mbuy_order_details_snap_another_product");
        AppConfig.assignMbText(this, R.id.mbuy_order_details_section, "mbuy_order_details_section");
        AppConfig.assignMbText(this, R.id.mbuy_pager_title_tv, "mbuy_order_details_default_pages_text");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the mode when a recreated activity has no intent extra to read it from.
        outState.putInt(SUBMIT_BUTTON_CODE_KEY, submitBtnCode);
    }

    /**
     * The intent extra wins over the saved bundle, and the fallback is SCAN_ANOTHER_PRODUCT_CODE.
     * Example: an intent carrying 2 gives BUY_IT_AGAIN_CODE even if the bundle stored 1.
     */
    private void setSubmitBtnCode(Bundle bundle) {
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(SUBMIT_BUTTON_CODE_KEY)) {
            submitBtnCode = intent.getIntExtra(SUBMIT_BUTTON_CODE_KEY, SCAN_ANOTHER_PRODUCT_CODE);
            return;
        }
        submitBtnCode = (bundle != null) ? bundle.getInt(SUBMIT_BUTTON_CODE_KEY, SCAN_ANOTHER_PRODUCT_CODE) : SCAN_ANOTHER_PRODUCT_CODE;
    }

    @SuppressLint("SetTextI18n")
    private void init() {
        String titleText = AppConfig.mbText("mbuy_order_details_screen_title");
        setActionBar(titleText, true);

        pagerTitleTv = (TextView) getViewById(R.id.mbuy_pager_title_tv);

        final Button submitBtn = (Button) getViewById(R.id.mbuy_submitButton);
        submitBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Runs in both modes, before the single finish at the end of this handler.
                FlowMgr.setActivityNameNotToFinish(MainActivity.class.getSimpleName());

                if (submitBtnCode == BUY_IT_AGAIN_CODE) {
                    MbAnalytics.log(MbEvent.Type.BuyItAgainTapped, true);
                    Order order = getRenravel().getOrder();
                    Product product = (order != null) ? order.getProduct() : null;
                    // Hands on the ordered product through FlowMgr's tag before finishing; it is
                    // null when there is no order.
                    FlowMgr.setTag(product);
                } else {
                    MbAnalytics.log(MbEvent.Type.ScanAnotherProductTapped, true);
                    // Only a pending deep link triggers a restart: the link is cleared and
                    // MainActivity opens in a fresh task, since NEW_TASK with CLEAR_TASK drops the
                    // existing back stack. Without a deep link the handler just finishes.
                    if (SplashActivity.isDeeplinkSet()) {
                        SplashActivity.resetDeepLinks();
                        Intent intent = new Intent(OrderDetailsActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }

                UiUtils.finish(OrderDetailsActivity.this);
            }
        });

        boolean isBuyItAgainCode = (submitBtnCode == BUY_IT_AGAIN_CODE);
        String buyItAgainText = AppConfig.mbText("mbuy_order_details_buy_it_again");
        String snapAnotherText = AppConfig.mbText("mbuy_order_details_snap_another_product");
        submitBtn.setText(isBuyItAgainCode ? buyItAgainText : snapAnotherText);

        // Read once; the contact-us handler and every detail field use this same value, and when
        // it is null all detail views keep their layout defaults.
        final Order order = getRenravel().getOrder();

        Button contactUsBtn = (Button) getViewById(R.id.mbuy_contact_us_btn);
        contactUsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An order without an id, or no order at all, puts an empty order number into the
                // email body.
                String orderNumber = "";
                if (order != null) {
                    orderNumber = order.getId();
                }
                contactUs(orderNumber);
            }
        });

        // Contact-us appears only in buy-it-again mode, where the thank-you title is hidden;
        // scan-another mode shows the title instead.
        contactUsBtn.setVisibility(isBuyItAgainCode ? View.VISIBLE : View.GONE);

        TextView titleTv = (TextView) getViewById(R.id.mbuy_title_tv);
        titleTv.setVisibility(isBuyItAgainCode ? View.GONE : View.VISIBLE);

        if (order != null) {
            TextView statusTv = (TextView) getViewById(R.id.mbuy_status_tv);
            statusTv.setText(order.getStatus());
            statusTv.setText(AppConfig.mbText("mbuy_generic_confirmed"));

            TextView orderNoTv = (TextView) getViewById(R.id.mbuy_order_no_tv);
            orderNoTv.setText(order.getId());

            TextView dateTv = (TextView) getViewById(R.id.mbuy_date_tv);
            dateTv.setText(order.formattedDate());

            MBPaymentMethod paymentMethod = order.getPaymentMethod();
            if (paymentMethod != null) {
                TextView payTv = (TextView) getViewById(R.id.mbuy_pay_tv);
                String description = paymentMethod.buildDescription();
                payTv.setText(description);
            }

            // The pickup setup runs after the address setups so that, for self-pickup orders, it
            // hides the address views those calls just filled or made visible.
            setupShippingAddress(order);
            setupBillingAddress(order);
            setupPickupDetails(order);
            // When the order has a product, setupShippingBlock later hides this value and relabels
            // its title.
            setupShippingPrice(order);

            Product product = order.getProduct();
            if (product != null) {
                int quantity = order.getQuantity();
                Double orderTotalPrice = order.getTotalPrice();

                //--- Product Price ---//

                TextView productPriceTv = (TextView) getViewById(R.id.mbuy_product_price_tv);
                // A self-pickup order counts no shipping in the unit price.
                Double shippingPrice = 0.0;
                if (!order.isSelfPickup()) {
                    shippingPrice = order.getShippingPrice();
                }

                // The unit price is derived: total minus shipping, divided by quantity. Example:
                // total 25.0, shipping 5.0 and quantity 2 give 10.0; self-pickup with total 20.0
                // and quantity 4 gives 5.0. A result of 0 shows the free-price text.
                double productPrice = (orderTotalPrice - shippingPrice) / quantity;
                String formattedPrice = AppConfig.mbText("mbuy_generic_free_price");
                if (productPrice != 0) {
                    formattedPrice = product.getFormattedPrice(productPrice);
                }

                productPriceTv.setText(formattedPrice);

                //--- Quantity ---//

                TextView quantityTv = (TextView) getViewById(R.id.mbuy_quantity_tv);
                quantityTv.setText(Integer.toString(quantity));

                TextView totalPriceTv = (TextView) getViewById(R.id.mbuy_price_tv);

                String formattedTotalPrice = AppConfig.mbText("mbuy_generic_free_price");
                // A zero total shows the free-price text and also hides the payment row below.
                if (orderTotalPrice != 0) {
                    formattedTotalPrice = Product.getFormattedPrice(orderTotalPrice, order.getCurrencySymbol());
                }

                totalPriceTv.setText(formattedTotalPrice);
                if (orderTotalPrice == 0) {
                    View paymentField = getViewById(R.id.mbuy_payment_field);
                    paymentField.setVisibility(View.GONE);
                }

                TextView nameTv = (TextView) getViewById(R.id.mbuy_name_tv);
                String productName = product.getName();
                nameTv.setText(productName);

                List<MediaAsset> mediaAssets = product.mediaAssets;

                ViewPager pager = (ViewPager) getViewById(R.id.mbuy_pager);
                String productBrand = product.getBrand();
                // The adapter gets the asset list as it is, which may be null or empty.
                MediaAssetAdapter adapter = new MediaAssetAdapter(getSupportFragmentManager(), mediaAssets, productBrand, null);
                pager.setAdapter(adapter);
                pager.addOnPageChangeListener(this);
                // Example: 3 assets set the title to "1/3" and assetsAmount to 3. With no assets
                // the title keeps its configured default text and assetsAmount stays 0.
                if (mediaAssets != null && mediaAssets.size() > 0) {
                    setPagerTitle(1, mediaAssets.size());
                    assetsAmount = mediaAssets.size();
                }

                setupVariants(order);

                setupShippingBlock();
            }
        }
    }

    /**
     * Swaps the shipping label for the tax-and-shipping text and hides the shipping value, so the
     * amount from setupShippingPrice is not shown; only called when the order has a product.
     */
    private void setupShippingBlock() {

        TextView shippingTitle = (TextView) getViewById(R.id.mbuy_shipping_tv_title);
        shippingTitle.setText(AppConfig.mbText("mbuy_ordering_tax_and_shipping"));
        getViewById(R.id.mbuy_shipping_tv).setVisibility(View.GONE);
    }

    private void setupShippingPrice(Order order) {
        TextView shippingTv = (TextView) getViewById(R.id.mbuy_shipping_tv);
        String shippingFormattedPrice = OrderMgr.buildShippingPriceText(order);
        shippingTv.setText(shippingFormattedPrice);
    }

    private void setupVariants(Order order) {

        View detailsField = findViewById(R.id.mbuy_variants_field);
        // Both null and the literal text "null" count as having no variants and hide the field.
        if (order.variantsString != null && !order.variantsString.equals("null")) {
            detailsField.setVisibility(View.VISIBLE);

            TextView tv = (TextView) findViewById(R.id.mbuy_variants_tv);
            tv.setText(order.variantsString);
        } else {
            detailsField.setVisibility(View.GONE);
        }
    }

    private void setupShippingAddress(Order order) {
        Address shippingAddress = order.getShippingAddress();
        String addressDescription = buildAddressDescription(shippingAddress);
        TextView shippingAddrTv = (TextView) getViewById(R.id.mbuy_shipping_addr_tv);
        shippingAddrTv.setText(addressDescription);
    }

    /**
     * Free orders never show billing. Otherwise billing appears only when the consumer data holds
     * a non-empty billing address, and setupPickupDetails may hide it again.
     */
    private void setupBillingAddress(Order order) {

        TextView billingAddressTitleTv = (TextView) getViewById(R.id.mbuy_billing_addr_title_tv);
        TextView billingAddressTv = (TextView) getViewById(R.id.mbuy_billing_addr_tv);


        boolean freeOrder = order.isFreeOrder();
        if (freeOrder) {
            billingAddressTitleTv.setVisibility(View.GONE);
            billingAddressTv.setVisibility(View.GONE);
        } else {
            ConsumerData consumerData = order.getConsumerData();
            Address billingAddress = consumerData.getBillingAddress();

            if (billingAddress == null || billingAddress.isEmpty()) {
                billingAddressTitleTv.setVisibility(View.GONE);
                billingAddressTv.setVisibility(View.GONE);
            } else {
                String addressDescription = buildAddressDescription(billingAddress);
                billingAddressTv.setText(addressDescription);
                billingAddressTitleTv.setVisibility(View.VISIBLE);
                billingAddressTv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * For self-pickup orders, shows the product's pickup notes and hides all four address views;
     * otherwise it only hides the pickup views and leaves the address views as the earlier setups
     * left them.
     */
    private void setupPickupDetails(Order order) {
        TextView pickupDetailsTitleTv = (TextView) getViewById(R.id.mbuy_pickup_details_title_tv);
        TextView pickupDetailsTv = (TextView) getViewById(R.id.mbuy_pickup_details_tv);
        TextView billingAddressTitleTv = (TextView) getViewById(R.id.mbuy_billing_addr_title_tv);
        TextView billingAddressTv = (TextView) getViewById(R.id.mbuy_billing_addr_tv);
        TextView shippingAddrTitleTv = (TextView) getViewById(R.id.mbuy_shipping_addr_title_tv);
        TextView shippingAddrTv = (TextView) getViewById(R.id.mbuy_shipping_addr_tv);

        boolean selfPickup = order.isSelfPickup();
        if (selfPickup) {
            pickupDetailsTitleTv.setVisibility(View.VISIBLE);
            pickupDetailsTv.setVisibility(View.VISIBLE);

            billingAddressTitleTv.setVisibility(View.GONE);
            billingAddressTv.setVisibility(View.GONE);
            shippingAddrTitleTv.setVisibility(View.GONE);
            shippingAddrTv.setVisibility(View.GONE);

            Product product = order.getProduct();
            String pickupNotes = product.getPickupNotes();
            pickupDetailsTv.setText(pickupNotes);
        } else {
            pickupDetailsTitleTv.setVisibility(View.GONE);
            pickupDetailsTv.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null for a null address, which leaves the TextView blank. The parts go on separate
     * lines and an empty state is dropped: street, city and zip give three lines, and adding a
     * state gives four.
     */
    private String buildAddressDescription(Address address) {
        String result = null;
        if (address != null) {
            if (TextUtils.isEmpty(address.state)) {
                result = String.format("%s\n%s\n%s", address.address, address.city, address.zipCode);
            } else {
                result = String.format("%s\n%s\n%s\n%s", address.address, address.city, address.state, address.zipCode);
            }
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen name "OrderDetails" to the screen-tracking helper each time the
        // activity resumes.
        AppseeMgr.startScreen("OrderDetails");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every page listener, this activity included, and drops the title view reference.
        ViewPager pager = (ViewPager) getViewById(R.id.mbuy_pager);
        pager.clearOnPageChangeListeners();
        pagerTitleTv = null;
    }

    private void setPagerTitle(int index, int all) {
        // Example: index 2 of 5 shows "2/5". pagerTitleTv must still be set when this runs.
        pagerTitleTv.setText(String.format("%d/%d", index, all));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Pager positions start at 0, so the first page shows as 1.
        setPagerTitle(position + 1, assetsAmount);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the home (up) arrow goes to onBackPressed, but true is returned for every item,
        // marking each one as handled.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {

        // A pending deep link takes priority over the mode: it is cleared, and MainActivity opens
        // as this activity finishes. Scan-another mode finishes the same way the submit button
        // does, and any other code uses the default back handling.
        if (SplashActivity.isDeeplinkSet()) {
            SplashActivity.resetDeepLinks();
            UiUtils.moveToAnotherActivityAndFinish(this, MainActivity.class, true);
        } else if (submitBtnCode == SCAN_ANOTHER_PRODUCT_CODE) {
            FlowMgr.setActivityNameNotToFinish(MainActivity.class.getSimpleName());
            UiUtils.finish(this);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds a mailto intent addressed to the configured support email and shows it through a
     * chooser. The subject gets the saved consumer id in parentheses when one exists, otherwise an
     * empty string, and the body template gets the order number.
     */
    private void contactUs(String orderNumber) {
        MbAnalytics.log(MbEvent.Type.ContactUsActivated, true);

        //-- Subject line contains the consumer id, if known.
        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", AppConfig.mbText("mbuy_common_support_email"), null));

        ConsumerData consumerData = ConsumerDataMgr.getSavedConsumerData();
        String consumerDataIdStr = "";
        if (consumerData != null) {
            String consumerDataId = consumerData.getId();
            if (consumerDataId != null) {
                consumerDataIdStr = "(" + consumerDataId + ")";
            }
        }
        String subjectText = AppConfig.mbText("mbuy_common_support_email_subject", consumerDataIdStr);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectText);

        //-- The body of the message includes the order number
        String emailBody = AppConfig.mbText("mbuy_common_support_email_body_with_order", orderNumber);

        intent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);

        // A null title lets the system chooser use its default heading.
        Intent mailer = Intent.createChooser(intent, null);
        startActivity(mailer);
    }
}
