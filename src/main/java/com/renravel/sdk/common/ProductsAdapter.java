/*
 * Binds a list of products to grid item views, reusing rows through a view holder kept on each
 * row's tag. setProducts only swaps the list reference; callers call notifyDataSetChanged
 * afterwards. getCount treats a null list as empty, so no rows are requested until a list is set,
 * while getProduct and getItem index the list directly. Each row shows the formatted sell price,
 * the name, the first media image and a discount badge.
 */
package com.renravel.sdk.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.model.MediaAsset;
import com.renravel.sdk.utils.MbUtils;
import com.renravel.sdk.view.AutoLoadImagePresenter;

import java.util.List;

public class ProductsAdapter extends BaseAdapter
{
    //region Members
    private List<Product> products;
    /**
     * Holds the row's child views so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder
    {
        TextView nameTv;
        TextView priceTv;
        TextView discountTv;
        AutoLoadImagePresenter img;
    }

//endregion

    //region Public Methods
    public void setProducts(List<Product> products)
    {
        this.products = products;
    }

    public Product getProduct(int itemPosition)
    {
        return products.get(itemPosition);
    }

    @Override
    public int getCount()
    {
        return products != null ? products.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return products.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            // attachToRoot is false because the grid adds the returned row itself.
            convertView = inflater.inflate(R.layout.mbuy_products_list_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.img = (AutoLoadImagePresenter) convertView.findViewById(R.id.mbuy_img_presenter);

            viewHolder.nameTv = (TextView) convertView.findViewById(R.id.mbuy_name_tv);
            viewHolder.priceTv = (TextView) convertView.findViewById(R.id.mbuy_price_tv);
            viewHolder.discountTv = (TextView) convertView.findViewById(R.id.mbuy_discount_badge);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Product product = products.get(position);

        setProductInView(viewHolder, product);

        return convertView;
    }
    //endregion

    //region Private Methods
    private void setProductInView(ViewHolder viewHolder, Product product) {
        viewHolder.priceTv.setText(product.getSellFormattedPrice());
        viewHolder.nameTv.setText(product.getName());

        //region Set pic and stop previous task if exists
        List<MediaAsset> assets = product.mediaAssets;
        // A recycled row may still have an image load running for the product it showed before, so
        // that task is stopped before the new one starts.
        viewHolder.img.stopTask();
        // Only the first media asset's url is loaded; a null or empty asset list shows the
        // no-picture message.
        if (assets != null && (assets.size() > 0)) {
            MediaAsset mediaAsset = assets.get(0);
            String url =  mediaAsset.url;
            viewHolder.img.handleImageUrl(url);
        } else {
            viewHolder.img.showNoPictureMessage();
        }
        //endregion

        buildDiscountBadge(viewHolder, product);
    }

    private void buildDiscountBadge(ViewHolder viewHolder, Product product) {
        MbUtils.buildDiscountBadge(viewHolder.discountTv, product);
    }
//endregion
}
