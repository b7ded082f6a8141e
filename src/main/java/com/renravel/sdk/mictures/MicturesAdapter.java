/*
 * Binds the list of mictures to grid cells: each cell loads the micture image and, by status and
 * whether a product id is present, shows product brand and title, a store title, or elapsed
 * processing time. Clicks on every cell are forwarded to the owning activity, cast to
 * MicturesActivity, so the adapter only works with that activity. The list is held by reference
 * and swapped by setMictures, after which callers must call notifyDataSetChanged. Found, unvisited
 * mictures get an overlay and a badge, and the badge becomes opaque only once the image has
 * loaded.
 */
package com.renravel.sdk.mictures;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.gui.BaseFlowActivity;
import com.renravel.sdk.view.AutoLoadImagePresenter;

import java.util.List;

public class MicturesAdapter extends RecyclerView.Adapter<MicturesAdapter.ViewHolder> {
    private static final Class<?> clazz = MicturesAdapter.class;
    /**
     * Null until setMictures is called; getItemCount treats null as an empty list.
     */
    private List<Micture> mictures;

    /**
     * Looks up each cell's child views once per inflated cell so that binding does no lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView removeButton;

        public AutoLoadImagePresenter image;
        public TextView productBrand;
        public TextView productTitle;
        public View unvisitedBadge;
        public View overlay;
        public TextView foundStoreDetails;
        public TextView processingDetails;

        public View foundProductDetails;

        public ViewHolder(View itemView) {
            super(itemView);

            this.removeButton = (TextView) itemView.findViewById(R.id.mbuy_micture_remove);

            this.unvisitedBadge = itemView.findViewById(R.id.mbuy_general_badge);
            this.overlay = itemView.findViewById(R.id.mbuy_micture_overlay);

            this.image = (AutoLoadImagePresenter)itemView.findViewById(R.id.mbuy_micture_image);

            this.productBrand = (TextView)itemView.findViewById(R.id.mbuy_product_brand);
            this.productTitle = (TextView)itemView.findViewById(R.id.mbuy_product_title);
            this.foundStoreDetails = (TextView)itemView.findViewById(R.id.mbuy_micture_found_store);
            this.processingDetails = (TextView)itemView.findViewById(R.id.mbuy_micture_processing);
            this.foundProductDetails = itemView.findViewById(R.id.mbuy_micture_found_product);

            MbLog.i(clazz, "constructor", "this: " + this.toString());
        }

        @Override
        public String toString() {
            return "ViewHolder{" +
                    "removeButton=" + removeButton +
                    ", image=" + image +
                    ", unvisitedBadge=" + unvisitedBadge +
                    ", productBrand=" + productBrand +
                    ", productTitle=" + productTitle +
                    '}';
        }
    }

    private BaseFlowActivity parentActivity;
    public MicturesAdapter(BaseFlowActivity activity){
        this.parentActivity = activity;
    }

    @Override
    public MicturesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View mictureItemView = inflater.inflate(R.layout.mbuy_mictures_item, parent, false);
        // Set once per cell; it passes the whole cell view, which the activity maps to an adapter
        // position, so it stays correct after recycling.
        mictureItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MicturesActivity)parentActivity).onItemClickHandler(v);
            }
        });

        ViewHolder viewHolder = new ViewHolder(mictureItemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        final Micture micture = mictures.get(position);
        MictureStatus mictureStatus = micture.getStatus();

        // Cells are recycled, so visibility is reset on every bind; a cell that last showed a
        // product must hide those views when it shows a store.
        handleMictureDetailsVisibility(viewHolder, micture);

        // Found with a product id shows product details, found without one shows the store title,
        // processing shows elapsed time; not_found binds only the image and badge.
        if (mictureStatus == MictureStatus.found) {
            Integer productId = micture.getProductId();
            if (productId == null){
                setupFoundMictureStore(viewHolder, micture);
            }
            else {
                setupFoundMictureProduct(viewHolder, micture);
            }
        }
        else if (mictureStatus == MictureStatus.processing){
            setupProcessingMicture(viewHolder, micture);
        }

        setupImage(viewHolder, micture);
        // Badge alpha is driven by setupImage and badge visibility by this call; both apply to the
        // same view.
        setupBadgeAndOverlay(viewHolder, micture);
    }

    private void handleMictureDetailsVisibility(ViewHolder viewHolder, Micture micture) {
        MictureStatus mictureStatus = micture.getStatus();
        if (mictureStatus == MictureStatus.found) {
            Integer productId = micture.getProductId();
            if (productId == null){
                viewHolder.foundProductDetails.setVisibility(View.GONE);
                viewHolder.foundStoreDetails.setVisibility(View.VISIBLE);
                viewHolder.processingDetails.setVisibility(View.GONE);
            }
            else {
                viewHolder.foundProductDetails.setVisibility(View.VISIBLE);
                viewHolder.foundStoreDetails.setVisibility(View.GONE);
                viewHolder.processingDetails.setVisibility(View.GONE);
            }
        }
        else if (mictureStatus == MictureStatus.processing){
            viewHolder.foundProductDetails.setVisibility(View.GONE);
            viewHolder.foundStoreDetails.setVisibility(View.GONE);
            viewHolder.processingDetails.setVisibility(View.VISIBLE);
        }
        else if (mictureStatus == MictureStatus.not_found){
            viewHolder.foundProductDetails.setVisibility(View.GONE);
            viewHolder.foundStoreDetails.setVisibility(View.GONE);
            viewHolder.processingDetails.setVisibility(View.GONE);
        }
    }

    private void setupFoundMictureProduct(ViewHolder viewHolder, Micture micture) {
        ProductOfMicture productOfMicture = micture.getProduct();
        if (productOfMicture != null) {

            String productTitle = productOfMicture.getTitle();
            String productBrand = productOfMicture.getBrand();
            viewHolder.productBrand.setText(productBrand);
            viewHolder.productTitle.setText(productTitle);
        }
        else {
            viewHolder.productBrand.setText(null);
            viewHolder.productTitle.setText(null);
        }
    }

    private void setupFoundMictureStore(ViewHolder viewHolder, Micture micture) {

        // set store title
        StoreOfMicture store = micture.getStore();
        // A found micture without a product id is expected to carry a store.
        String storeTitle = store.getTitle();
        viewHolder.foundStoreDetails.setText(storeTitle);
    }

    private void setupProcessingMicture(ViewHolder viewHolder, Micture micture) {
        int currentServerTimeInSeconds = MicturesMgr.getCurrentServerTimeInSeconds();
        int createdAtInSeconds = micture.getCreatedAtInSeconds();
        // Elapsed time is measured against the server time stored by
        // MicturesActivity.loadAllMicturesAndShowFoundOnes rather than the device clock.
        String deltaTimeDescription = MicturesMgr.getDeltaTimeDescription(createdAtInSeconds, currentServerTimeInSeconds);

        viewHolder.processingDetails.setText(deltaTimeDescription);
    }

    private void setupImage(final ViewHolder viewHolder, final Micture micture) {
        viewHolder.image.configScaleType(ImageView.ScaleType.CENTER_CROP);
        String imageUrl = micture.getImageUrl();
        // The badge stays transparent until the image finishes loading; the callback rechecks
        // status and visited at that moment, so a micture visited in the meantime gets no badge.
        viewHolder.unvisitedBadge.setAlpha(0f);
        viewHolder.image.setOnFinishLoadingCallback(new AutoLoadImagePresenter.OnFinishLoadingCallback() {

            @Override
            public void onFinish() {
                MictureStatus mictureStatus = micture.getStatus();
                Boolean visited = micture.getVisited();
                if (mictureStatus == MictureStatus.found && !visited){
                    viewHolder.unvisitedBadge.setAlpha(1.0f);
                }
            }
        });
        viewHolder.image.handleImageUrl(imageUrl);
    }

    private void setupBadgeAndOverlay(ViewHolder viewHolder, Micture micture){
        final Boolean visited = micture.getVisited();
        MictureStatus mictureStatus = micture.getStatus();
        // Overlay and badge show only for found mictures not yet visited; every other case hides
        // both.
        if (mictureStatus == MictureStatus.found && !visited) {
            viewHolder.overlay.setVisibility(View.VISIBLE);
            viewHolder.unvisitedBadge.setVisibility(View.VISIBLE);
        }else {
            viewHolder.overlay.setVisibility(View.GONE);
            viewHolder.unvisitedBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        int size = 0;

        if (mictures != null) {
            size = mictures.size();
        }

        return size;
    }

    public List<Micture> getMictures() {
        return mictures;
    }

    public void setMictures(List<Micture> mictures) {
        // Keeps the caller's list itself; the caller must call notifyDataSetChanged for the grid
        // to redraw.
        this.mictures = mictures;
    }
}
