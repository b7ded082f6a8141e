/*
 * Builds one analytics event as a flat map of request parameters and turns it into a multipart
 * request. The constructor stores the event Type and runs initialize, which merges the common API
 * parameters from VolleyMgr, the event name and the device time. When asked, it also adds order,
 * product and payment details taken from the current Renravel order and the consumer data. Callers
 * can then add entries through addAttribute or addAttributes and attach a Bitmap. requestParams
 * copies every entry, adds a downscaled JPEG of the image if one is set, and appends two fixed app
 * fields.
 */
package com.renravel.sdk.core;

import android.graphics.Bitmap;

import com.loopj.android.http.RequestParams;
import com.renravel.sdk.common.MBPaymentMethod;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.common.tos.Order;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.model.ConsumerData;
import com.renravel.sdk.model.ConsumerDataMgr;
import com.renravel.sdk.networking.VolleyMgr;
import com.renravel.sdk.utils.ImageUtils;
import com.renravel.sdk.utils.MbTimeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * MB SDK Event object
 */
public class MbEvent implements Serializable {
    /**
     * Changing this value makes instances serialized with the old value fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 2070560854006480325L;
    /**
     * Passed to MbLog so log lines from this class get the tag and "MbEvent." prefix built from
     * this class.
     */
    private static final Class<?> clazz = MbEvent.class;

    /**
     * Events Keys
     */
    public static enum Key {
        /**
         * addAttribute uses each constant's name verbatim as the map key, so renaming a constant
         * changes the parameter name sent. These keys share one map with the VolleyMgr parameters
         * and "name", so a matching name there would be overwritten.
         */
        acquiredBy,
        currentStoreId,
        errorCode,
        errorDescription,
        eventDescription,
        orderId,
        paymentDetails,
        paymentMethodId,
        mictureId,
        product,
        productId,
        subType,
        beaconUUID,
        beaconMajor,
        beaconMinor,
    }

    /**
     * Events Types
     */
    public static enum Type {
        /**
         * The constant's name is stored under "name" by initialize, so renaming a constant changes
         * the event name that is sent.
         */
        UserAppInstall(true),
        UserOpenApp(true),
        ExpUpgradeDialogAppeared(true),
        UserDeniedCameraAccess(true),
        UserOpenPushNotification(true),
        ExpInitiationPage(true),
        ExpScanPage(true),
        ExpScanTimeout(true),
        UserClickCatalogTab(true),
        ExpPersonalDetails(true),
        UserClickBuyOnPnDScreen(true),
        UserClickBuyOnPnDScreen1stTime(true),
        UserClickBuy2ndPurchaseProductScreen(true),
        ExpPnDValidationFailed(true),
        ExpOrderSubmitStart(true),
        ExpOrderSubmitSuccess(true),
        ExpOrderSubmitFailed(true),
        ExpProductPage(true),
        UserClickShare(true),
        UserClickAffiliate(true),
        ExpScanSuccessProduct(true),
        ExpScanFailedProduct(true),
        ExpScanSuccessStore(true),
        ExpScanEmptyStore(true),
        ExpScanFailed(true),
        ExpScanRecognitionFailed(true),
        ExpMictureSubmitSuccess(true),
        ExpMictureSubmitFailed(true),
        UserMictureClickMenu(true),
        UserMictureClickOnFound(true),
        UserMictureClickOnNotification(true),
        UserMictureVisited(true),
        ExpBackgoundRequestToServer(true),
        UserClickOnCreateSnapture(true),
        ExpSnaptureSubmitSuccess(true),
        ExpSnaptureSubmitFail(true),
        UserClickOnEditSnapture(true),
        ExpScanSuccessSnapture(true),
        ExpSnapturePage(true),
        UserClickSnaptureLink(true),
        ExpDeepLinkNotInstalled(true),
        ExpDeepLinkInstalled(true),
        CatalogPageActivated(false),
        UserSelectCategory(false),
        ExpAppTour1(false),
        ExpAppTour2(false),
        ExpAppTour3(false),
        ExpAppTour4(false),
        MenuItemContactUsPageActivated(false),
        MenuItemAppTourPageActivated(false),
        MenuItemMicturesPageActivated(false),
        MenuItemGetFreeCosmoPageActivated(false),
        MenuItemTermsOfServicePageActivated(false),
        MenuItemReturnPolicyPageActivated(false),
        MenuItemPrivacyPolicyPageActivated(false),
        MenuItemShippingPolicyPageActivated(false),
        MenuItemPnDPageActivated(false),
        MenuItemOrderHistoryPageActivated(false),
        MenuItemCatalogPageActivated(false),
        BackedOutOfProductPage(false),
        ScanAnotherProductTapped(false),
        ProductsPageActivated(false),
        NoStorePageShown(false),
        ShowHistoryActivated(false),
        MenuActivated(false),
        MenuClosed(false),
        ManuallySelectedStore(false),
        OpenSettingsForEnableLocationTapped(false),
        BuyItAgainTapped(false),
        EditPersonalDetailsCancel(false),
        EnteredBeaconRegion(false),
        ExitBeaconRegion(false),
        OrderHistoryTapped(false),
        OrderSubmitFailed(false),
        OrderSubmitSuccess(false),
        OrderTapped(false),
        PaymentMethodCancelled(false),
        PaymentMethodSelected(false),
        PaymentMethodSelectStart(false),
        PersonalDetailsComplete(false),
        ProductSelectedFromCategory(false),
        ProductSelectedFromStore(false),
        ScanFetchingError(false),
        ScanStoreSuccess(false),
        UserNearScreen(false),
        EngageUserShow(false),
        EngageUserClose(false),
        EngageUserBack(false),
        ContactUsActivated(false),
        ;

        /**
         * Fixed per constant by the constructor argument: every constant from UserAppInstall
         * through ExpDeepLinkInstalled carries true, and every constant from CatalogPageActivated
         * on carries false.
         */
        public boolean shouldSend;

        Type(boolean shouldSend) {
            this.shouldSend = shouldSend;
        }
    }

    public Type type;
    /**
     * Optional picture; when non-null, requestParams halves it and attaches it as a JPEG file
     * part.
     */
    public Bitmap image;
    /**
     * Holds every parameter of the event keyed by plain strings; later puts with the same key
     * replace earlier values.
     */
    private Map<String, Object> msgParams;
    /**
     * Only stored and returned here; it is also printed by toString.
     */
    private String filePath;

    /**
     * MbEvent Constructor
     */
    public MbEvent(Type type) {
        // Same as calling the two-argument constructor with true, so order, product and payment
        // details are filled whenever an order is available.
        this.type = type;
        this.initialize(true);
    }

    public MbEvent(Type type, boolean shouldFillFromOrder) {
        this.type = type;
        this.initialize(shouldFillFromOrder);
    }

    /**
     * Initialize the event
     */
    private void initialize(boolean shouldFillFromOrder) {
        // Create message parameters
        if (this.msgParams == null) {
            // Both constructors call initialize on a fresh object, so this branch always runs and
            // just creates the map.
            this.msgParams = new HashMap<>();
        }

        Map<String, Object> basicParams = VolleyMgr.buildApiParams(0);
        // The common API parameters go in first, so name, deviceDateTime and any order attributes
        // put afterwards win on a key clash.
        this.msgParams.putAll(basicParams);
        this.msgParams.put("name", this.type.toString());
        this.msgParams.put("deviceDateTime", MbTimeUtils.getCurrentTimeFormattedForServer());

        if (shouldFillFromOrder) {
            // Try to extract details from Order object, if available
            Order order = Renravel.getInstance().getOrder();
            if (order != null) {
                // Fill order id
                this.addAttribute(Key.orderId, order.getId());

                Product product = order.getProduct();
                if (product != null) {
                    // Fill product id
                    this.addAttribute(Key.productId, String.valueOf(product.identifier));
                    // Fill product dictionary
                    Map<String, Object> productDic = product.dictionary();
                    this.addAttribute(Key.product, productDic);
                }

                ConsumerData consumerData = ConsumerDataMgr.getConsumerData();
                if (consumerData != null) {
                    MBPaymentMethod paymentMethod = consumerData.getPaymentMethod();
                    if (paymentMethod != null) {
                        // Fill paymentMethod id
                        this.addAttribute(Key.paymentMethodId, paymentMethod.getId());

                        // Fill paymentMethod details
                        this.addAttribute(Key.paymentDetails, paymentMethod.buildDescription());

                        String paymentMethodMethod = paymentMethod.getMethod();

                        // Only "credit_card" and "paypal_account" set subType; any other method
                        // string adds just the id and description.
                        if (paymentMethodMethod.equals("credit_card")) {
                            // Handle paymentMethod as Credit Card
                            // In case payment method is credit card -> send subType, acquiredBy
                            this.addAttribute(Key.subType, "creditCard");
                            this.addAttribute(Key.acquiredBy, paymentMethod.getAcquiredBy());

                        } else if (paymentMethodMethod.equals("paypal_account")) {
                            // In case payment method is Paypal -> send subType
                            this.addAttribute(Key.subType, "paypal");

                        }

                    }
                }

                // Fill Event description with order details
                Integer quantity = order.getQuantity();
                Double totalPrice = order.getTotalPrice();
                // For example, quantity 2 and totalPrice 19.9 give "quantity:2,totalPrice:19.9". A
                // null value is written as "null" by string concatenation.
                String description = "quantity:" + quantity + ",totalPrice:" + totalPrice;
                this.addAttribute(Key.eventDescription, description);
            }
        }
    }

    public RequestParams requestParams() {
        RequestParams params = new RequestParams();
        // Each entry is copied as is, including nested maps such as the product dictionary stored
        // under Key.product.
        Set<String> keys = this.msgParams.keySet();
        Object obj;
        for (String k : keys) {
            obj = this.msgParams.get(k);
            params.put(k, obj);
        }

        if (this.image != null) {
            MbLog.i(clazz, "requestParams", "image - height: " + image.getHeight() + "  ,  width: " + image.getWidth());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // ImageUtils shrinks the bitmap before compression at JPEG quality 50. The bytes are
            // sent as a stream part named "image" with file name "event_img.jpg". The size logged
            // above is that of the original bitmap.
            Bitmap halfSizeBitmap = ImageUtils.decreaseBitmapSizeBy2(this.image);
            halfSizeBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            byte[] b = baos.toByteArray();
            params.put("image", new ByteArrayInputStream(b), "event_img.jpg");
        }

        // AppClassId will always be 1
        params.put("appClassId", "1");
        // AppName will always be renravel
        params.put("appName", "renravel");

        return params;
    }

    /**
     * Add custom attribute
     */
    public void addAttribute(Key key, Object value) {
        // Stored under the enum name, replacing any earlier value for the same key, including one
        // set by initialize.
        String keyStr = key.toString();
        this.msgParams.put(keyStr, value);
    }

    /**
     * Add attribute map
     */
    public void addAttributes(Map<String, Object> attributes) {
        // Keys are taken as given, not checked against Key, and existing entries with the same
        // keys are replaced.
        this.msgParams.putAll(attributes);
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public String toString() {
        // Includes the full parameter map, so the output contains every value added, including
        // payment details.
        return "MbEvent{" +
                "type=" + type +
                ", filePath=" + filePath +
                ", msgParams=" + msgParams +
                '}';
    }
}
