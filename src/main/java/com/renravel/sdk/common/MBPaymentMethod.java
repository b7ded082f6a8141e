/*
 * Holds one payment method, treated as a credit card when the method string equals CC_METHOD and
 * as a PayPal account otherwise. Instances can be parsed from a JSON array in paymentMethodsFrom,
 * built from a scanner CreditCard, or built from a typed card number. Both card constructors keep
 * only the last four digits and a card type name. getDictionary turns the instance into a string
 * map of identifier or nonce, type and name, and isValid reports whether either reference is
 * present.
 */
package com.renravel.sdk.common;

import com.google.gson.reflect.TypeToken;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.networking.MbGson;

import io.card.payment.CreditCard;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MBPaymentMethod {

    public static final String CC_METHOD = "credit_card";

    public static final String PP_METHOD = "paypal_account";

    private String method;

    private String id;

    private String nonce;

    private String acquiredBy;

    private String creditCardName;

    private String creditCardLast4Digits;

    private String email;

    private static final Class<?> clazz = MBPaymentMethod.class;

    /**
     * Parses a JSON array with the shared MbGson instance. The anonymous TypeToken subclass keeps
     * the generic element type, so Gson builds MBPaymentMethod objects rather than plain maps.
     */
    public static List<MBPaymentMethod> paymentMethodsFrom(final String paymentMethodsStr) {
        Type type = new TypeToken<List<MBPaymentMethod>>() {
        }.getType();

        List<MBPaymentMethod> paymentMethods = MbGson.gson.fromJson(paymentMethodsStr, type);

        return paymentMethods;
    }

    public MBPaymentMethod() {
    }

    public MBPaymentMethod(String method) {
        this.method = method;
    }

    public MBPaymentMethod(final CreditCard creditCard) {
        this.method = CC_METHOD;
        this.creditCardLast4Digits = creditCard.getLastFourDigitsOfCardNumber();
        // The card type's display name is requested in English.
        this.creditCardName = creditCard.getCardType().getDisplayName("en");
        this.acquiredBy = "acq";
    }

    public MBPaymentMethod(final String cardNumber, final String creditCardName) {
        this.method = CC_METHOD;

        // Keeps only the last four characters, so "4111111111111111" gives "1111". cardNumber
        // needs at least four characters, or substring throws.
        int length = cardNumber.length();
        this.creditCardLast4Digits = cardNumber.substring(length - 4, length);
        this.creditCardName = creditCardName;

        this.acquiredBy = "acq";
    }

    public String getAcquiredBy() {

        return acquiredBy;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        // Cards are named by card type, and every other method is named by its email.
        return method.equals(CC_METHOD) ? creditCardName : email;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String buildDescription() {
        String text;

        if (this.method.equals(CC_METHOD)) {
            text = AppConfig.mbText("mbuy_common_ends_with", creditCardName, creditCardLast4Digits);
        } else {
            // it's a paypal email
            text = AppConfig.mbText("mbuy_ordering_paypal", email);
        }

        return text;
    }

    public Map<String, String> getDictionary() {
        Map<String, String> dic = new HashMap<>();

        // An identifier takes precedence over a nonce, so at most one of the two keys is sent. For
        // example, id "abc" with nonce "n1" yields identifier=abc only.
        if (id != null && !id.isEmpty()) {
            dic.put("identifier", id);
        } else if (nonce != null && !nonce.isEmpty()) {
            dic.put("nonce", nonce);
        }

        // The name key is added only when non-empty, so a card with no name yields just
        // type=creditcard plus the reference key.
        if (method.equals(CC_METHOD)) {
            dic.put("type", "creditcard");
            if (creditCardName != null && !creditCardName.isEmpty()) {
                dic.put("name", creditCardName);
            }
        } else {
            dic.put("type", "paypal");
            if (email != null && !email.isEmpty()) {
                dic.put("name", email);
            }
        }

        return dic;
    }

    public boolean isValid() {
        boolean isIdentifierValid = isIdentifierValid();
        boolean isNonceValid = nonce != null && !nonce.isEmpty();
        // Valid when either reference is present, which matches the two keys getDictionary can
        // emit.
        return isNonceValid || isIdentifierValid;
    }

    public boolean isIdentifierValid() {
        return (this.id != null && !this.id.isEmpty());
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public String toString() {
        return "MBPaymentMethod{" +
                "method='" + method + '\'' +
                ", id='" + id + '\'' +
                ", nonce='" + nonce + '\'' +
                ", creditCardLast4Digits='" + creditCardLast4Digits + '\'' +
                ", acquiredBy='" + acquiredBy + '\'' +
                ", creditCardName='" + creditCardName + '\'' +
                ", creditCardLast4Digits='" + creditCardLast4Digits + '\'' +
                ", email='" + email + '\'' +
                '}';
    }
}
