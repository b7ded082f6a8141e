/*
 * Binds a list of orders to list rows. getView inflates mbuy_order_history_item only when no
 * recycled view is passed in, and caches the row's child views in a ViewHolder stored as the
 * view's tag. setOrder then fills in the product name, date, total price and first media image.
 * setOrders swaps the list reference and does not notify observers itself.
 */
package com.renravel.sdk.screens.postorders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.common.tos.Order;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.model.MediaAsset;
import com.renravel.sdk.view.AutoLoadImagePresenter;

import java.util.List;

public class OrderHistoryAdapter extends BaseAdapter {

	private List<Order> orders;
	
	public void setOrders(List<Order> orders) {
		this.orders = orders;
	}
	
	public Order getOrder(int itemPosition) {
		return orders.get(itemPosition);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, but getItem and getOrder index the list directly, so they
		// rely on setOrders having supplied a list.
		return (orders != null) ? orders.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		// A row's id is just its position, so ids change when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder;
		// A recycled view already carries its ViewHolder as its tag, so lookups happen only for
		// newly inflated rows.
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mbuy_order_history_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.nameTv = (TextView) view.findViewById(R.id.mbuy_name_tv);
			viewHolder.dateTv = (TextView) view.findViewById(R.id.mbuy_date_tv);
			viewHolder.priceTv = (TextView) view.findViewById(R.id.mbuy_price_tv);
			viewHolder.img = (AutoLoadImagePresenter) view.findViewById(R.id.mbuy_img_presenter);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		Order order = orders.get(position);
		setOrder(viewHolder, order);
		return view;
	}
	
	private static class ViewHolder {
		
		TextView nameTv;
		TextView dateTv;
		AutoLoadImagePresenter img;
		TextView priceTv;
		
	}
	
	private void setOrder(ViewHolder viewHolder, Order order) {
	
		Product product = order.getProduct();
		
		viewHolder.nameTv.setText(product.getName());
		viewHolder.dateTv.setText(order.formattedDate());
		// The total is always formatted as a price, even when it is zero.
		String formattedTotalPrice = Product.getFormattedPrice(order.getTotalPrice(), order.getCurrencySymbol());
		viewHolder.priceTv.setText(formattedTotalPrice);
		
		List<MediaAsset> assets = product.mediaAssets;
		// Only the first asset's URL is loaded. The else branch matters because a recycled row
		// would otherwise keep the previous order's image.
		if (assets != null && assets.size() > 0) {
			String assetUrl = assets.get(0).url;
			viewHolder.img.handleImageUrl(assetUrl);
		} else {
			viewHolder.img.showNoPictureMessage();
		}		
	}
}
