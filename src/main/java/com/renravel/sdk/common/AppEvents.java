package com.renravel.sdk.common;

/**
 * Event names shared across the app. Some values carry a RENRAVEL_APP_EVENT_ prefix and some do
 * not. Listeners match on the exact string value, not the field name. So changing a value here
 * breaks matching on both sides.
 */
public class AppEvents {

    public static final String MSG_TYPE = "MSG_TYPE";

    public static final String JUMP_TO_PRODUCT_SCREEN = "JUMP_TO_PRODUCT_SCREEN";
    
    public static final String SCAN_RESULTS = "RENRAVEL_APP_EVENT_SCAN_RESULTS";
    public static final String INITIALIZING_SCAN = "INITIALIZING_SCAN";
    public static final String SCAN_RESULT_FAILURE = "RENRAVEL_APP_EVENT_SCAN_RESULT_FAILUR3";
    
    public static final String FAILED_TO_GET_CATALOG = "FAILED_TO_GET_CATALOG";
    public static final String SUCCEEDED_TO_GET_CATALOG = "SUCCEEDED_TO_GET_CATALOG";
    
    public static final String PRODUCT_ORDER_FAILED = "PRODUCT_ORDER_FAILED";
    public static final String PRODUCT_ORDER_SUCCESS = "PRODUCT_ORDER_SUCCESS";
    
    public static final String ORDER_SUBMIT_FAILED = "ORDER_SUBMIT_FAILED";
    
    public static final String PRODUCT_ORDER_FAILED_BECAUSE_OF_PRICE_CHANGE = "PRODUCT_ORDER_FAILED_BECAUSE_OF_PRICE_CHANGE";

    public static final String STORE_PRODUCTS = "STORE_PRODUCTS";
    public static final String MB_GENERIC_ACTION = "MB_GENERIC_ACTION";

    public final static String APP_STARTED = "RENRAVEL_APP_STARTED";
    public final static String MICTURES_APP_EVENT = "MICTURES_APP_EVENT";

    public final static String CREDIT_LOADED_FROM_SERVER = "CREDIT_LOADED_FROM_SERVER";

    public final static String GOT_BRAINTREE_TOKEN = "GOT_BRAINTREE_TOKEN";
}
