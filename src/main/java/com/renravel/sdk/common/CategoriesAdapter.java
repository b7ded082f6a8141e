/*
 * Backs a list widget with category entries held in two parallel lists, names and image URLs, both
 * set from outside. getCount follows the names list and returns 0 until names is set. getView
 * inflates a row or recycles one, caching its child views in a ViewHolder stored as the row's tag,
 * then fills it through setupName and setupImage. Image URLs are read at the same position as
 * names, so the two lists are expected to line up index by index.
 */
package com.renravel.sdk.common;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.view.AutoLoadImagePresenter;

import java.util.List;

public class CategoriesAdapter extends BaseAdapter {
    private static final Class<?> clazz = CategoriesAdapter.class;
    private List<String> names;
    private List<String> imageUrls;

    public void setNames(List<String> names) {
        this.names = names;
    }

    public String getString(int itemPosition) {
        return names.get(itemPosition);
    }

    @Override
    public int getCount() {
        // The row count comes only from names, so an image list longer than names adds no rows.
        return names != null ? names.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View itemView, ViewGroup parent) {

        ViewHolder viewHolder;

        // A null itemView means no row is available for reuse, so one is inflated and its child
        // views are looked up once. A recycled row reuses the views already stored in its tag
        // instead of searching again.
        if (itemView == null) {
            final Context parentContext = parent.getContext();
            itemView = LayoutInflater.from(parentContext).inflate(R.layout.mbuy_strings_list_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) itemView.findViewById(R.id.mbuy_text_tv);
            viewHolder.autoLoadImagePresenter = (AutoLoadImagePresenter) itemView.findViewById(R.id.mbuy_category_image);
            itemView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) itemView.getTag();
        }

        setupName(viewHolder, position);
        setupImage(viewHolder, position);
        return itemView;
    }

    private void setupName(ViewHolder viewHolder, int position) {
        // The name text is hidden on every row, so rows show only their image.
        viewHolder.textView.setVisibility(View.GONE);
    }

    private void setupImage(ViewHolder viewHolder, int position) {
        // With no image list set, the image view keeps whatever state it had when inflated or
        // recycled. An empty URL at this position hides the view, and any other URL is handed to
        // the presenter to load.
        if (imageUrls != null) {
            String imageUrl = imageUrls.get(position);
            if (TextUtils.isEmpty(imageUrl)) {
                MbLog.w(clazz, "setupImage", "imageUrl is empty. position: " + position);
                viewHolder.autoLoadImagePresenter.setVisibility(View.GONE);
            } else {
                viewHolder.autoLoadImagePresenter.handleImageUrl(imageUrl);
            }
        }
    }

    public List<String> getNames() {
        return names;
    }

    private class ViewHolder {
        TextView textView;
        AutoLoadImagePresenter autoLoadImagePresenter;
    }

    public void setImageUrls(List<String> imageUrls) {
        this.imageUrls = imageUrls;
    }
}
