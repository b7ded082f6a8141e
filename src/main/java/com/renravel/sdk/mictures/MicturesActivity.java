/*
 * Shows a two-column grid of mictures for the status passed in the intent, starting from the list
 * stored in MicturesMgr; when the caller flags that list as empty, it fetches all mictures from
 * the server, saves them and shows the found ones. Tapping a found item marks it visited and
 * requests its product or store before opening the matching screen, while tapping any other item
 * shows its loaded image enlarged over the faded content. The duringMovingToProductScreen flag
 * makes further taps do nothing until the navigation completes or is dropped. Back first closes
 * the enlarged photo, and after arrival from a notification it goes to the main screen.
 */
package com.renravel.sdk.mictures;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.renravel.sdk.R;
import com.renravel.sdk.common.Mobiliback;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.common.tos.Order;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.core.MbAnalytics;
import com.renravel.sdk.core.MbEvent;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.core.gui.BaseFlowActivity;
import com.renravel.sdk.model.MbStore;
import com.renravel.sdk.networking.MbServerListener;
import com.renravel.sdk.networking.VolleyRequest;
import com.renravel.sdk.screens.initiation.MainActivity;
import com.renravel.sdk.screens.product.ProductActivity;
import com.renravel.sdk.utils.MbUtils;
import com.renravel.sdk.utils.UiUtils;

import java.util.List;

public class MicturesActivity extends BaseFlowActivity {
    private static final Class<?> clazz = MicturesActivity.class;
    /**
     * Set in onItemClickHandler and cleared by every outcome of moveToProductOrStoreScreen,
     * immediately when there is nothing to open, otherwise in the success or error callback of the
     * request.
     */
    private boolean duringMovingToProductScreen = false;
    public static final String SECTION_NAME_KEY = "SECTION_NAME_KEY";
    public static final String ALL_MICTURES_EMPTY_KEY = "ALL_MICTURES_EMPTY_KEY";
    public static final String ARRIVED_FROM_NOTIF_KEY = "ARRIVED_FROM_NOTIF_KEY";
    /**
     * Read from the SECTION_NAME_KEY extra and cleared in onDestroy.
     */
    private MictureStatus mictureStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mbuy_activity_mictures);

        Intent intent = getIntent();
        // The extra must hold a MictureStatus; if it is missing the value is null and the title
        // lookup on the next line throws.
        mictureStatus = (MictureStatus) intent.getSerializableExtra(SECTION_NAME_KEY);

        String title = mictureStatus.getDisplayString();
        setActionBar(title ,true);

        setupTexts();

        // The grid first shows what is stored locally for this status; the server load below may
        // replace the adapter's list.
        List<Micture> allMictures = MicturesMgr.loadAllMictures(mictureStatus);
        RecyclerView micturesRv = (RecyclerView) findViewById(R.id.mbuy_mictures);
        MicturesAdapter adapter = new MicturesAdapter(this);
        adapter.setMictures(allMictures);
        micturesRv.setAdapter(adapter);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        micturesRv.setLayoutManager(gridLayoutManager);

        progressBar = (ProgressBar) getViewById(R.id.mbuy_progress_bar);

        boolean allMicturesEmpty = getIntent().getBooleanExtra(ALL_MICTURES_EMPTY_KEY, false);
        // Only when the caller says nothing is stored is the server asked; the adapter then shows
        // found mictures whatever status the title names.
        if (allMicturesEmpty){
            startProcessing();
            loadAllMicturesAndShowFoundOnes();
        }
    }

    private void setupTexts() {
        AppConfig.assignMbText(this, R.id.mbuy_bar_title_tv, "mbuy_mictures_screen_title");
    }


    @Override
    public void onResume() {
        super.onResume();

        RecyclerView micturesRv = (RecyclerView) findViewById(R.id.mbuy_mictures);
        RecyclerView.Adapter adapter = micturesRv.getAdapter();
        // Rebinding every cell on return redraws badges and overlays for mictures whose visited
        // flag was set in onItemClickHandler.
        adapter.notifyDataSetChanged();

        // The activity keeps the same intent, so this event is logged on every resume, not only
        // the first one after the notification.
        boolean arrivedFromNotif = getIntent().getBooleanExtra(ARRIVED_FROM_NOTIF_KEY, false);
        if (arrivedFromNotif){
            MbAnalytics.log(MbEvent.Type.UserMictureClickOnNotification, false);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        mictureStatus = null;
    }

    /**
     * Click target for every grid cell, wired in MicturesAdapter.onCreateViewHolder. Synchronized
     * on the activity, so the flag check and set happen together and a second tap is ignored until
     * the flag is released.
     */
    public synchronized void onItemClickHandler(View mictureItem) {
        MbLog.i(clazz, "onItemClickHandler", "start");

        if (!duringMovingToProductScreen && mictureItem != null) {
            Micture micture = parseMicture(mictureItem);

            MictureStatus mictureStatus = micture.getStatus();
            // Only found mictures navigate; processing and not_found ones show their loaded image
            // enlarged instead.
            if (mictureStatus == MictureStatus.found) {
                duringMovingToProductScreen = true;

                /*
                 * decrease the unvisited mictures count.
                 */
                String mictureId = micture.getId();
                Boolean visited = micture.getVisited();
                // Updates the count and stored flag once per micture; setting the in-memory object
                // too keeps the badge and overlay off when the adapter rebinds.
                if (!visited) {
                    MicturesMgr.decreaseFoundUnvisitedMicturesCount();
                    MicturesMgr.markMictureAsVisited(mictureId);
                    micture.setVisited(true);
                }

                // Navigation runs asynchronously, so the visit is logged while the request is
                // still pending.
                moveToProductOrStoreScreen(micture);

                MbAnalytics.log(MbEvent.Type.UserMictureVisited, true, MbEvent.Key.mictureId, mictureId);
            }
            else{
                // show the item's bitmap enlarged.
                ImageView imageView = (ImageView) mictureItem.findViewById(R.id.mbuy_auto_load_image);
                Drawable drawable = imageView.getDrawable();
                // No drawable means the image has not loaded yet, and the tap then does nothing;
                // the cast expects a BitmapDrawable.
                if (drawable != null){
                    Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                    if (bitmap != null) {
                        showEnlargedImage(bitmap);
                        final ImageView enlargedPhoto = (ImageView) getViewById(R.id.mbuy_enlarged_photo);
                        // A tap on the enlarged photo closes it; hideEnlargedPhoto removes this
                        // listener again.
                        enlargedPhoto.setOnClickListener(new View.OnClickListener(){

                            @Override
                            public void onClick(View v) {
                                hideEnlargedPhoto();
                            }
                        });
                    }
                }
            }
        }

        MbLog.i(clazz, "onItemClickHandler", "end");
    }

    private void showEnlargedImage(Bitmap bitmap){
        MbLog.i(clazz, "showEnlargedImage", "start. bitmap: "+ bitmap);

        // Fades the main content out and the photo in, each over 300 ms with no delay; the boolean
        // argument picks the direction, mirrored in hideEnlargedPhoto. onBackPressed reads the
        // resulting alphas to tell whether the photo is showing.
        UiUtils.fade(this, R.id.mbuy_main_content, 300L, false, 0L);

        ImageView enlargedPhoto = (ImageView) getViewById(R.id.mbuy_enlarged_photo);
        enlargedPhoto.setImageBitmap(bitmap);

        UiUtils.fade(this, R.id.mbuy_enlarged_photo, 300L, true, 0L);
    }

    private void hideEnlargedPhoto(){
        MbLog.i(clazz, "hideEnlargedPhoto", "start");

        ImageView enlargedPhoto = (ImageView) getViewById(R.id.mbuy_enlarged_photo);
        // Removing the listener stops a tap on the hidden view from running this again.
        enlargedPhoto.setOnClickListener(null);
        enlargedPhoto.setVisibility(View.GONE);

        UiUtils.fade(this, R.id.mbuy_main_content, 300L, true, 0L);
        UiUtils.fade(this, R.id.mbuy_enlarged_photo, 300L, false, 0L);
    }

    /**
     * Maps the tapped cell view back to its Micture through the adapter's current list.
     */
    private Micture parseMicture(View mictureItem) {
        RecyclerView micturesRv = (RecyclerView) findViewById(R.id.mbuy_mictures);
        Micture result = parseMicture(micturesRv, mictureItem);
        return result;
    }

    private Micture parseMicture(RecyclerView rv, View mictureItem) {
        // adapter position, not child index: children are recycled while scrolling.
        int itemPosition = rv.getChildAdapterPosition(mictureItem);
        MicturesAdapter adapter = (MicturesAdapter) rv.getAdapter();
        List<Micture> mictures = adapter.getMictures();

        Micture micture = mictures.get(itemPosition);
        MbLog.i(clazz, "parseMicture", "micture: " + micture);
        return micture;
    }

    /**
     * A product takes precedence over a store. If a micture has neither, nothing is opened and
     * taps are taken again.
     */
    private void moveToProductOrStoreScreen(Micture micture) {
        Integer productId = micture.getProductId();

        /*
         * if there is a product, move to its screen. if not, and there is a store, move to store screen.
         */
        Integer storeId = micture.getStoreId();
        if (productId != null){
            moveToProductScreen(productId);
        }
        else if (storeId != null){
            loadAndMoveToStore(storeId);
        }
        else {
            // No request is made on this path, so the flag is released at once and the next tap is
            // taken.
            duringMovingToProductScreen = false;
        }
    }

    /**
     * Unlike the product path, no progress indicator is shown while the store loads.
     */
    private void loadAndMoveToStore(int storeId) {
        MbLog.i(clazz, "loadAndMoveToStore", "start. storeId: " + storeId);

        Mobiliback.loadStoreById("" + storeId, new MbServerListener<MbStore>() {

            @Override
            public void onResponse(MbStore mbStore) {
                MbLog.i(clazz, "loadAndMoveToStore:onResponse", "start. mbStore: " + mbStore);
                // The response may arrive after the activity has stopped; the store is then not
                // shown, but the flag is still released.
                if (isStarted()) {
                    MbUtils.showStore(MicturesActivity.this, mbStore);
                }

                duringMovingToProductScreen = false;
                MbLog.i(clazz, "loadAndMoveToStore:onResponse", "end");
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                MbLog.e(clazz, "loadAndMoveToStore", "Error getting product: " + VolleyRequest.toString(error));

                duringMovingToProductScreen = false;
            }
        });
    }

    private void moveToProductScreen(int productId) {
        MbLog.i(clazz, "moveToProductScreen", "start. productId: " + productId);
        // Progress stays visible until either callback calls stopProcessing.
        startProcessing();

        Mobiliback.getProductById("" + productId, new MbServerListener<Product>() {

            @Override
            public void onResponse(Product product) {
                MbLog.i(clazz, "moveToProductScreen:onResponse", "start. product: " + product);
                stopProcessing();

                if (isStarted()) {
                    product.getSku();
                    // Variant data is cleaned before the product is placed on the order that
                    // ProductActivity will read.
                    product.removeVariantsCompletelyIfBadlyDefined();

                    // The intent carries no extras. The product reaches the next screen only
                    // through the order just started on the Renravel instance.
                    Renravel.getInstance().startNewOrder();
                    Order order = Renravel.getInstance().getOrder();
                    order.setProduct(product);

                    MbLog.i(clazz, "moveToProductScreen:onResponse", "moving to ProductActivity");
                    Intent intent = new Intent(MicturesActivity.this, ProductActivity.class);
                    startActivity(intent);
                }

                // Released whether or not the screen was opened, so a stopped activity accepts
                // taps again when it returns.
                duringMovingToProductScreen = false;
                MbLog.i(clazz, "moveToProductScreen:onResponse", "end");
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                MbLog.e(clazz, "moveToProductScreen", "Error getting product: " + VolleyRequest.toString(error));
                stopProcessing();

                duringMovingToProductScreen = false;
            }
        });

    }


    /**
     * Fetches every micture together with the current server time and stores both in MicturesMgr;
     * MicturesAdapter.setupProcessingMicture reads that time for its elapsed-time text.
     */
    public void loadAllMicturesAndShowFoundOnes() {
        /*
         * load all mictures and then show the found ones.
         */
        Mobiliback.loadAllMictures(new MbServerListener<AllMicturesMsg>(){

            @Override
            public void onResponse(AllMicturesMsg allMicturesMsg) {
                MbLog.i(clazz, "loadAllMicturesAndShowFoundOnes", "mictures list: " + allMicturesMsg);

                // If the activity is no longer started, nothing from the response is stored.
                if (isStarted()) {
                    /*
                     * store the current server time,
                     */
                    int currentServerTimeInSeconds = allMicturesMsg.getCurrentServerTimeInSeconds();
                    MicturesMgr.setCurrentServerTimeInSeconds(currentServerTimeInSeconds);


                    /*
                     * store the mictures.
                     */
                    List<Micture> allMictures = allMicturesMsg.getAllMictures();
                    MicturesMgr.saveAllMictures(allMictures);

                    // Reads back from MicturesMgr rather than filtering the response, so the grid
                    // shows the stored found mictures.
                    List<Micture> allFoundMictures = MicturesMgr.loadAllMictures(MictureStatus.found);
                    RecyclerView micturesRv = (RecyclerView) findViewById(R.id.mbuy_mictures);
                    MicturesAdapter adapter = (MicturesAdapter) micturesRv.getAdapter();
                    adapter.setMictures(allFoundMictures);

                    stopProcessing();
                    // Needed because setMictures only swaps the list reference.
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                MbLog.e(clazz, "loadAllMicturesAndShowFoundOnes", "An error occurred" + VolleyRequest.toString(error));
                stopProcessing();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();

        // The action bar up arrow is treated like the back key, so it also closes an enlarged
        // photo first.
        if (id == android.R.id.home) {
            onBackPressed();
            handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        ImageView enlargedPhoto = (ImageView) getViewById(R.id.mbuy_enlarged_photo);
        View mainContent = getViewById(R.id.mbuy_main_content);
        // Without the main content view the default back runs; the photo's alpha is only read when
        // that view exists.
        if (mainContent != null) {
            float enlargedPhotoAlpha = enlargedPhoto.getAlpha();
            float mainContentAlpha = mainContent.getAlpha();

            // The photo counts as showing once its fade-in is at least halfway: photo alpha 0.8
            // with content alpha 0.2 closes the photo, while photo alpha 0.3 takes the regular
            // back path.
            if ((enlargedPhotoAlpha >= 0.5) && (mainContentAlpha <= 0.5)){
                hideEnlargedPhoto();
            }
            else {
                /*
                 * if I arrived here from a notification, this is the first activity of the flow,
                 * move to main screen.
                 */
                boolean arrivedFromNotif = getIntent().getBooleanExtra(ARRIVED_FROM_NOTIF_KEY, false);
                // Here this screen started the flow, so there is no earlier screen of it to return
                // to.
                if (arrivedFromNotif){
                    UiUtils.moveToAnotherActivityAndFinish(this, MainActivity.class, true);
                }
                else {
                    super.onBackPressed();
                }
            }
        }
        else{
            super.onBackPressed();
        }
    }
}
