/*
 * Holds one consumer's id, name, email, addresses, payment method and credit. An instance is built
 * through one of the constructors or from server JSON through fromJson. fromJson tidies what Gson
 * produces: it takes the first entry of the server's paymentMethods list when no single payment
 * method came, clears that method's nonce, and falls back to the shipping address name for an
 * empty name.
 */
package com.renravel.sdk.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.renravel.sdk.common.MBPaymentMethod;
import com.renravel.sdk.networking.MbGson;

import java.util.List;

public class ConsumerData
{
        private String id;
        private String name;
        private String email;
        private Address shippingAddress;
        private Address billingAddress;
        /**
         * Gson fills this from the server's "paymentMethods" array; only fromJson reads it, to
         * choose a default paymentMethod.
         */
        @SerializedName("paymentMethods") //comes from server like this
        private List<MBPaymentMethod> gson_paymentMethods;
        private MBPaymentMethod paymentMethod;
        /**
         * Boxed, so it stays null when the JSON has no creditAmount or the object was built by a
         * constructor.
         */
        private Double creditAmount;

        /**
         * Gson uses this no-argument constructor, so fields absent from the JSON keep init's
         * values: empty name and email and a new empty shipping Address.
         */
        public ConsumerData()
            {
                super();
                init();
            }

        /**
         * Copies references only: both objects share the same Address and MBPaymentMethod
         * instances. gson_paymentMethods and creditAmount are not copied and stay null in the
         * copy.
         */
        public ConsumerData(ConsumerData other_consumerData)
            {
                super();
                id = other_consumerData.id;
                name = other_consumerData.getName();
                email = other_consumerData.getEmail();
                shippingAddress = other_consumerData.getShippingAddress();
                billingAddress = other_consumerData.getBillingAddress();
                paymentMethod = other_consumerData.getPaymentMethod();
            }

        /**
         * Leaves id, creditAmount and gson_paymentMethods null.
         */
        public ConsumerData(final String name, final String email,
                            final Address shippingAddress, final Address billingAddress,
                            final MBPaymentMethod paymentMethod)
            {
                super();
                this.name = name;
                this.email = email;
                this.shippingAddress = shippingAddress;
                this.billingAddress = billingAddress;
                this.paymentMethod = paymentMethod;
            }


        private void init()
            {
                id = null;
                name = "";
                email = "";
                shippingAddress = new Address();
                billingAddress = null;
                paymentMethod = null;
            }

        public boolean isEmailValid()
            {
                // Checks only that the email is non-null and non-empty; its format is not checked.
                boolean valid = TextUtils.isEmpty(email) == false;
                return valid;
            }

        public boolean isPaymentMethodValid()
            {
                // Requires a non-null paymentMethod; ConsumerDataMgr.isProcessable checks for null
                // before calling isValid on the payment method.
                boolean result = paymentMethod.isValid();
                return result;
            }


        public String getName()
            {
                return name;
            }

        public void setName(final String name)
            {
                this.name = name;
            }

        public String getEmail()
            {
                return email;
            }

        public void setEmail(final String email)
            {
                this.email = email;
            }

        public Address getBillingAddress()
            {
                return billingAddress;
            }

        public void setBillingAddress(final Address billingAddress)
            {
                this.billingAddress = billingAddress;
            }

        public Address getShippingAddress()
            {
                return shippingAddress;
            }

        public void setShippingAddress(final Address shippingAddress)
            {
                this.shippingAddress = shippingAddress;
            }


        public MBPaymentMethod getPaymentMethod()
            {
                return paymentMethod;
            }

        public void setPaymentMethod(MBPaymentMethod paymentMethod)
            {
                this.paymentMethod = paymentMethod;
            }


        @Override public String toString()
            {
                // creditAmount and gson_paymentMethods are left out of the text.
                String s = "ConsumerData{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", email='" + email + '\'' +
                    ", shippingAddress=" + shippingAddress +
                    ", billingAddress=" + billingAddress +
                    ", paymentMethod=" + paymentMethod +
                    '}';
                return s;
            }

        public static ConsumerData fromJson(final String json)
            {
                ConsumerData result = MbGson.gson.fromJson(json, ConsumerData.class);
                if (result == null)
                    {
                        return null; // e.g. an empty body or "null"
                    }
                List<MBPaymentMethod> paymentMethods = result.gson_paymentMethods;
                MBPaymentMethod paymentMethod = result.getPaymentMethod();
                // Example: a JSON with paymentMethods [A, B] and no paymentMethod gives a result
                // whose paymentMethod is A. A paymentMethod that is already set is kept as it is.
                if (paymentMethods != null && paymentMethods.size() > 0 && paymentMethod == null)
                    {
                        MBPaymentMethod firstPaymentMethod = paymentMethods.get(0);
                        result.setPaymentMethod(firstPaymentMethod);
                    }
                MBPaymentMethod gottenPaymentMethod = result.getPaymentMethod();
                if (gottenPaymentMethod != null)
                    {
                        //in case there is a payment method, the nonce is not kept
                        gottenPaymentMethod.setNonce(null);
                    }

                //fall back to the shipping address name when there is no user name
                Address shippingAddress = result.getShippingAddress();
                String name = result.getName();
                // Example: a null or "" name with a shipping address whose name is "Ann" gives
                // "Ann". A null shipping address leaves the name unchanged.
                if (TextUtils.isEmpty(name) && shippingAddress != null)
                {
                    result.setName(shippingAddress.name);
                }

                return result;
            }

        public Double getCreditAmount() {
            return creditAmount;
        }

        public void setCreditAmount(Double creditAmount) {
            this.creditAmount = creditAmount;
        }


        public String getId() {
                return id;
            }


        public void setId(String id) {
                this.id = id;
            }
}
