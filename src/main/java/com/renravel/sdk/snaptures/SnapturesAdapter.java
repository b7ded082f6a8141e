/*
 * Binds a list of products to rows showing the name, first image, snaps count and link-click
 * count. The constructor keeps the list by reference, and removeSnapture and getSnaptures work on
 * that same object, so the owning activity and this adapter share one list. Captions are set once
 * when a row view is created, while the per-item values are bound again on each onBindViewHolder.
 */
package com.renravel.sdk.snaptures;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.model.MediaAsset;
import com.renravel.sdk.view.AutoLoadImagePresenter;

import java.util.List;

public class SnapturesAdapter extends RecyclerView.Adapter<SnapturesAdapter.ViewHolder> 
{
	
	private static final Class<?> clazz = SnapturesAdapter.class;
	
    // Provide a suitable constructor (depends on the kind of dataset)
    public SnapturesAdapter(List<Product> snaptures) 
    {
    	
    	MbLog.i(clazz, "SnapturesAdapter", "start. snaptures: " + snaptures);
    	
        // Stored as given, and a null list is allowed and reads as zero items.
        this.snaptures = snaptures;
        
    }

    // Just a simple static class to define the view object of our adapter
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public AutoLoadImagePresenter presenter;
        public TextView snaps;
        public TextView clicks;
        public TextView removeIcon;
        
        public ViewHolder(View itemView) {
            super(itemView);
            
            title = (TextView) itemView.findViewById(R.id.mbuy_snapture_title);
            presenter = (AutoLoadImagePresenter) itemView.findViewById(R.id.mbuy_snapture_presenter);
            snaps = (TextView) itemView.findViewById(R.id.mbuy_snapture_snaps_value);
            clicks = (TextView) itemView.findViewById(R.id.mbuy_snapture_clicks_value);
            // removeIcon gets only its caption in this class, through setupTexts.
            removeIcon = (TextView) itemView.findViewById(R.id.mbuy_remove_icon);
            
            
            // Views are looked up once per row, and the crop mode and loading icon size are fixed
            // here for every row.
            presenter.configScaleType(ImageView.ScaleType.CENTER_CROP);
            
            presenter.configLoadingIconSize(100);
            
        }
    }

	private List<Product> snaptures;

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
    {
    	
        // Create a new view
        Context context = parent.getContext();
        
		LayoutInflater inflater = LayoutInflater.from(context);
        
        View snaptureItemView = inflater.inflate(R.layout.mbuy_snapture_item, parent, false);
        
        ViewHolder viewHolder = new ViewHolder(snaptureItemView);

        // Captions depend only on configured text, not on the item, so they are set at creation
        // and outlast rebinding.
        setupTexts(snaptureItemView);
        
        return viewHolder;
        
    }
    
    private void setupTexts(View view)
    {
    	// The casts assume the item layout's root is a ViewGroup.
    	AppConfig.assignMbText((ViewGroup) view, R.id.mbuy_generic_clicks_caps, "mbuy_generic_clicks_caps");
    	
    	AppConfig.assignMbText((ViewGroup) view, R.id.mbuy_remove_icon, "mbuy_generic_delete_caps");
    	
    	AppConfig.assignMbText((ViewGroup) view, R.id.mbuy_generic_snaps_caps, "mbuy_generic_snaps_caps");
	}

	// Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) 
    {
    	
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

    	final Product snapture = snaptures.get(position);

    	String snaptureName = snapture.getName();
    	
        int snapsCount = snapture.getSnapsCount();

    	int linkClicksCount = snapture.getLinkClicksCount();

        List<MediaAsset> mediaAssets = snapture.getMediaAssets();
        
        // Each product needs at least one media asset, and only the first is loaded into the row's
        // presenter.
        MediaAsset mediaAsset = mediaAssets.get(0);

        viewHolder.title.setText(snaptureName);

        viewHolder.presenter.handleImageUrl(mediaAsset.url);

        viewHolder.snaps.setText(Integer.toString(snapsCount));

        viewHolder.clicks.setText(Integer.toString(linkClicksCount));
    	
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() 
    {
    	// Returns 0 for a null list, so the adapter can be attached before data exists.
    	int result = 0;
    	
    	if (snaptures != null)
    	{
        	result = snaptures.size();
    	}
    	
        return result;
        
    }

    /**
     * Returns the new size, which the activity uses to size the rebind range: removing index 2
     * from 5 items returns 4.
     */
    public int removeSnapture(int itemPosition) 
    {
    	snaptures.remove(itemPosition);
    	
    	int result = snaptures.size();
    	
    	return result;
    	
    }

	public Product getSnapture(int itemPosition) 
	{
    	Product result = snaptures.get(itemPosition);
    	
    	return result;
	}

	/**
	 * Returns the live list rather than a copy, and the activity indexes into it directly.
	 */
	public List<Product> getSnaptures() {
		return snaptures;
	}

}
