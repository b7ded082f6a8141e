/*
 * Shows the consumer's past orders in a list and opens the details screen for a tapped order.
 * onViewCreated first builds the list and adapter, then shows the host activity's progress
 * indicator and requests the history. A successful response cleans each order's product variants,
 * rebuilds each order's consumer data from its raw parsed fields, fills the adapter and raises an
 * alert when there are no orders. Responses that arrive after the fragment has stopped are
 * dropped, and isHistoryLoaded turns true only once a list has been applied.
 */
package com.renravel.sdk.screens.postorders;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.renravel.sdk.R;
import com.renravel.sdk.common.Mobiliback;
import com.renravel.sdk.common.tos.Order;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.core.MbAnalytics;
import com.renravel.sdk.core.MbEvent;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.core.gui.BaseFragment;
import com.renravel.sdk.core.gui.MbAlertDialogFragment;
import com.renravel.sdk.model.Address;
import com.renravel.sdk.model.ConsumerData;
import com.renravel.sdk.networking.MbServerListener;
import com.renravel.sdk.networking.VolleyRequest;
import com.renravel.sdk.thirdparties.AppseeMgr;

import java.util.List;
import java.util.Map;

public class HistoryFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final Class<?> clazz = HistoryFragment.class;
    private OrderHistoryAdapter adapter;
    private boolean isHistoryLoaded;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mbuy_fragment_history, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init must run first so the adapter exists before any response reaches setOrders.
        init();
        loadOrderHistory();
    }

    private void init() {
        ListView listView = (ListView) getViewById(R.id.mbuy_orders_list);
        listView.setOnItemClickListener(this);
        adapter = new OrderHistoryAdapter();
        listView.setAdapter(adapter);
        initBaseActivityProgressBar();
    }

    private void loadOrderHistory() {
        // Reset before each request so callers see false until a response has been applied.
        isHistoryLoaded = false;
        getBaseActivity().startProcessing();
        MbAnalytics.log(MbEvent.Type.OrderHistoryTapped, false);
        getOrderHistory();
    }

    private void getOrderHistory() {

        Mobiliback.loadOrderHistory(new MbServerListener<List<Order>>() {
            @Override
            public void onResponse(List<Order> orders) {
                MbLog.i(clazz, "loadOrderHistory", "orders list: " + orders);
                // The fragment may have stopped before the reply arrives. In that case the orders
                // are discarded, the progress indicator is left alone and the loaded flag stays
                // false.
                if (HistoryFragment.this.isStarted()) {
                    removeVariantsCompletelyIfBadlyDefined(orders);
                    getBaseActivity().stopProcessing();
                    setOrders(orders);
                    isHistoryLoaded = true;
                }
            }

            // A null list is skipped. Every order is expected to have a product, because
            // getProduct's result is used without a check.
            private void removeVariantsCompletelyIfBadlyDefined(List<Order> orders) {
                if (orders != null) {
                    for (Order order : orders) {
                        Product product = order.getProduct();
                        product.removeVariantsCompletelyIfBadlyDefined();
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError e) {
                MbLog.e(clazz, "loadOrderHistory", "An error occurred" + VolleyRequest.toString(e));
                // Errors only hide the progress indicator. The list keeps its previous contents
                // and the loaded flag stays false.
                if (HistoryFragment.this.isStarted()) {
                    getBaseActivity().stopProcessing();
                }
            }
        });
    }

    /**
     * The list goes to the adapter even when it is null. Both a null list and an empty one trigger
     * the no-orders alert after the list is refreshed.
     */
    private void setOrders(List<Order> orders) {
        if (orders != null) {
            for (Order order : orders) {
                order.calcDateTime();
                updateConsumerDataAfterGson(order);
            }
        }
        adapter.setOrders(orders);
        adapter.notifyDataSetChanged();
        if (orders == null || orders.size() == 0) {
            String title = AppConfig.mbText("mbuy_orders_history_no_orders_alert_title");
            String body = AppConfig.mbText("mbuy_orders_history_no_orders_alert_body");
            MbAlertDialogFragment.showAlert(title, body, getActivity(), null);
        }
    }

    /**
     * Each call replaces the order's consumer data with a new object built from the gson_ fields.
     * The billing address is filled in first, then the name, email, shipping address and payment
     * method.
     */
    private void updateConsumerDataAfterGson(Order order) {
        ConsumerData consumerData = new ConsumerData();
        updateBillingAddress(order, consumerData);
        consumerData.setName(order.gson_name);
        consumerData.setEmail(order.gson_email);
        consumerData.setShippingAddress(order.gson_shippingAddress);
        consumerData.setPaymentMethod(order.gson_paymentMethod);
        order.setConsumerData(consumerData);
    }

    /**
     * The billing map must not be null. Any missing key just leaves that part of the Address null,
     * so a map holding only billingName yields an address with six null parts.
     */
    private void updateBillingAddress(Order order, ConsumerData consumerData) {
        Map<String, String> addressMap = order.gson_wholeBillingAddress;
        String name = addressMap.get("billingName");
        String address = addressMap.get("billingAddress");
        String city = addressMap.get("billingCity");
        String state = addressMap.get("billingState");
        String country = addressMap.get("billingCountry");
        String zipCode = addressMap.get("billingZipCode");
        String phoneNumber = addressMap.get("billingPhoneNumber");
        Address billingAddress = new Address(name, address, city, state, country, zipCode, phoneNumber);
        consumerData.setBillingAddress(billingAddress);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MbAnalytics.log(MbEvent.Type.OrderTapped, true);
        // The tapped order is stored on the shared Renravel object before the details screen
        // starts.
        Order order = adapter.getOrder(position);
        getRenravel().setOrder(order);
        final Intent intent = new Intent(getActivity(), OrderDetailsActivity.class);
        // The details screen receives the buy-again button code and the simple class name of the
        // activity hosting this list.
        intent.putExtra(OrderDetailsActivity.SUBMIT_BUTTON_CODE_KEY, OrderDetailsActivity.BUY_IT_AGAIN_CODE);
        intent.putExtra(OrderDetailsActivity.ACTIVITY_KEY, getActivity().getClass().getSimpleName());
        startActivity(intent);
    }

    public boolean isHistoryLoaded() {
        return isHistoryLoaded;
    }

    @Override
    public void onResume() {
        super.onResume();
        MbAnalytics.log(MbEvent.Type.ShowHistoryActivated, true);
        AppseeMgr.startScreen("History");
        // The title view belongs to the host activity's layout and may be absent, so it is only
        // set when found.
        TextView titleTv = (TextView) getBaseActivity().getViewById(R.id.mbuy_bar_title_tv);
        if (titleTv != null) {
            titleTv.setText(AppConfig.mbText("mbuy_orders_history_screen_title"));
        }
    }
}
