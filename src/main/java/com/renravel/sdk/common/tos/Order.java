/*
 * Holds one order: prices, currency, product, consumer details, status and timestamp. An Order is
 * built either by orderFrom from a server JSON object or by Gson through the SerializedName
 * fields. The address and payment accessors read and write through the attached ConsumerData, so
 * that object must be set before they are used. orderFrom and calcDateTime turn the raw createdAt
 * or dateTime text into dateTimeDate, which formattedDate shows. handleProcessingErrors reads a
 * server error list and clears the payment method on an invalid-payment code. isFreeOrder compares
 * the total with the consumer's stored credit.
 */
package com.renravel.sdk.common.tos;

import com.google.gson.annotations.SerializedName;
import com.renravel.sdk.common.MBPaymentMethod;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.model.Address;
import com.renravel.sdk.model.ConsumerData;
import com.renravel.sdk.model.ConsumerDataMgr;
import com.renravel.sdk.networking.MbGson;
import com.renravel.sdk.utils.MbTimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order {
    private static final Class<?> clazz = Order.class;
    public static final int MobilibackErrorPriceIsNotUpToDate = 7;
    /**
     * The only error code that handleError acts on.
     */
    private static final int MobilibackErrorInvalidPayment = 81717;

    private String id;
    /**
     * Gson maps the JSON key "price" to this field; orderFrom reads the same key by hand.
     */
    @SerializedName("price")
    private Double totalPrice;
    private Double shippingPrice;
    /**
     * The address and payment accessors delegate to this object, so it must not be null when they
     * are called. orderFrom always attaches a fresh one.
     */
    @SerializedName("consumer")
    private ConsumerData consumerData;
    private Product product;
    private String guidToken;
    private String currencyCode;
    private String currencySymbol;
    private Date dateTimeDate;
    private String supplierOrderStatus;
    private String supplierShippingDate;
    private String status;
    /**
     * dateTime holds seconds since the epoch as text, and createdAt holds a UTC timestamp text
     * ending in Z. orderFrom never sets either field; only calcDateTime reads them.
     */
    private String dateTime;
    private String createdAt;
    public String variantsString;
    /**
     * orderFrom leaves these gson_ fields null; they are filled when Gson parses the named keys.
     */
    @SerializedName("name")
    public String gson_name = null;
    @SerializedName("email")
    public String gson_email = null;
    @SerializedName("shippingAddress")
    public Address gson_shippingAddress = null;
    @SerializedName("billingAddress")
    public Map<String, String> gson_wholeBillingAddress = null;
    @SerializedName("paymentMethod")
    public MBPaymentMethod gson_paymentMethod = null;
    @SerializedName("creditAmount")
    private Double consumerCreditAmount;
    private boolean isSelfPickup;


    /**
     * Indicates whether the shipping address is also used as the billing address.
     */
    private boolean useShippingForBilling = true;

    private boolean isApproved = false;
    /**
     * Defaults to one item; orderFrom does not change it.
     */
    private int quantity = 1;

    /**
     * Returns null when the JSON has neither "id" nor "identifier", or when any required read
     * throws. e.g. a missing "price" makes getDouble throw, and the outer catch discards the
     * partly built order. Optional keys are skipped when absent, and a missing "shippingPrice"
     * becomes 0.
     */
    public static Order orderFrom(JSONObject JSON) {
        Order order = new Order();
        // The ConsumerData is attached first because the address, payment and consumer steps below
        // write into it.
        ConsumerData consumerData = new ConsumerData();
        order.setConsumerData(consumerData);
        try {
            if (JSON.has("id")) {
                order.id = JSON.getString("id");
            } else if (JSON.has("identifier")) {
                order.id = JSON.getString("identifier");
            } else {
                MbLog.e(clazz, "orderFrom", "Order has no id. JSON: " + JSON);
                return null;
            }

            order.totalPrice = JSON.getDouble("price");
            if (JSON.has("currencyCode")) {
                order.currencyCode = JSON.getString("currencyCode");
            }
            if (JSON.has("currencySymbol")) {
                order.currencySymbol = JSON.getString("currencySymbol");
            }
            if (JSON.has("shippingPrice")) {
                order.shippingPrice = JSON.getDouble("shippingPrice");
            } else {
                order.shippingPrice = 0D;
            }
            if (JSON.has("shippingAddress")) {
                JSONObject shippingAddressObj = JSON.getJSONObject("shippingAddress");
                // The shipping address uses the same key names as Address, so Gson can map it
                // directly.
                Address shippingAddress = MbGson.gson.fromJson(shippingAddressObj.toString(), Address.class);
                order.consumerData.setShippingAddress(shippingAddress);
            }

            if (JSON.has("billingAddress")) {
                // When "billingAddress" is present, "useShippingAsBilling" is required too, and a
                // missing key discards the order. If it is true, the billing object is not read at
                // all.
                order.useShippingForBilling = JSON.getBoolean("useShippingAsBilling");
                if (!order.useShippingForBilling) {
                    JSONObject billingAddressObj = JSON.getJSONObject("billingAddress");
                    // The billing keys carry a billing prefix that does not match the Address
                    // fields, so they are copied one by one instead of through Gson. Each of the
                    // seven keys is required.
                    Address billingAddress = new Address();
                    billingAddress.name = billingAddressObj.getString("billingName");
                    billingAddress.address = billingAddressObj.getString("billingAddress");
                    billingAddress.city = billingAddressObj.getString("billingCity");
                    billingAddress.zipCode = billingAddressObj.getString("billingZipCode");
                    billingAddress.state = billingAddressObj.getString("billingState");
                    billingAddress.country = billingAddressObj.getString("billingCountry");
                    billingAddress.phoneNumber = billingAddressObj.getString("billingPhoneNumber");
                    order.consumerData.setBillingAddress(billingAddress);
                }
            }

            if (JSON.has("paymentMethod")) {
                MBPaymentMethod paymentMethod = MbGson.gson.fromJson(JSON.getJSONObject("paymentMethod").toString(), MBPaymentMethod.class);
                order.consumerData.setPaymentMethod(paymentMethod);
            }

            if (JSON.has("product")) {
                // The product is parsed by Product.productFrom, so its rules decide what ends up
                // here.
                order.product = Product.productFrom(JSON.getJSONObject("product"));
            }
            if (JSON.has("variantsString")) {
                order.variantsString = JSON.getString("variantsString");
            }
            if (JSON.has("supplierOrderStatus")) {
                order.supplierOrderStatus = JSON.getString("supplierOrderStatus");
            }
            if (JSON.has("supplierShippingDate")) {
                order.supplierShippingDate = JSON.getString("supplierShippingDate");
            }
            if (JSON.has("transactionStatus")) {
                order.status = JSON.getString("transactionStatus");
            }

            if (JSON.has("price")) {
                order.setTotalPrice(JSON.getDouble("price"));
            }

            // Only the credit amount and the id are taken from "consumer". The credit goes on the
            // order itself and the id goes on the attached ConsumerData.
            if (JSON.has("consumer")) {
                JSONObject consumerJsonObject = JSON.getJSONObject("consumer");
                if (consumerJsonObject.has("creditAmount")) {
                    order.setConsumerCreditAmount(consumerJsonObject.getDouble("creditAmount"));
                }
                if (consumerJsonObject.has("id")) {
                    String consumerId = consumerJsonObject.getString("id");
                    ConsumerData orderConsumerData = order.getConsumerData();
                    orderConsumerData.setId(consumerId);
                }
            }

            // This nested try means a createdAt value that fails to parse only leaves dateTimeDate
            // null, instead of discarding the whole order.
            try {
                if (JSON.has("createdAt")) {
                    // "createdAt" takes precedence over "dateTime". Its trailing Z means UTC.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                    order.dateTimeDate = df.parse(JSON.getString("createdAt"));
                } else if (JSON.has("dateTime")) {
                    // dateTime is in seconds, so it is scaled to milliseconds, e.g. "90" becomes
                    // 90000.
                    order.dateTimeDate = new Date(Long.parseLong(JSON.getString("dateTime")) * 1000);
                }
            } catch (ParseException e) {
                MbLog.e(clazz, "orderFrom", "Exception occurred. JSON: " + JSON, e);
            }

        } catch (JSONException e) {
            MbLog.e(clazz, "orderFrom", "Exception occurred. JSON: " + JSON, e);
            order = null;
        }
        return order;
    }

    /**
     * Uses the same precedence as orderFrom: a non-empty createdAt wins, otherwise a non-empty
     * dateTime is used. If both are null or empty, dateTimeDate keeps its current value.
     */
    public void calcDateTime() {
        if (createdAt != null && !createdAt.isEmpty()) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                dateTimeDate = df.parse(createdAt);
            } catch (ParseException e) {
                MbLog.e(clazz, "calcDateTime", "Failed to parse: " + createdAt, e);
            }
        } else if (dateTime != null && !dateTime.isEmpty()) {
            dateTimeDate = new Date(Long.parseLong(dateTime) * 1000);
        }
    }

    public Address getBillingAddress() {
        return consumerData.getBillingAddress();
    }

    public void setBillingAddress(Address billingAddress) {
        consumerData.setBillingAddress(billingAddress);
    }

    public Address getShippingAddress() {
        return consumerData.getShippingAddress();
    }

    public void setShippingAddress(Address shippingAddress) {
        consumerData.setShippingAddress(shippingAddress);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * True when either the shipping address or the payment method is missing or reports itself not
     * valid.
     */
    public boolean isFirstPurchase() {
        boolean shippingInvalid = (consumerData.getShippingAddress() == null || !consumerData.getShippingAddress().isValid());
        boolean paymentInvalid = (consumerData.getPaymentMethod() == null || !consumerData.getPaymentMethod().isValid());
        return shippingInvalid || paymentInvalid;
    }

    public String getShippingFormattedPrice() {
        // Plain concatenation with no number formatting, e.g. symbol "$" and 5.0 give "$5.0"; a
        // null symbol shows as "null".
        return currencySymbol + shippingPrice;
    }

    /**
     * Returns an empty string when no date is set. Otherwise it returns the date converted by
     * MbTimeUtils to local time in the pattern below.
     */
    public String formattedDate() {
        String formattedDate = "";
        if (dateTimeDate != null) {
            String dateFormat = "MM/dd/yy HH:mm:ss";
            formattedDate = MbTimeUtils.convertToLocalTime(dateTimeDate, dateFormat);
        }
        return formattedDate;
    }

    /**
     * Every entry is passed on. Entries that are null or are not JSON objects, such as plain
     * strings, reach handleError as null and are ignored there.
     */
    public void handleProcessingErrors(JSONArray errors) {
        if (errors == null || errors.length() == 0) {
            return;
        }
        for (int i = 0; i < errors.length(); i++) {
            JSONObject jsonObject = null;
            try {
                if (!errors.isNull(i) && errors.get(i) instanceof JSONObject) {
                    jsonObject = (JSONObject) errors.get(i);
                    // NOTE: In case the err is a string we wouldn't need action
                }
            } catch (JSONException e) {
                MbLog.e(clazz, "handleProcessingErrors", "Exception occurred. errors: " + errors, e);
            }
            handleError(jsonObject);
        }
    }

    private void handleError(JSONObject errorMsg) {
        // If "code" is missing or is not an int, code stays 0 and falls to the default case.
        int code = 0;
        if (errorMsg != null) {
            try {
                code = errorMsg.getInt("code");
            } catch (JSONException e) {
                MbLog.e(clazz, "handleError", "Exception occurred. errorMsg: " + errorMsg, e);
            }
            switch (code) {
                case MobilibackErrorInvalidPayment:
                    // An invalid-payment error drops the payment method held by the ConsumerData,
                    // so isFirstPurchase returns true afterwards.
                    consumerData.setPaymentMethod(null);
                    break;
                default:
                    // Do nothing.
                    break;
            }
        }
    }

    public MBPaymentMethod getPaymentMethod() {
        return consumerData.getPaymentMethod();
    }

    public void setPaymentMethod(MBPaymentMethod paymentMethod) {
        consumerData.setPaymentMethod(paymentMethod);
    }

    public Date getDateTimeDate() {
        return dateTimeDate;
    }

    public void setDateTimeDate(Date dateTimeDate) {
        this.dateTimeDate = dateTimeDate;
    }

    public Double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(Double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public ConsumerData getConsumerData() {
        return consumerData;
    }

    public void setConsumerData(ConsumerData consumerData) {
        this.consumerData = consumerData;
    }

    public String getGuidToken() {
        return guidToken;
    }

    public void setGuidToken(String guidToken) {
        this.guidToken = guidToken;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public Double getShippingPrice() {
        return shippingPrice;
    }

    public void setShippingPrice(Double shippingPrice) {
        this.shippingPrice = shippingPrice;
    }

    public boolean isApproved() {
        return isApproved;
    }

    public void setIsApproved(boolean approved) {
        isApproved = approved;
    }

    public boolean isUseShippingForBilling() {
        return useShippingForBilling;
    }

    public void setUseShippingForBilling(boolean useShippingForBilling) {
        this.useShippingForBilling = useShippingForBilling;
    }

    /**
     * Subtracts the consumer's stored credit, if any, from the total. e.g. a total of 20.0 with
     * credit 25.0 gives -5.0, so the order counts as free; a total of 20.0 with no credit does
     * not.
     */
    public boolean isFreeOrder() {
        Double orderTotalPrice = totalPrice;
        Double credit = ConsumerDataMgr.getCredit();
        if (credit != null) {
            orderTotalPrice = orderTotalPrice - credit;
        }
        if (orderTotalPrice <= 0) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "Order{" +
                "id='" + id + '\'' +
                ", totalPrice=" + totalPrice +
                ", shippingPrice=" + shippingPrice +
                ", consumerData=" + consumerData +
                ", product=" + product +
                ", guidToken='" + guidToken + '\'' +
                ", currencyCode='" + currencyCode + '\'' +
                ", currencySymbol='" + currencySymbol + '\'' +
                ", dateTimeDate=" + dateTimeDate +
                ", supplierOrderStatus='" + supplierOrderStatus + '\'' +
                ", supplierShippingDate='" + supplierShippingDate + '\'' +
                ", status='" + status + '\'' +
                ", useShippingForBilling=" + useShippingForBilling +
                ", isApproved=" + isApproved +
                ", gson_name=" + gson_name +
                ", gson_email=" + gson_email +
                ", gson_shippingAddress=" + gson_shippingAddress +
                ", gson_paymentMethod=" + gson_paymentMethod +
                '}';
    }

    public Double getConsumerCreditAmount() {
        return consumerCreditAmount;
    }

    public void setConsumerCreditAmount(Double consumerCreditAmount) {
        this.consumerCreditAmount = consumerCreditAmount;
    }

    public boolean isSelfPickup() {
        return isSelfPickup;
    }

    public void setSelfPickup(boolean selfPickup) {
        isSelfPickup = selfPickup;
    }

}
