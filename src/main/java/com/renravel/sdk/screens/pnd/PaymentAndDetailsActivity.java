/*
 * Runs the checkout form for one order: it collects contact details, a shipping address, an
 * optional separate billing address and a payment method, validates them, and hands the result to
 * the order flow inherited from OrderProcessActivity. setupUI fills the form from
 * ConsumerDataMgr's saved data and from the product's country and state list. Input changes come
 * back through onValidationChanged, the state spinner listeners and the shipping switch, and each
 * of these ends in setSubmitButtonEnabledAccordingToFields. Card data from card.io or the test
 * spinner, and PayPal logins, are turned into Braintree nonces once a Braintree token exists, and
 * the resulting method is kept in customerPaymentMethod. The broadcast receiver is registered in
 * onResume and removed in onPause, and the view fields are cleared in onDestroy.
 */
package com.renravel.sdk.screens.pnd;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.braintreepayments.api.Braintree;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethod;
import com.renravel.sdk.R;
import com.renravel.sdk.common.AppEvents;
import com.renravel.sdk.common.MBPaymentMethod;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.common.OrderProcessActivity;
import com.renravel.sdk.common.tos.Order;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.common.tos.ProductCountry;
import com.renravel.sdk.core.MbAnalytics;
import com.renravel.sdk.core.MbEnvConfig;
import com.renravel.sdk.core.MbEvent;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.model.Address;
import com.renravel.sdk.model.ConsumerData;
import com.renravel.sdk.model.ConsumerDataMgr;
import com.renravel.sdk.screens.postorders.OrderDetailsActivity;
import com.renravel.sdk.thirdparties.AppseeMgr;
import com.renravel.sdk.utils.UiUtils;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as click handler for the payment, buy and mock-data buttons, as listener for the
 * use-shipping switch, and as validation listener for every ValidationEditText wired through
 * initValidationEditText.
 */
public class PaymentAndDetailsActivity extends OrderProcessActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ValidationEditText.IValidationListener
{
    public static final int REQUEST_CODE_PAYMENT = 16823;
    public static final int PAYMENT_RESULT_SUCCESS = -98001;
    public static final int PAYMENT_RESULT_CANCEL = -98002;

    /**
     * Passed to MbLog.e as the source of Braintree setup errors.
     */
    private static final Class<?> clazz = PaymentAndDetailsActivity.class;

    /**
     * Request codes that onActivityResult uses to tell a card.io scan result from a PayPal result.
     */
    private static final int SCAN_CREDIT_CARD_REQUEST_CODE = 15001;
    private static final int PAYPAL_REQUEST_CODE = 15002;

    /**
     * Braintree client held only between a successful setup and the matching payment callback; the
     * PayPal listener, the card nonce listener and a cancelled PayPal result all set it back to
     * null.
     */
    private Braintree braintree;
    private ScrollView scrollView;
    private ValidationEditText nameEt, emailEt, phoneNumberEt, addressEt, cityEt, zipEt;
    private ValidationEditText nameBaEt, phoneNumberBaEt, addressBaEt, cityBaEt, zipBaEt;
    private Spinner stateSp, stateBaSp;
    /**
     * Off until the first submit. While off, displayValidationStatus does nothing, the spinner
     * listeners skip highlighting and setSubmitButtonEnabledAccordingToFields never disables the
     * buy button.
     */
    private boolean enableValidation;
    /**
     * Reset to true at the start of each isValidDetails call and cleared by the first showError,
     * so one validation pass scrolls to at most one error.
     */
    private boolean canShowError;
    private View submitBtn;
    private TextView creditCardBtn, paypalBtn;
    private LinearLayout billingAddrDetailsView;
    private Switch useShippingSwitch;

    /**
     * Payment method the order will use. It is loaded from saved consumer data in setupUI,
     * replaced when a PayPal or card nonce arrives, and checked by isPaymentValid.
     */
    private MBPaymentMethod customerPaymentMethod;

    /**
     * State choices with an empty first entry. Both stay null when the product country does not
     * make the state mandatory, and in that case no state spinner is set up.
     */
    private List<String> allStates;
    private List<String> allBaStates;

    /**
     * Let each state spinner listener ignore the first onItemSelected call it receives.
     */
    private boolean stateSpinner_overrideFirstSelection = false;
    private boolean baStateSpinner_overrideFirstSelection = false;

    /**
     * Receives the PayPal payment method from the Braintree client set up in getPayPal and makes
     * it the customer's payment method.
     */
    private Braintree.PaymentMethodCreatedListener mPaymentMethodCreatedListener = new Braintree.PaymentMethodCreatedListener()
    {
        @Override
        public void onPaymentMethodCreated(PaymentMethod payPalPaymentMethod)
        {
            // The PayPal description is stored as the method's email and shown lowercased after
            // the PayPal label. The card button returns to its plain label, so only the chosen
            // method shows details.
            MBPaymentMethod mbPayPalPaymentMethod = new MBPaymentMethod("paypal_account");
            String paypalAccountName = payPalPaymentMethod.getDescription();

            mbPayPalPaymentMethod.setNonce(payPalPaymentMethod.getNonce());
            mbPayPalPaymentMethod.setEmail(paypalAccountName);
            customerPaymentMethod = mbPayPalPaymentMethod;
            MbAnalytics.log(MbEvent.Type.PaymentMethodSelectStart, true, MbEvent.Key.subType, AppConfig.mbText("mbuy_generic_paypal"));
            paypalBtn.setText(String.format("%s: %s", AppConfig.mbText("mbuy_generic_paypal"), paypalAccountName.toLowerCase()));

            AppConfig.assignMbText(creditCardBtn, "mbuy_generic_credit_card");
            // Highlighting is refreshed only after the first submit has turned validation on.
            if (enableValidation == true)
                isPaymentValid(true);

            // Detaches itself and drops the client, so a later PayPal or card attempt starts from
            // a new Braintree.setup.
            braintree.removeListener(this);
            braintree = null;

            // Hides progress, refreshes prices and recomputes the buy button, as long as the
            // activity is still started.
            stopOrderProcessing();
        }
    };

    /**
     * Listens for local broadcasts whose MSG_TYPE extra announces a Braintree token, then
     * re-checks the token so the payment buttons switch from gray to black.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getStringExtra("MSG_TYPE").equals("GOT_BRAINTREE_TOKEN"))
                checkBrainTreeTokenStatus();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // setContentView has to run before setupTexts and setupUI, because both look up views in
        // this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mbuy_activity_payment_and_details);

        String screenTitle = AppConfig.mbText("mbuy_pnd_screen_title");
        setActionBar(screenTitle, true);

        setupTexts();

        // Set before setupUI so that text filled in from saved data causes no error highlighting
        // or scrolling through displayValidationStatus.
        enableValidation = false;
        setupUI();

        AppseeMgr.startScreen("P&D");
        MbAnalytics.log(MbEvent.Type.ExpPersonalDetails, true);
    }

    private void setupTexts()
    {
        AppConfig.assignMbText(this, R.id.mbuy_generic_address, "mbuy_generic_address");
        AppConfig.assignMbText(this, R.id.mbuy_generic_address_ba, "mbuy_generic_address");
        AppConfig.assignMbText(this, R.id.mbuy_billing_addr_title, "mbuy_generic_billing_address");
        AppConfig.assignMbText(this, R.id.mbuy_generic_city, "mbuy_generic_city");
        AppConfig.assignMbText(this, R.id.mbuy_generic_city_ba, "mbuy_generic_city");
        AppConfig.assignMbText(this, R.id.mbuy_generic_country, "mbuy_generic_country");
        AppConfig.assignMbText(this, R.id.mbuy_generic_credit_card, "mbuy_generic_credit_card");
        AppConfig.assignMbText(this, R.id.mbuy_credit_card_btn, "mbuy_generic_credit_card");
        AppConfig.assignMbText(this, R.id.mbuy_generic_email, "mbuy_generic_email");
        AppConfig.assignMbText(this, R.id.mbuy_generic_full_name, "mbuy_generic_full_name");
        AppConfig.assignMbText(this, R.id.mbuy_generic_full_name_ba, "mbuy_generic_full_name");
        AppConfig.assignMbText(this, R.id.mbuy_payment_method_title, "mbuy_generic_payment");
        AppConfig.assignMbText(this, R.id.mbuy_paypal_btn, "mbuy_generic_paypal");
        AppConfig.assignMbText(this, R.id.mbuy_generic_phone, "mbuy_generic_phone");
        AppConfig.assignMbText(this, R.id.mbuy_generic_phone_ba, "mbuy_generic_phone");
        AppConfig.assignMbText(this, R.id.mbuy_shipping_address_title, "mbuy_generic_shipping_address");
        AppConfig.assignMbText(this, R.id.mbuy_state_title, "mbuy_generic_state");
        AppConfig.assignMbText(this, R.id.mbuy_state_ba_title, "mbuy_generic_state");
        AppConfig.assignMbText(this, R.id.mbuy_generic_zip, "mbuy_generic_zip");
        AppConfig.assignMbText(this, R.id.mbuy_generic_zip_ba, "mbuy_generic_zip");
        AppConfig.assignMbText(this, R.id.mbuy_pnd_total_price, "mbuy_pnd_all_total");
        AppConfig.assignMbText(this, R.id.mbuy_pnd_contact_info, "mbuy_pnd_contact_info");
        AppConfig.assignMbText(this, R.id.mbuy_mock_data_btn, "mbuy_pnd_mock_data");
        AppConfig.assignMbText(this, R.id.mbuy_pnd_order_summary, "mbuy_pnd_order_summary");
        AppConfig.assignMbText(this, R.id.mbuy_shipping_price_title, "mbuy_pnd_shipping");
        AppConfig.assignMbText(this, R.id.mbuy_pnd_test_section, "mbuy_pnd_test_section");
        AppConfig.assignMbText(this, R.id.mbuy_pnd_product_price, "mbuy_pnd_product_price");
        AppConfig.assignMbText(this, R.id.mbuy_pnd_total_price, "mbuy_pnd_total_price");
        AppConfig.assignMbText(this, R.id.mbuy_use_shipping_swch, "mbuy_pnd_use_shipping");
        AppConfig.assignMbText(this, R.id.mbuy_buy_button, "mbuy_pnd_place_order");
    }

    @Override
    public void onBackPressed()
    {
        // Going back keeps what the user typed: the current form, including the chosen payment
        // method, is handed to ConsumerDataMgr before the screen closes.
        MbAnalytics.log(MbEvent.Type.EditPersonalDetailsCancel, true);
        ConsumerData consumerData = buildConsumerData();
        ConsumerDataMgr.onUserWentBackFromDetails(consumerData);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        // The action bar's up arrow behaves like the back key, so the form is saved the same way.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            result = true;
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void setupUI()
    {
        super.setupUI();

        Order order = getRenravel().getOrder();

        // The soft input mode is changed only when this is not the order's first purchase.
        if (order.isFirstPurchase() == false)
        {
            getWindow().setSoftInputMode(6);
        }

        // The test section is shown, and its listeners are attached, only outside production.
        initTestSection();

        scrollView = getViewById(R.id.mbuy_scroll_view);

        creditCardBtn = getViewById(R.id.mbuy_credit_card_btn);
        creditCardBtn.setOnClickListener(this);
        paypalBtn = getViewById(R.id.mbuy_paypal_btn);
        paypalBtn.setOnClickListener(this);

        // Saved consumer data pre-fills the form; a null address leaves its inputs empty.
        ConsumerData consumerData = ConsumerDataMgr.getConsumerData();

        String name = consumerData.getName();
        String email = consumerData.getEmail();
        Address shippingAddress = consumerData.getShippingAddress();
        Address billingAddress = consumerData.getBillingAddress();
        customerPaymentMethod = consumerData.getPaymentMethod();
        // A saved card shows its description and resets the PayPal label. A saved PayPal account
        // shows the lowercased account name after the PayPal label.
        if (customerPaymentMethod != null)
        {
            if (customerPaymentMethod.getMethod().equals("credit_card"))
            {
                creditCardBtn.setText(customerPaymentMethod.buildDescription());
                paypalBtn.setText(AppConfig.mbText("mbuy_generic_paypal"));
            }
            else if (customerPaymentMethod.getMethod().equals("paypal_account"))
            {
                paypalBtn.setText(String.format("%s: %s", AppConfig.mbText("mbuy_generic_paypal"), customerPaymentMethod.getName().toLowerCase()));
            }
        }

        submitBtn = findViewById(R.id.mbuy_buy_button);
        submitBtn.setOnClickListener(this);

        setupPrices();

        billingAddrDetailsView = getViewById(R.id.mbuy_billing_address_details_ll);

        // Has to run before the address setup below, which builds the state spinners from
        // allStates and allBaStates.
        initCountryAndStates();

        // The name must be two letter-only words separated by a space, followed by at least one
        // more character. "Ab Cd" passes as "Ab", "C" and "d", while "Ab C" fails.
        nameEt = initValidationEditText(R.id.mbuy_name_et, "^[a-zA-Z]+ [a-zA-Z]+.+$", R.id.mbuy_name_cell, name);
        // The email pattern needs a local part, an @, a domain, and a final dot followed by two to
        // four letters.
        emailEt = initValidationEditText(R.id.mbuy_email_et, "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$", R.id.mbuy_email_cell, email);

        setupShippingAddressTitle();
        setupShippingAddressUi(shippingAddress);
        setupBillingAddressUi(billingAddress);

        useShippingSwitch = getViewById(R.id.mbuy_use_shipping_swch);
        useShippingSwitch.setOnCheckedChangeListener(this);
        // Flips the switch when a separate billing address was saved. The listener is already
        // attached, so onCheckedChanged runs and updates the order flag and the billing block.
        if (billingAddress != null) useShippingSwitch.toggle();

        // The buy button starts enabled. It is disabled only after submit has turned validation
        // on, or while an order or a tokenization is processing.
        submitBtn.setEnabled(true);

        progressBar = getViewById(R.id.mbuy_progress_bar);

        // Free orders hide the payment and billing inputs, and isValidDetails then skips the
        // payment and billing checks as well.
        if (order.isFreeOrder())
            setupFreeProduct();

        setupShippingPriceBlock();
    }

    /**
     * Replaces the shipping title with a tax-and-shipping message and hides the price value next
     * to it.
     */
    private void setupShippingPriceBlock()
    {
        TextView shippingPriceTitle = getViewById(R.id.mbuy_shipping_price_title);
        shippingPriceTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        String freeTaxAndShippingText = AppConfig.mbText("mbuy_ordering_tax_and_shipping");
        shippingPriceTitle.setText(freeTaxAndShippingText);

        getViewById(R.id.mbuy_shipping_price).setVisibility(View.GONE);
    }

    private void setupFreeProduct()
    {
        // Hides every payment and billing control, so the user fills in only contact and shipping
        // data.
        getViewById(R.id.mbuy_payment_method_title).setVisibility(View.GONE);
        getViewById(R.id.mbuy_credit_card_btn).setVisibility(View.GONE);
        getViewById(R.id.mbuy_paypal_btn).setVisibility(View.GONE);
        getViewById(R.id.mbuy_billing_addr_title).setVisibility(View.GONE);
        getViewById(R.id.mbuy_use_shipping_swch).setVisibility(View.GONE);
        getViewById(R.id.mbuy_billing_address_details_ll).setVisibility(View.GONE);

        if ("full".equals("Northwind"))
            getViewById(R.id.mbuy_shipping_price_block).setVisibility(View.GONE);
    }

    private void setupShippingAddressTitle()
    {
        // For self-pickup orders the shipping block gets a pickup title; otherwise the title set
        // in setupTexts stays.
        Renravel mb = Renravel.getInstance();
        Order order = mb.getOrder();
        boolean selfPickupEnabled = order.isSelfPickup();

        if (selfPickupEnabled == true)
        {
            TextView shippingAddressTitleTv = getViewById(R.id.mbuy_shipping_address_title);
            String shippingAddressTitle = AppConfig.mbText("mbuy_pnd_shipping_address_for_pickup");
            shippingAddressTitleTv.setText(shippingAddressTitle);
        }
    }

    private void setupShippingAddressUi(Address shippingAddress)
    {
        // The phone must be 10 to 15 characters from the listed digit and symbol class. Address,
        // city and zip only need one non-whitespace character: the lookahead rejects "" and "   "
        // but accepts " a".
        phoneNumberEt = initValidationEditText(R.id.mbuy_phone_et, "^[0-9-1+]{10,15}$", R.id.mbuy_phone_cell);
        addressEt = initValidationEditText(R.id.mbuy_address_et, "^(?=\\s*\\S).*$", R.id.mbuy_address_cell);
        cityEt = initValidationEditText(R.id.mbuy_city_et, "^(?=\\s*\\S).*$", R.id.mbuy_city_cell);
        zipEt = initValidationEditText(R.id.mbuy_zip_et, "^(?=\\s*\\S).*$", R.id.mbuy_zip_cell);
        // The state label comes from the product country, so its wording follows that country.
        setupStateTitle(R.id.mbuy_state_title);
        // The spinner exists only when allStates was built, which happens only when the country
        // makes the state mandatory.
        if (allStates != null && allStates.size() > 0)
        {
            ArrayAdapter<String> allStatesAdapter = new ArrayAdapter<>(this, R.layout.mbuy_spinner_state_item, allStates);
            stateSp = initStateSpinner(R.id.mbuy_state_sp, null, allStates, allStatesAdapter);
            stateSp.setVisibility(View.VISIBLE);
            stateSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
                {
                    if (stateSpinner_overrideFirstSelection)
                    {
                        // Each user change recomputes the buy button state; the state cell
                        // highlight is updated only once validation is on.
                        setSubmitButtonEnabledAccordingToFields();
                        if (enableValidation == true)
                        {
                            boolean isStateValid = isStateValid(R.id.mbuy_state_sp);
                            View stateContainer = getViewById(R.id.mbuy_state_cell);
                            stateContainer.setSelected(isStateValid ? false : true);
                        }
                    }
                    else
                    {
                        // the first selection is made while the spinner is set up, not by the user
                        stateSpinner_overrideFirstSelection = true;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {}
            });
        }

        // Saved values are set after the field listeners are attached; validation is still off, so
        // this causes no highlighting.
        if (shippingAddress != null)
        {
            phoneNumberEt.setText(shippingAddress.phoneNumber);
            addressEt.setText(shippingAddress.address);
            cityEt.setText(shippingAddress.city);
            zipEt.setText(shippingAddress.zipCode);

            // A saved state is selected only when it is non-empty, and setSelection also ignores
            // names that are not in the list.
            if (allStates != null && allStates.size() > 0 && TextUtils.isEmpty(shippingAddress.state) == false)
                setSelection(stateSp, shippingAddress.state, allStates);
        }
    }

    private void setupStateTitle(int stateTitleId)
    {
        // Both the shipping and the billing state titles use the same label from the product
        // country.
        ProductCountry productCountry = extractProductCountry();
        String stateFieldLabel = productCountry.getStateFieldLabel();

        TextView stateTitle = getViewById(stateTitleId);
        stateTitle.setText(stateFieldLabel);
    }

    private void setupBillingAddressUi(Address billingAddress)
    {
        // Billing fields use the same patterns as the contact name and the shipping fields.
        nameBaEt = initValidationEditText(R.id.mbuy_name_ba_et, "^[a-zA-Z]+ [a-zA-Z]+.+$", R.id.mbuy_name_ba_cell);
        phoneNumberBaEt = initValidationEditText(R.id.mbuy_phone_ba_et, "^[0-9-1+]{10,15}$", R.id.mbuy_phone_ba_cell);
        addressBaEt = initValidationEditText(R.id.mbuy_address_ba_et, "^(?=\\s*\\S).*$", R.id.mbuy_address_ba_cell);
        cityBaEt = initValidationEditText(R.id.mbuy_city_ba_et, "^(?=\\s*\\S).*$", R.id.mbuy_city_ba_cell);
        zipBaEt = initValidationEditText(R.id.mbuy_zip_ba_et, "^(?=\\s*\\S).*$", R.id.mbuy_zip_ba_cell);
        setupStateTitle(R.id.mbuy_state_ba_title);
        if (allBaStates != null && allBaStates.size() > 0)
        {
            ArrayAdapter<String> allBaStatesAdapter = new ArrayAdapter<>(this, R.layout.mbuy_spinner_state_item, allBaStates);
            // The billing spinner has its own copy of the state list and its own adapter.
            stateBaSp = initStateSpinner(R.id.mbuy_state_ba_sp, null, allBaStates, allBaStatesAdapter);
            stateBaSp.setVisibility(View.VISIBLE);
            stateBaSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
                {
                    if (baStateSpinner_overrideFirstSelection)
                    {
                        setSubmitButtonEnabledAccordingToFields();
                        if (enableValidation == true)
                        {
                            boolean isBaStateValid = isStateValid(R.id.mbuy_state_ba_sp);
                            View stateBaContainer = getViewById(R.id.mbuy_state_ba_cell);
                            stateBaContainer.setSelected(isBaStateValid ? false : true);
                        }
                    }
                    else
                    {
                        // The first callback, fired while the billing spinner is set up, only sets
                        // the flag.
                        baStateSpinner_overrideFirstSelection = true;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {}
            });
        }

        // Billing inputs are filled only when a separate billing address was saved.
        if (billingAddress != null)
        {
            nameBaEt.setText(billingAddress.name);
            phoneNumberBaEt.setText(billingAddress.phoneNumber);
            addressBaEt.setText(billingAddress.address);
            cityBaEt.setText(billingAddress.city);
            zipBaEt.setText(billingAddress.zipCode);

            if (allBaStates != null && allBaStates.size() > 0 && TextUtils.isEmpty(billingAddress.state) == false)
                setSelection(stateBaSp, billingAddress.state, allBaStates);
        }
    }

    private void initCountryAndStates()
    {
        initCountry();
        initStates();
    }

    private void initCountry()
    {
        // The country is fixed by the product and shown as plain text;
        // buildShippingAddressFromForm reads it back from this TextView.
        String countryName = extractProductCountryName();

        TextView countryTv = (TextView) findViewById(R.id.mbuy_country_tv);
        countryTv.setText(countryName);
    }

    private void initStates()
    {
        ProductCountry productCountry = extractProductCountry();
        boolean stateFieldMandatory = productCountry.isStateFieldMandatory();

        // State lists exist only for countries where the state is mandatory; elsewhere they stay
        // null and handleHebrewVersion hides the state cells.
        if (stateFieldMandatory)
        {
            List<String> states = extractProductStates();
            List<String> statesWithFirstEmpty = new ArrayList<>();
            // The empty first entry is the unselected placeholder: isSpinnerStateValid rejects it
            // and setSelection with a null value picks it. For states [A, B] the lists become ["",
            // A, B].
            statesWithFirstEmpty.add("");
            statesWithFirstEmpty.addAll(states);

            // Two separate lists, so the shipping and billing spinners never share one backing
            // list.
            allStates = new ArrayList<>(statesWithFirstEmpty);
            allBaStates = new ArrayList<>(statesWithFirstEmpty);
        }
    }

    private List<String> extractProductStates()
    {
        Product product = Renravel.getProduct();
        List<String> result = product.getProductCountryStates();
        return result;
    }

    /**
     * Each call reads the country through the static product, so labels, the mandatory flag and
     * validation all follow the current product.
     */
    private ProductCountry extractProductCountry()
    {
        Product product = Renravel.getProduct();
        ProductCountry result = product.getProductCountry();
        return result;
    }

    private String extractProductCountryName()
    {
        Product product = Renravel.getProduct();
        String result = product.getProductCountryName();
        return result;
    }

    private void initTestSection()
    {
        LinearLayout layout = getViewById(R.id.mbuy_mock_data_container);
        // In production the whole test container is hidden and none of its listeners are attached.
        if (MbEnvConfig.isProduction() == true)
        {
            layout.setVisibility(View.GONE);
        }
        else
        {
            layout.setVisibility(View.VISIBLE);

            final TextView fillDataBtn = getViewById(R.id.mbuy_mock_data_btn);
            fillDataBtn.setOnClickListener(this);

            final Spinner mockCardsSp = getViewById(R.id.mbuy_mock_cards_sp);

            // The empty entry at index 0 is skipped by the listener, so the selection made when
            // the adapter is set starts no tokenization.
            String[] cards = new String[] {"",
                                            "Valid: Amex: 378282246310005",
                                            "Valid: Amex: 371449635398431",
                                            "Valid: Discover: 6011111111111117",
                                            "Valid: MasterCard: 5555555555554444",
                                            "Valid: Visa: 4111111111111111",
                                            "Valid: Visa: 4005519200000004",
                                            "Bad: Visa: 4000111111111115",
                                            "Bad: MasterCard: 5105105105105100",
                                            "Bad: American Express: 378734493671000",
                                            "Bad: Discover: 6011000990139424",
                                            "Bad: JCB: 3566002020360505"};
            final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.mbuy_spinner_state_item, cards);
            dataAdapter.setDropDownViewResource(R.layout.mbuy_spinner_state_drop_item);
            mockCardsSp.setAdapter(dataAdapter);
            mockCardsSp.setVisibility(View.VISIBLE);
            mockCardsSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    String cardData = dataAdapter.getItem(position);
                    if (TextUtils.isEmpty(cardData) == false)
                    {
                        // entries have the form "<status>: <brand>: <number>"
                        String[] cardParts = cardData.replace(" ", "").split(":");
                        // Spaces are removed before splitting, so "Bad: American Express: <n>"
                        // gives ["Bad", "AmericanExpress", <n>]; part 2 is the number and part 1
                        // the brand.
                        MBPaymentMethod creditCard = new MBPaymentMethod(cardParts[2], cardParts[1]);
                        // Every test card uses the same fixed expiry and CVV, passes no
                        // PaymentReadyListener, and goes through the same Braintree tokenization
                        // as a scanned card.
                        initCreditCardPaymentMethod(creditCard, cardParts[2], "09", "18", "328", null);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });
        }
    }

    /**
     * Attaches the drop-down layout and the adapter, then applies the initial value; setupUI
     * passes null, which selects the empty placeholder.
     */
    private Spinner initStateSpinner(int id, String value, List<String> allStates, ArrayAdapter adapter)
    {
        Spinner spinner = getViewById(id);
        adapter.setDropDownViewResource(R.layout.mbuy_spinner_state_drop_item);
        spinner.setAdapter(adapter);
        setSelection(spinner, value, allStates);
        return spinner;
    }

    /**
     * A null value picks index 0. Any other value is looked up in the list, and only an index
     * above 0 is applied, so an unknown name or the empty placeholder leaves the selection as it
     * is. For ["", A, B], value B selects 2 and value C changes nothing.
     */
    private void setSelection(Spinner spinner, String value, List<String> allStates)
    {
        if (value == null)
            spinner.setSelection(0);
        else
        {
            int stateIndex = allStates.indexOf(value);
            if (stateIndex > 0)
                spinner.setSelection(stateIndex);
        }
    }

    private ValidationEditText initValidationEditText(int id, String regEx, int cellId)
    {
        ValidationEditText result = initValidationEditText(id, regEx, cellId, null);
        return result;
    }

    /**
     * Wires a field to its pattern and to this activity as validation listener, and stores the id
     * of the surrounding cell as its tag; displayValidationStatus reads that tag to highlight the
     * cell.
     */
    private ValidationEditText initValidationEditText(int id, String regEx, int cellId, String value)
    {
        ValidationEditText view = getViewById(id);
        view.setRegEx(regEx);
        view.setValidationListener(this);
        view.setTag(cellId);

        // Text already in the field is kept. Only an empty or blank field receives the given
        // value, and a null value becomes an empty string.
        if (view.getText().toString().trim().length() == 0)
            view.setText((value == null) ? "" : value);

        return view;
    }

    /**
     * A method is valid when one is set and it reports itself valid. With UI feedback, both
     * payment buttons are set to selected, which is the error look, while no valid method exists,
     * and cleared otherwise.
     */
    private boolean isPaymentValid(boolean withUiFeedback)
    {
        boolean isValid = (customerPaymentMethod != null && customerPaymentMethod.isValid()) ? true : false;
        if (withUiFeedback)
        {
            creditCardBtn.setSelected(!isValid);
            paypalBtn.setSelected(isValid ? false : true);
        }
        return isValid;
    }

    /**
     * Scrolls to the given y only for the first error of a validation pass; later errors in the
     * same pass are ignored.
     */
    private void showError(int errorPosition)
    {
        if (canShowError == true)
        {
            canShowError = false;
            scrollView.scrollTo(0, errorPosition);
        }
    }

    /**
     * Validation with UI feedback, used by submit.
     */
    private boolean isValidDetails()
    {
        return isValidDetails(true);
    }

    /**
     * Checks contact, shipping, state and payment, plus billing when the billing block is in use.
     * Field cells are highlighted through displayValidationStatus, which acts only once validation
     * is on; state and payment highlights are set directly. Without feedback only the boolean is
     * computed.
     */
    private boolean isValidDetails(boolean withUiFeedback)
    {
        Order order = getRenravel().getOrder();
        boolean freeOrder = order.isFreeOrder();
        // Reset on every call, including silent calls, so the next pass with feedback can scroll
        // again.
        canShowError = true;

        if (withUiFeedback == true)
        {
            showFeedbackIfFieldInvalid(nameEt);
            showFeedbackIfFieldInvalid(emailEt);
            showFeedbackIfFieldInvalid(phoneNumberEt);
            showFeedbackIfFieldInvalid(addressEt);
            showFeedbackIfFieldInvalid(cityEt);
            showFeedbackIfFieldInvalid(zipEt);
            // Billing fields get feedback only when the switch is off and the order is not free.
            if (useShippingSwitch.isChecked() == false && freeOrder == false)
            {
                showFeedbackIfFieldInvalid(nameBaEt);
                showFeedbackIfFieldInvalid(phoneNumberBaEt);
                showFeedbackIfFieldInvalid(addressBaEt);
                showFeedbackIfFieldInvalid(cityBaEt);
                showFeedbackIfFieldInvalid(zipBaEt);
            }
        }

        // The shipping state is checked for free orders too.
        boolean isStateValid = isStateValid(R.id.mbuy_state_sp);
        View stateField = getViewById(R.id.mbuy_state_cell);
        if (withUiFeedback)
            stateField.setSelected(!isStateValid);

        // Field feedback above may already have scrolled, so this scroll happens only when no
        // field error came first.
        if (isStateValid == false && withUiFeedback)
            showError((int)stateField.getY());

        boolean isCreditCardValid = true;
        boolean isBaValid = true;
        // Free orders skip the payment and billing checks, and both flags stay true.
        if (freeOrder == false)
        {
            isCreditCardValid = isPaymentValid(withUiFeedback);
            if (isCreditCardValid == false && withUiFeedback)
                showError((int)creditCardBtn.getY());

            if (useShippingSwitch.isChecked() == false)
            {
                boolean isBaStateValid = isStateValid(R.id.mbuy_state_ba_sp);
                View stateBaContainer = getViewById(R.id.mbuy_state_ba_cell);
                if (withUiFeedback)
                    stateBaContainer.setSelected(!isBaStateValid);

                if (isBaStateValid == false && withUiFeedback)
                    showError((int) (stateBaContainer.getY() + billingAddrDetailsView.getY()));
                // Billing is valid only when every billing field exists and matches its pattern
                // and the billing state passes.
                isBaValid = zipBaEt != null && nameBaEt != null && phoneNumberBaEt != null &&
                        addressBaEt != null && cityBaEt != null &&
                        zipBaEt.isValid() && nameBaEt.isValid() && phoneNumberBaEt.isValid() &&
                        addressBaEt.isValid() && cityBaEt.isValid() &&
                        isBaStateValid;
            }
        }

        // Combines everything. For example, a form with the switch off and an empty billing zip
        // fails through isBaValid, even when every shipping field is valid.
        boolean result = nameEt.isValid() && phoneNumberEt.isValid() && emailEt.isValid() && addressEt.isValid() &&
                cityEt.isValid() && zipEt.isValid() && isStateValid &&
                isBaValid &&
                isCreditCardValid;

        return result;
    }

    /**
     * Forces the error look on an invalid field; valid fields are left as they are here.
     */
    private void showFeedbackIfFieldInvalid(ValidationEditText field)
    {
        boolean invalid = (field == null || field.isValid() == false);
        if (invalid)
        {
            boolean isValid = false;
            boolean draw = true;
            displayValidationStatus(field, isValid, draw);
        }
    }

    /**
     * When the country does not require a state, any selection counts as valid, including none.
     */
    private boolean isStateValid(int spinnerId)
    {
        ProductCountry productCountry = extractProductCountry();
        boolean stateFieldMandatory = productCountry.isStateFieldMandatory();
        boolean result;
        if (stateFieldMandatory == false)
        {
            result = true;
        }
        else
        {
            Spinner spinner = getViewById(spinnerId);
            result = isSpinnerStateValid(spinner);
        }
        return result;
    }

    /**
     * With no state list no spinner is set up, so the check passes. Otherwise the selected item
     * must be a non-empty name, and a null selection fails. Both lists hold the same states, so
     * allStates also decides the billing spinner's case.
     */
    private boolean isSpinnerStateValid(Spinner spinner)
    {
        boolean result = false;
        if (allStates == null || allStates.size() == 0)
            result = true;
        else
        {
            String item = (String)spinner.getSelectedItem();
            if (item != null)
            {
                if (item.isEmpty() == false)
                    result = true;
                else
                    result = false;
            }
        }
        return result;
    }

    private void submit()
    {
        // From the first tap on, field changes highlight errors and can disable the buy button.
        enableValidation = true;

        // A different analytics event is logged while the first purchase is not yet confirmed.
        boolean firstPurchaseConfirmed = ConsumerDataMgr.isFirstPurchaseConfirmed();
        if (firstPurchaseConfirmed)
            MbAnalytics.log(MbEvent.Type.UserClickBuyOnPnDScreen, true);
        else
            MbAnalytics.log(MbEvent.Type.UserClickBuyOnPnDScreen1stTime, true);

        boolean validDetails = isValidDetails();
        // Invalid input saves nothing; only a fully valid form reaches ConsumerDataMgr and
        // processOrder.
        if (validDetails)
        {
            updatePaymentDetails();
            processOrder();
        }
        else
        {
            MbAnalytics.log(MbEvent.Type.ExpPnDValidationFailed, true);
            vibrate();
        }
    }

    private void updatePaymentDetails()
    {
        ConsumerData consumerData = buildConsumerData();
        ConsumerDataMgr.onConsumerSubmittedDetails(consumerData);

        // The logged description is the saved shipping address as text, read back from
        // ConsumerDataMgr after the update.
        MbAnalytics.log(MbEvent.Type.PersonalDetailsComplete, true, MbEvent.Key.eventDescription, ConsumerDataMgr.getConsumerData().getShippingAddress().toString());
    }

    /**
     * Snapshot of the form, used both by submit and by going back. The billing address is null
     * when the shipping address also serves as billing.
     */
    private ConsumerData buildConsumerData()
    {
        String name = nameEt.getText().toString().trim();

        String email = emailEt.getText().toString().trim();

        Address shippingAddress = buildShippingAddressFromForm();

        Address billingAddress = null;
        if (useShippingSwitch.isChecked() == false)
            billingAddress = buildBillingAddressFromForm();

        ConsumerData result = new ConsumerData(name, email, shippingAddress, billingAddress, customerPaymentMethod);
        return result;
    }

    private Address buildShippingAddressFromForm()
    {
        Address address = new Address();

        Editable nameEtText = nameEt.getText();
        Editable addressEtText = addressEt.getText();
        Editable cityEtText = cityEt.getText();
        Editable zipEtText = zipEt.getText();
        Editable phoneNumberEtText = phoneNumberEt.getText();

        // The country comes from the read-only country text set in initCountry.
        TextView countryTv = (TextView) findViewById(R.id.mbuy_country_tv);
        address.country = countryTv.getText().toString();
        address.name = nameEtText.toString().trim();
        address.address = addressEtText.toString().trim();
        address.city = cityEtText.toString().trim();
        address.zipCode = zipEtText.toString().trim();
        address.phoneNumber = phoneNumberEtText.toString().trim();
        // The state is set only when a state list exists; otherwise the Address keeps its default.
        if (allStates != null && allStates.size() > 0)
            address.state = ((String) stateSp.getSelectedItem()).trim();

        return address;
    }

    /**
     * Billing has no country of its own: only name, phone, street, city, zip and, when a state
     * list exists, the state are copied.
     */
    private Address buildBillingAddressFromForm()
    {
        Address address = new Address();

        address.name = nameBaEt.getText().toString().trim();
        address.phoneNumber = phoneNumberBaEt.getText().toString().trim();
        address.address = addressBaEt.getText().toString().trim();
        address.city = cityBaEt.getText().toString().trim();
        address.zipCode = zipBaEt.getText().toString().trim();

        if (allBaStates != null && allBaStates.size() > 0)
            address.state = ((String) stateBaSp.getSelectedItem()).trim();

        return address;
    }

    @Override
    public void onClick(View v)
    {
        // The mock-data button gets clicks only outside production, because only initTestSection
        // attaches this listener to it.
        int viewId = v.getId();
        if (viewId == R.id.mbuy_credit_card_btn)
        {
            getCreditCardData();
        }
        else if (viewId == R.id.mbuy_paypal_btn)
        {
            getPayPal();
        }
        else if (viewId == R.id.mbuy_buy_button)
        {
            submit();
        }
        else if (viewId == R.id.mbuy_mock_data_btn)
        {
            fillMockData();
        }
    }

    /**
     * Fills every shipping field with fixed test values and picks the first real state after the
     * placeholder.
     */
    @SuppressLint("SetTextI18n")
    private void fillMockData()
    {
        nameEt.setText("John Doe");
        emailEt.setText("JohnDoe@liamg.com");
        phoneNumberEt.setText("+380000000000");
        addressEt.setText("Glory Street 13");
        cityEt.setText("Beijing");
        zipEt.setText("61500");
        if (allStates != null && allStates.size() > 0)
            stateSp.setSelection(1);

        Order order = getRenravel().getOrder();

        // Billing test values are filled only when the order is not using the shipping address for
        // billing.
        if (order.isUseShippingForBilling() == false)
        {
            nameBaEt.setText("John Doe");
            phoneNumberBaEt.setText("+380123456789");
            addressBaEt.setText("Glory Street 13");
            cityBaEt.setText("Beijing");
            zipBaEt.setText("61500");
            if (allBaStates != null && allBaStates.size() > 0)
                stateBaSp.setSelection(1);
        }

        setSubmitButtonEnabledAccordingToFields();
    }

    private void getPayPal()
    {
        // Without a token the buttons are grayed out and a waiting message is shown; the receiver
        // checks again when a token broadcast arrives.
        if (getRenravel().hasValidBraintreeToken())
        {
            onBrainTreeTokenValid();
            startProcessing();
            // Setup is asynchronous. The progress shown here is stopped in the callback whatever
            // the outcome.
            Braintree.setup(this, getRenravel().getBraintreeToken(), new Braintree.BraintreeSetupFinishedListener()
            {
                @Override
                public void onBraintreeSetupFinished(boolean setupSuccessful, final Braintree braintree, String errorMessage, Exception exception)
                {
                    stopProcessing();

                    // The result is ignored when the activity is no longer started, so no PayPal
                    // screen is launched for a stopped activity.
                    if (isStarted())
                    {
                        if (braintree != null)
                        {
                            PaymentAndDetailsActivity.this.braintree = braintree;
                            braintree.addListener(mPaymentMethodCreatedListener);
                            // The PayPal screen reports back to onActivityResult under
                            // PAYPAL_REQUEST_CODE, and mPaymentMethodCreatedListener receives the
                            // created method.
                            braintree.startPayWithPayPal(PaymentAndDetailsActivity.this, PAYPAL_REQUEST_CODE);
                        }
                        else
                            MbLog.e(clazz, ".getPayPal", "Error occurred while initializeing Braintree. error msg: " + errorMessage, exception);
                    }
                }
            });
        }
        else
            onNoBrainTreeToken();
    }

    private void getCreditCardData()
    {
        if (getRenravel().hasValidBraintreeToken())
        {
            onBrainTreeTokenValid();

            // card.io must return expiry and CVV, because initCreditCardPaymentMethod passes both
            // to the card builder.
            MbAnalytics.log(MbEvent.Type.PaymentMethodSelectStart, true, MbEvent.Key.subType, AppConfig.mbText("mbuy_generic_credit_card"));
            Intent scanCreditCardIntent = new Intent(this, CardIOActivity.class);
            scanCreditCardIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
            scanCreditCardIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
            startActivityForResult(scanCreditCardIntent, SCAN_CREDIT_CARD_REQUEST_CODE);
        }
        else
            onNoBrainTreeToken();
    }

    /**
     * Shared by onResume and the token broadcast, so the button colors follow the token state.
     */
    private void checkBrainTreeTokenStatus()
    {
        if (getRenravel().hasValidBraintreeToken())
            onBrainTreeTokenValid();
        else
            onNoBrainTreeToken();
    }

    private void onNoBrainTreeToken()
    {
        int color = getResources().getColor(R.color.mbuy_gray);
        creditCardBtn.setTextColor(color);
        paypalBtn.setTextColor(color);
        tsMessageView.showClosable(AppConfig.mbText("mbuy_generic_initializing"), AppConfig.mbText("mbuy_pnd_contacting_payment_system"), 4000);
    }

    private void onBrainTreeTokenValid()
    {
        int color = getResources().getColor(R.color.mbuy_black);
        creditCardBtn.setTextColor(color);
        paypalBtn.setTextColor(color);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The buy button is enabled whenever the screen resumes, whatever the validation state.
        submitBtn.setEnabled(true);

        // Registration here is paired with unregistering in onPause, so token broadcasts are
        // handled only between resume and pause.
        initBrainTreeTokenHandling();

        handleHebrewVersion();
    }

    private void handleHebrewVersion()
    {
        ProductCountry productCountry = extractProductCountry();
        boolean stateFieldMandatory = productCountry.isStateFieldMandatory();
        // Countries without a mandatory state hide both state cells, even though setupStateTitle
        // has already labelled them.
        if (stateFieldMandatory == false)
        {
            getViewById(R.id.mbuy_state_cell).setVisibility(View.GONE);
            getViewById(R.id.mbuy_state_ba_cell).setVisibility(View.GONE);
        }
    }

    private void initBrainTreeTokenHandling()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("GOT_BRAINTREE_TOKEN");
        // The receiver also accepts the action named by AppEvents.class.toString(); it still acts
        // only when the MSG_TYPE extra matches.
        intentFilter.addAction(AppEvents.class.toString());
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, intentFilter);

        checkBrainTreeTokenStatus();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Drops the view references once the activity is destroyed.
        nameEt = null;
        emailEt = null;
        phoneNumberEt = null;
        addressEt = null;
        cityEt = null;
        zipEt = null;
        stateSp = null;
        nameBaEt = null;
        phoneNumberBaEt = null;
        addressBaEt = null;
        cityBaEt = null;
        zipBaEt = null;
        stateBaSp = null;
        submitBtn = null;
        creditCardBtn = null;
        paypalBtn = null;
        billingAddrDetailsView = null;
        scrollView = null;
        useShippingSwitch = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // card.io Scan
        if (requestCode == SCAN_CREDIT_CARD_REQUEST_CODE)
        {
            // A result without scan data leaves the payment method unchanged.
            if ((data != null) && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT))
            {
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                MBPaymentMethod creditCard = new MBPaymentMethod(scanResult);
                // Expiry numbers become strings by concatenation, so month 7 is passed as "7".
                initCreditCardPaymentMethod(creditCard, scanResult.cardNumber, "" + scanResult.expiryMonth, "" + scanResult.expiryYear, scanResult.cvv, null);
            }
        }
        else if (requestCode == PAYPAL_REQUEST_CODE)
        {
            // On success the result is handed to the Braintree client from getPayPal, and the buy
            // button state is recomputed.
            if (resultCode == RESULT_OK)
            {
                if (braintree != null)
                    braintree.finishPayWithPayPal(this, resultCode, data);
                setSubmitButtonEnabledAccordingToFields();
            }
            else
            {
                // Any other result code counts as cancel: the listener is detached, the client
                // dropped and processing stopped.
                if (braintree != null)
                {
                    braintree.removeListener(mPaymentMethodCreatedListener);
                    braintree = null;
                }

                stopOrderProcessing();
            }
        }
    }

    /**
     * Turns raw card data into a Braintree nonce and, on success, makes it the customer's payment
     * method. The nonce callback updates the buttons only while the activity is started, always
     * drops the client, and calls the optional listener at the end. With no token, or when setup
     * fails, the listener is never called.
     */
    public void initCreditCardPaymentMethod(final MBPaymentMethod creditCard, String number, String month, String year, String cvv, final PaymentReadyListener listener)
    {
        Renravel renravel = Renravel.getInstance();
        final String token = renravel.getBraintreeToken();
        if (token != null)
        {
            // Progress runs during setup. Once setup succeeds, startOrderProcessing shows it again
            // and disables the buy button until the nonce arrives.
            startProcessing();
            final CardBuilder cardBuilder = new CardBuilder();
            cardBuilder.cardNumber(number);
            cardBuilder.expirationMonth(month);
            cardBuilder.expirationYear(year);
            cardBuilder.cvv(cvv);

            Braintree.setup(this, getRenravel().getBraintreeToken(), new Braintree.BraintreeSetupFinishedListener()
            {
                @Override
                public void onBraintreeSetupFinished(boolean setupSuccessful, final Braintree braintree, String errorMessage, Exception exception)
                {
                    stopProcessing();

                    if (isStarted())
                    {
                        if (braintree != null)
                        {
                            PaymentAndDetailsActivity.this.braintree = braintree;

                            braintree.addListener(new Braintree.PaymentMethodNonceListener()
                            {
                                @Override
                                public void onPaymentMethodNonce(String paymentMethodNonce)
                                {
                                    if (isStarted())
                                    {
                                        creditCard.setNonce(paymentMethodNonce);
                                        // Stops the processing started before tokenize and
                                        // refreshes prices and the buy button.
                                        stopOrderProcessing();

                                        customerPaymentMethod = creditCard;
                                        creditCardBtn.setText(creditCard.buildDescription());
                                        paypalBtn.setText(AppConfig.mbText("mbuy_generic_paypal"));

                                        MbAnalytics.log(MbEvent.Type.PaymentMethodSelected, true);
                                        if (enableValidation == true)
                                            isPaymentValid(true);

                                        // The listener removes itself, so a later tokenization
                                        // registers a new one.
                                        if (PaymentAndDetailsActivity.this.braintree != null)
                                            PaymentAndDetailsActivity.this.braintree.removeListener(this);

                                        setSubmitButtonEnabledAccordingToFields();
                                    }

                                    // Runs even when the activity is no longer started, so an old
                                    // client is never reused.
                                    PaymentAndDetailsActivity.this.braintree = null;
                                    MbAnalytics.log(MbEvent.Type.PaymentMethodCancelled, true);

                                    if (listener != null)
                                        listener.onFinish();
                                }
                            });

                            // Processing stays on from here until the nonce callback calls
                            // stopOrderProcessing.
                            startOrderProcessing();
                            braintree.tokenize(cardBuilder);
                        }
                        else
                            MbLog.e(clazz,"initCreditCardPaymentMethod", "Error occurred while initializeing Braintree. error msg: " + errorMessage, exception);
                    }
                }
            });
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // The switch state is stored on the order, where fillMockData reads it; checked means the
        // shipping address also serves as billing.
        Order order = getRenravel().getOrder();
        order.setUseShippingForBilling(isChecked);
        setSubmitButtonEnabledAccordingToFields();
        if (isChecked == false)
        {
            // Unchecked: the block becomes visible but transparent, moves down by its current
            // height while fading in, then returns to no offset, and the scroll view moves by the
            // same height to bring it into view.
            final int height = billingAddrDetailsView.getHeight();

            billingAddrDetailsView.setVisibility(View.VISIBLE);
            billingAddrDetailsView.setAlpha(0);
            billingAddrDetailsView.animate().translationY(height)
                    .alpha(1)
                    .setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            super.onAnimationEnd(animation);
                            billingAddrDetailsView.setTranslationY(0);
                            scrollView.smoothScrollBy(0, height);
                        }
                    });
        }
        else
        {
            // Checked: the block fades out and is removed from the layout only when the fade has
            // ended.
            billingAddrDetailsView.animate().translationY(0).alpha(0).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    billingAddrDetailsView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Live input changes can clear an error highlight but never add one, since draw is false; an
     * invalid field can still be scrolled into view once validation is on.
     */
    @Override
    public void onValidationChanged(ValidationEditText sender, boolean isValid)
    {
        boolean draw = false;
        displayValidationStatus(sender, isValid, draw);
    }

    /**
     * Sets or clears the highlight on the field's cell, which it finds through the field's tag,
     * scrolls to an invalid cell, and recomputes the buy button. Before the first submit it does
     * nothing.
     */
    private void displayValidationStatus(ValidationEditText sender, boolean isValid, boolean draw)
    {
        if (enableValidation == true)
        {
            int contId = (Integer)sender.getTag();
            View container = getViewById(contId);
            if (isValid == true)
                container.setSelected(false);
            else if (draw == true)
                container.setSelected(true);

            if (isValid == false)
            {
                // cells inside the billing block are positioned relative to it
                int delta = 0;
                // A cell found under billingAddrDetailsView is a billing cell; for example, a cell
                // at y 40 in a block at y 900 scrolls to 940.
                View childView = billingAddrDetailsView.findViewById(contId);
                if (childView != null)
                    delta = (int) billingAddrDetailsView.getY();
                showError((int) container.getY() + delta);
            }

            setSubmitButtonEnabledAccordingToFields();
        }
    }

    @Override
    protected void startOrderProcessing()
    {
        // Disabling the button first blocks a second submit while an order or a tokenization is in
        // progress.
        submitBtn.setEnabled(false);
        startProcessing();
    }

    @Override
    protected void stopOrderProcessing()
    {
        boolean setCtaButton = true;
        stopOrderProcessing(setCtaButton);
    }

    /**
     * Does nothing once the activity is no longer started. Otherwise it refreshes prices when
     * asked, hides progress and recomputes the buy button.
     */
    @Override
    protected void stopOrderProcessing(boolean setCtaButton)
    {
        if (isStarted())
        {
            if (setCtaButton == true)
                setupPrices();
            stopProcessing();
            setSubmitButtonEnabledAccordingToFields();
        }
    }

    @Override
    protected void navigateToOrderDetails()
    {
        Intent intent = new Intent(this, OrderDetailsActivity.class);
        intent.putExtra(OrderDetailsActivity.SUBMIT_BUTTON_CODE_KEY, OrderDetailsActivity.SCAN_ANOTHER_PRODUCT_CODE);
        startActivity(intent);
        UiUtils.finish(this);
    }

    /**
     * Validates silently: a valid form enables the button, and an invalid one disables it only
     * once validation is on; before that the button keeps its state.
     */
    private void setSubmitButtonEnabledAccordingToFields()
    {
        if (isValidDetails(false))
            submitBtn.setEnabled(true);
        else if (enableValidation == true)
            submitBtn.setEnabled(false);
    }

    /**
     * Later checks override earlier text: the free or buy-now label comes first, then sold out,
     * then the sweepstakes label for the free magazine SKU. A sold-out product with that SKU
     * therefore shows the sweepstakes text.
     */
    @Override
    protected void setupBuyButton(int quantity)
    {
        Product product = Renravel.getProduct();
        boolean withCredit = true;
        Button buyButton = getViewById(R.id.mbuy_buy_button);


        // A final price of zero or below, with credit applied, counts as free.
        if (calcFinalPrice(product, quantity, withCredit) <= 0)
        {
            String freeText = AppConfig.mbText("mbuy_ordering_get_it_free");
            buyButton.setText(freeText);
        }
        else
        {
            String buyNowText = AppConfig.mbText("mbuy_ordering_buy_now");
            buyButton.setText(buyNowText);
        }

        int howManyProductsLeft = product.calcHowManyProductsLeft();
        if (howManyProductsLeft <= 0)
        {
            String soldOutText = AppConfig.mbText("mbuy_ordering_sold_out");
            buyButton.setText(soldOutText);
        }

        int sku = product.getSku();

        if (sku == MbEnvConfig.getFreeMagazineSku())
        {
            String text = AppConfig.mbText("mbuy_pnd_enter_sweepstakes");
            buyButton.setText(text);
        }
    }

    @Override
    protected String getShippingPriceTemplate()
    {
        // Returned to the superclass as this screen's template for the shipping price text.
        String result = "%@";
        return result;
    }

    @Override
    protected void setupShippingPriceForPickup()
    {
        String selfPickupText = AppConfig.mbText("mbuy_generic_self_pickup_option");
        TextView shippingPriceTv = getViewById(R.id.mbuy_shipping_price);
        shippingPriceTv.setText(selfPickupText);
    }

    /**
     * Optional callback for initCreditCardPaymentMethod, called at the end of the nonce callback;
     * the test card spinner and the card scan both pass null.
     */
    public interface PaymentReadyListener
    {
        void onFinish();
    }
}
