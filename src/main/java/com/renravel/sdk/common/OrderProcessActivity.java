/*
 * Base screen for placing an order: it draws the price fields from the shared Renravel order and
 * its product, starts the order, and reacts to the order result broadcasts. processOrder asks
 * getRenravel().orderProduct() and, if it returns true, hands off to the subclass's
 * startOrderProcessing. Results come back through mMessageReceiver, which is registered only
 * between onStart and onStop, so results sent while the screen is stopped are not received. A
 * price-change failure that carries a new price opens a confirm dialog. Either answer writes the
 * new price into the product, recomputes the order total and redraws the prices before the order
 * continues or stops. Subclasses supply the layout-specific parts: the shipping template, the
 * pickup shipping text, the buy button, navigation, and starting and stopping processing.
 */
package com.renravel.sdk.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.common.tos.Order;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.core.gui.BaseFlowActivity;
import com.renravel.sdk.core.gui.MbAlertDialogFragment;
import com.renravel.sdk.model.ConsumerDataMgr;
import com.renravel.sdk.utils.MbUtils;
import com.renravel.sdk.utils.UiUtils;
import com.renravel.sdk.view.TSMessageView;

public abstract class OrderProcessActivity extends BaseFlowActivity
{
    protected TSMessageView tsMessageView;

    protected void setupUI()
    {
        // onBackPressed reads tsMessageView without a null check while processing, so setupUI must
        // run before an order can be started.
        tsMessageView = (TSMessageView) getViewById(R.id.mbuy_ts_msg_view);
        UiUtils.setupBackArrow(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The action is AppEvents.class.toString(), which is "class " followed by the fully
        // qualified name, so senders must build the same string or the receiver never fires.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMessageReceiver, new IntentFilter(AppEvents.class.toString()));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Paired with the registration in onStart so result events never reach a stopped activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    protected abstract String getShippingPriceTemplate();

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        tsMessageView = null;
    }

    protected void processOrder()
    {
        // When orderProduct refuses, processing was never started, so only the alert is shown and
        // stopOrderProcessing is not called.
        boolean isOrderProcessable = getRenravel().orderProduct();
        if (isOrderProcessable) {
            startOrderProcessing();
        } else {
            String title = AppConfig.mbText("mbuy_generic_error");
            String body = AppConfig.mbText("mbuy_ordering_failed");
            MbAlertDialogFragment.showAlert(title, body, this, null);
        }
    }

    /**
     * newPrice is the broadcast's value string. Both answers later parse it with
     * Double.parseDouble, so it must be a plain number such as "12.5"; the message format shows it
     * as received.
     */
    private void showPriceChangedConfirm(final String newPrice)
    {
        DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                handleContinueAfterPriceChange(newPrice);
            }
        };

        DialogInterface.OnClickListener onCancelClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                handleDiscontinueAfterPriceChange(newPrice);
            }
        };

        DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Back is treated like Cancel, and the dialog is dismissed here. Returning false
                // leaves the key event unconsumed, so default handling still runs.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    handleDiscontinueAfterPriceChange(newPrice);
                    dialog.dismiss();
                }
                return false;
            }
        };

        String title = AppConfig.mbText("mbuy_ordering_price_changed");
        String msgBody = AppConfig.mbText("mbuy_ordering_price_changed_message_format", newPrice);
        String buyButtonText = AppConfig.mbText("mbuy_generic_buy");
        String cancelbuttonText = AppConfig.mbText("mbuy_generic_cancel");
        UiUtils.showDialog(
                this,
                title,
                msgBody,
                buyButtonText,
                cancelbuttonText,
                onOkClickListener,
                onCancelClickListener,
                onKeyListener);
    }

    private void handleContinueAfterPriceChange(String newPrice)
    {
        // The dialog can be answered after the activity has stopped; in that case the new price is
        // not applied and the order is not retried.
        if (isStarted()) {
            Product product = getRenravel().getOrder().getProduct();
            product.sellPrice = Double.parseDouble(newPrice);
            updateOrderTotalPrice();
            setupPrices();
            processOrder();
            isProcessing = false;
        }
    }

    /**
     * The total is unit sell price times quantity only, e.g. 19.99 × 3 = 59.97; shipping and
     * credit are not included. Unlike setupPrices, this assumes the order and its product exist.
     */
    protected void updateOrderTotalPrice()
    {
        Order order = Renravel.getInstance().getOrder();
        int quantity = order.getQuantity();
        Product product = order.getProduct();
        double sellPrice = product.getSellPrice();
        double orderTotalPrice = sellPrice * quantity;
        order.setTotalPrice(orderTotalPrice);
    }

    protected void setupPrices()
    {
        Order order = Renravel.getInstance().getOrder();
        // With no current order or no product, nothing is drawn.
        if (order != null)
        {
            Product product = order.getProduct();
            if (product != null) {
                int quantity = order.getQuantity();
                setupPrices(quantity);
                setupShippingPrice();
            }
        }
    }

    /**
     * setupSellPrice also sets up the buy button. The shipping view is made visible when the
     * product has no self-pickup option; setupShippingPrice may hide it again later when the price
     * is zero.
     */
    protected void setupPrices(int quantity)
    {
        setupSellPrice(quantity);
        setupOrigPrice(quantity);
        setupDiscount();
        setupCredit(quantity);

        Product product = Renravel.getProduct();
        boolean selfPickupEnabled = product.isSelfPickupEnabled();

        if (!selfPickupEnabled) {
            TextView shippingPriceTv = (TextView) getViewById(R.id.mbuy_shipping_price);
            shippingPriceTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty hook; subclasses may override it to show the consumer's credit.
     */
    protected void setupCredit(int quantity)
    {

    }

    protected void setupShippingPrice()
    {
        Order order = Renravel.getInstance().getOrder();
        Product product = order.getProduct();
        Double shippingPrice = product.getShippingPrice();
        TextView shippingPriceTv = (TextView) getViewById(R.id.mbuy_shipping_price);
        // Does nothing when the product has no shipping price or the layout has no shipping view.
        if ((shippingPrice != null) && (shippingPriceTv != null)) {
            boolean selfPickup = order.isSelfPickup();
            if (selfPickup) {
                setupShippingPriceForPickup();
            } else {
                // A zero shipping price hides the text with INVISIBLE, so it still keeps its space
                // in the layout.
                if (shippingPrice > 0) {
                    String shippingFormattedPrice = product.getShippingFormattedPrice();
                    String shippingPriceTemplate = getShippingPriceTemplate();
                    String shippingText = AppConfig.placeParams(shippingPriceTemplate, shippingFormattedPrice);
                    shippingPriceTv.setText(shippingText);
                } else {
                    shippingPriceTv.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    protected abstract void setupShippingPriceForPickup();

    private void setupDiscount()
    {
        LinearLayout origPriceBlock = (LinearLayout) getViewById(R.id.mbuy_orig_price_block);
        Product product = Renravel.getProduct();
        // A zero discount hides the original price block and titles the price plainly. Otherwise
        // the title carries the percentage; for example, 25 becomes "25%".
        long discount = MbUtils.calcDiscount(product);

        String sellPriceTitleText;
        if (discount == 0) {
            if (origPriceBlock != null) {
                origPriceBlock.setVisibility(View.GONE);
            }
            sellPriceTitleText = AppConfig.mbText("mbuy_generic_price");
        } else {
            if (origPriceBlock != null) {
                origPriceBlock.setVisibility(View.VISIBLE);
            }
            sellPriceTitleText = AppConfig.mbText("mbuy_ordering_discount", discount + "%");
        }
        TextView sellPriceTitle = (TextView) getViewById(R.id.mbuy_sell_price_title);
        if (sellPriceTitle != null) {
            sellPriceTitle.setText(sellPriceTitleText);
        }
    }

    /**
     * Same price update as the continue path, so the screen shows the new price even though the
     * order is stopped instead of retried.
     */
    private void handleDiscontinueAfterPriceChange(String newPrice)
    {
        if (isStarted()) {
            Product product = getRenravel().getOrder().getProduct();
            product.sellPrice = Double.parseDouble(newPrice);
            updateOrderTotalPrice();
            setupPrices();
            stopOrderProcessing();
        }
    }

    /**
     * Fills up to three views, each skipped if missing from the layout: the plain sell price, the
     * total after credit, and the total after credit plus shipping. The buy button is set up
     * either way.
     */
    private void setupSellPrice(int quantity)
    {
        TextView tv = (TextView) getViewById(R.id.mbuy_sell_price);
        if (tv != null) {
            setupSellPriceIfThereAreProductsLeft(quantity, tv, false, false);
        }

        TextView totalTv = (TextView) getViewById(R.id.mbuy_total_et);
        if (totalTv != null) {
            setupSellPriceIfThereAreProductsLeft(quantity, totalTv, true, false);
        }

        TextView allTotalTv = (TextView) getViewById(R.id.mbuy_all_total_et);
        if (allTotalTv != null) {
            setupSellPriceIfThereAreProductsLeft(quantity, allTotalTv, true, true);
        }

        setupBuyButton(quantity);
    }

    protected abstract void setupBuyButton(int quantity);

    private void setupSellPriceIfThereAreProductsLeft(int quantity, TextView sellPriceTv,
                                                      boolean withCredit, boolean withShippingPrice)
    {
        Order order = Renravel.getInstance().getOrder();
        Product product = order.getProduct();

        // Example: sell price 10, quantity 2 and credit 5 give 15. With shipping 3 on a non-pickup
        // order the total is 18. Shipping is added after the credit clamp, so credit never reduces
        // shipping.
        double price = calcFinalPrice(product, quantity, withCredit);

        if (withShippingPrice) {
            boolean selfPickup = order.isSelfPickup();
            if (!selfPickup) {
                double shippingPrice = product.getShippingPrice();
                price += shippingPrice;
            }
        }

        String sellFormattedPrice = product.getFormattedPrice(price);

        // A product with a sell price of zero shows the "free" text in place of the computed
        // amount, unless shipping was added to it.
        if (product.getSellPrice() == 0 && price == 0) {
            sellFormattedPrice = AppConfig.mbText("mbuy_generic_free_price");
        }

        sellPriceTv.setText(sellFormattedPrice);
    }

    protected double calcFinalPrice(Product product, int quantity, boolean withCredit)
    {
        // Credit is subtracted from the line total and clamped at zero: price 4, quantity 1 and
        // credit 10 give 0.0. A null credit leaves the total unchanged.
        double sellPrice = product.getSellPrice();
        double result = sellPrice * quantity;
        if (withCredit) {
            Double credit = ConsumerDataMgr.getCredit();
            if (credit != null) {
                result -= credit;
                if (result < 0) {
                    result = 0.0;
                }
            }
        }
        return result;
    }

    private void setupOrigPrice(int quantity)
    {
        Order order = Renravel.getInstance().getOrder();
        Product product = order.getProduct();

        TextView origPriceTv = (TextView) getViewById(R.id.mbuy_orig_price);
        if (origPriceTv != null) {
            // The fields are compared for exact double equality. When they differ, the view shows
            // quantity × original price with a strike-through, e.g. 30 × 2 gives the formatted 60.
            if (product.originalPrice == product.sellPrice) {
                origPriceTv.setVisibility(View.GONE);
            } else {
                double originalPrice = product.getOriginalPrice();
                String formattedOriginalPrice = product.getFormattedPrice(quantity * originalPrice);
                origPriceTv.setText(formattedOriginalPrice);
                origPriceTv.setPaintFlags(origPriceTv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                origPriceTv.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // While an order is processing, back does not leave the screen; a closable message is
        // shown instead, with 4000 and true passed to showClosable.
        if (isProcessing) {
            String orderProcessingTitle = AppConfig.mbText("mbuy_ordering_during_order_processing_title");
            String orderProcessingBody = AppConfig.mbText("mbuy_ordering_during_order_processing_body");
            tsMessageView.showClosable(orderProcessingTitle, orderProcessingBody, 4000, true);
        } else {
            super.onBackPressed();
        }
    }

    protected abstract void navigateToOrderDetails();

    protected abstract void stopOrderProcessing(boolean cancelLoadingScreenIfNeeded);

    protected abstract void stopOrderProcessing();

    protected abstract void startOrderProcessing();

    // Handles the order result events
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String errorMsg = null;
            String title = null;

            // Intents must carry MSG_TYPE, because a switch on a null String throws
            // NullPointerException.
            String message = intent.getStringExtra("MSG_TYPE");
            String value = intent.getStringExtra("value");
            switch (message) {
                case "PRODUCT_ORDER_SUCCESS":
                    // Navigation happens even when the activity is stopped; stopping processing,
                    // with false, happens only while it is started.
                    navigateToOrderDetails();
                    if (isStarted()) {
                        stopOrderProcessing(false);
                    }
                    break;

                case "PRODUCT_ORDER_FAILED":
                    title = AppConfig.mbText("mbuy_generic_oh_no");
                    // A non-empty value from the result is shown as the error text; otherwise the
                    // generic failure text is used.
                    if (TextUtils.isEmpty(value)) {
                        errorMsg = AppConfig.mbText("mbuy_ordering_failed");
                    } else {
                        errorMsg = value;
                    }

                    break;

                case "PRODUCT_ORDER_FAILED_BECAUSE_OF_PRICE_CHANGE":
                    // With no new price, a generic price-change failure alert follows. With a new
                    // price and a started activity, the confirm dialog opens and the return skips
                    // the alert. With a new price and a stopped activity, errorMsg stays null and
                    // nothing happens.
                    if (TextUtils.isEmpty(value)) {
                        title = AppConfig.mbText("mbuy_ordering_failed");
                        errorMsg = AppConfig.mbText("mbuy_ordering_failed_because_of_price_change");
                    } else {
                        if (isStarted()) {
                            showPriceChangedConfirm(value);
                            return;
                        }
                    }
                    break;

                default: // Do nothing
            }

            // Processing is stopped before the alert is shown, and neither happens while the
            // activity is stopped.
            if ((errorMsg != null) && isStarted()) {
                stopOrderProcessing();
                MbAlertDialogFragment.showAlert(title, errorMsg, OrderProcessActivity.this, null, null, true);
            }
        }
    };
}
