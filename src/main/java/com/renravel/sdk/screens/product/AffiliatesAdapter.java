/*
 * Shows the current product's affiliate offers as RecyclerView rows: setAffiliates stores the
 * list, getItemCount reports its size, and onCreateViewHolder inflates each row once with the
 * shared buy-button label. onBindViewHolder fills a row with a bundled store logo (or the plain
 * title when getLogoId finds none) and the price. It also wires the buy button to log an analytics
 * event and then open the affiliate URL through the parent activity.
 */
package com.renravel.sdk.screens.product;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.common.tos.Affiliate;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.core.MbAnalytics;
import com.renravel.sdk.core.MbEvent;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.RenravelLib;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.core.gui.BaseFlowActivity;
import com.renravel.sdk.utils.MbUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AffiliatesAdapter extends RecyclerView.Adapter<AffiliatesAdapter.ViewHolder>  {

    /**
     * Passed as the class argument to MbLog when a buy click is logged.
     */
    private static final Class<?> clazz = AffiliatesAdapter.class;

    /**
     * Held so a buy click can open the affiliate URL from the hosting activity.
     */
    private BaseFlowActivity parentActivity;
    /**
     * Null until setAffiliates is called; the list is kept as given, not copied.
     */
    private List<Affiliate> affiliates;

    public AffiliatesAdapter(BaseFlowActivity parentActivity) {
        this.parentActivity = parentActivity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.mbuy_product_affiliate, parent, false);
        // The label is the same for every row, so it is set once per inflated view rather than on
        // each bind.
        setupTexts((ViewGroup) view);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    private void setupTexts(ViewGroup container) {
        AppConfig.assignMbText(container, R.id.mbuy_buy_button, "mbuy_ordering_buy_now");
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Declared final so the click listener below can capture the row's affiliate and URL.
        final Affiliate affiliate = affiliates.get(position);
        String title = affiliate.getTitle();
        String price = affiliate.getPrice();
        final String url = affiliate.getUrl();
        // A null result means no bundled logo, so the row falls back to showing the title text.
        Integer logoId = getLogoId(title);
        if (logoId != null) {
            viewHolder.logoIv.setVisibility(View.VISIBLE);
            viewHolder.titleTv.setVisibility(View.GONE);
            // The drawable is loaded through the library context rather than the parent view's
            // context.
            Drawable drawable = RenravelLib.getContext().getResources().getDrawable(logoId);
            viewHolder.logoIv.setImageDrawable(drawable);
        } else {
            viewHolder.logoIv.setVisibility(View.GONE);
            viewHolder.titleTv.setVisibility(View.VISIBLE);
            viewHolder.titleTv.setText(title);
        }
        viewHolder.priceTv.setText(price);
        // A fresh listener is set on every bind, so a recycled row never opens the previous
        // affiliate's URL.
        viewHolder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAffiliateEvent(affiliate);
                MbLog.i(clazz, "onClick", "Moving to affiliate: " + affiliate);
                MbUtils.moveToUrl(parentActivity, url);
            }
        });
        // Only the last row hides its separator; recycled views must get it back
        if (position == affiliates.size() - 1) {
            viewHolder.separator.setVisibility(View.GONE);
        } else {
            viewHolder.separator.setVisibility(View.VISIBLE);
        }
    }

    private void sendAffiliateEvent(Affiliate affiliate) {
        // Reads the product from the static Renravel accessor, not from this adapter, so the event
        // carries whatever product is current at click time.
        Product product = Renravel.getProduct();
        int productId = product.getId();
        String id = affiliate.getId();
        Map<MbEvent.Key, Object> eventParams = new HashMap<>();
        eventParams.put(MbEvent.Key.productId, Integer.toString(productId));
        eventParams.put(MbEvent.Key.eventDescription, id);
        // Sends a UserClickAffiliate event whose parameters are the product id as a string and the
        // affiliate id as the description.
        MbAnalytics.log(MbEvent.Type.UserClickAffiliate, true, eventParams, null);
    }

    /**
     * Matches the title against a fixed set of store names, ignoring case. For example "Amazon" or
     * "AMAZON" return the amazon drawable, while "Best Buy" matches nothing and returns null.
     */
    private Integer getLogoId(String title) {
        Integer id = null;
        if (title.equalsIgnoreCase("amazon")) {
            id = R.drawable.mbuy_affiliate_amazon;
        } else if (title.equalsIgnoreCase("ebay")) {
            id = R.drawable.mbuy_affiliate_ebay;
        } else if (title.equalsIgnoreCase("walmart")) {
            id = R.drawable.mbuy_affiliate_walmart;
        } else if (title.equalsIgnoreCase("asos")) {
            id = R.drawable.mbuy_affiliate_asos;
        } else if (title.equalsIgnoreCase("forever21")) {
            id = R.drawable.mbuy_affiliate_forever21;
        } else if (title.equalsIgnoreCase("hnm")) {
            id = R.drawable.mbuy_affiliate_hnm;
        } else if (title.equalsIgnoreCase("sephora")) {
            id = R.drawable.mbuy_affiliate_sephora;
        } else if (title.equalsIgnoreCase("ulta")) {
            id = R.drawable.mbuy_affiliate_ulta;
        } else if (title.equalsIgnoreCase("zappos")) {
            id = R.drawable.mbuy_affiliate_zappos;
        } else if (title.equalsIgnoreCase("elf")) {
            id = R.drawable.mbuy_affiliate_elf;
        } else if (title.equalsIgnoreCase("target")) {
            id = R.drawable.mbuy_affiliate_target;
        }
        return id;
    }

    @Override
    public int getItemCount() {
        // Stays zero while no list has been set, so the RecyclerView draws no rows before
        // setAffiliates.
        int count = 0;
        if (affiliates != null) {
            count = affiliates.size();
        }
        return count;
    }

    /**
     * Looks up the row's views once, so binding does not search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView logoIv;
        public TextView titleTv;
        public TextView priceTv;
        public TextView buyButton;
        public View separator;

        public ViewHolder(View itemView) {
            super(itemView);
            logoIv = (ImageView) itemView.findViewById(R.id.mbuy_logo);
            titleTv = (TextView) itemView.findViewById(R.id.mbuy_title);
            priceTv = (TextView) itemView.findViewById(R.id.mbuy_price);
            buyButton = (TextView) itemView.findViewById(R.id.mbuy_buy_button);
            separator = itemView.findViewById(R.id.mbuy_affiliate_separator);
        }
    }

    /**
     * Only replaces the reference and does not notify the RecyclerView, so the caller must trigger
     * a refresh for the rows to change.
     */
    public void setAffiliates(List<Affiliate> affiliates) {
        this.affiliates = affiliates;
    }
}
