/*
 * Runs the screen where the user defines a snapture: an IR image, a display image, a title, price,
 * URL and description, then publishes it. Values are read from and written to the static
 * SnapturesMgr: existingSnapture, when set, prefills the display image and text fields, and
 * newSnapture collects the IR image, the display image and, on publish, the four text fields.
 * Tapping an image swaps the form for a full-screen copy with an edit button. imageTypeForEdit
 * records which image is shown, and showBackTheMainView clears it and swaps back. A new IR image
 * comes through ChooseImageHelper into handleNewImage, and a new display image comes from a direct
 * gallery pick handled in onActivityResult. The publish button is enabled only while the title is
 * filled and the display image view holds a drawable.
 */
package com.renravel.sdk.snaptures;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.core.gui.BaseFlowActivity;
import com.renravel.sdk.core.gui.ThreeButtonsDialogFragment;
import com.renravel.sdk.model.MediaAsset;
import com.renravel.sdk.utils.UiUtils;
import com.renravel.sdk.view.AutoLoadImagePresenter;

public class DefineSnaptureActivity extends BaseFlowActivity implements ThreeButtonsDialogFragment.DialogListener, ChooseImageHelper.OnImageChosen {

    private ChooseImageHelper chooseImageHelper;

    private enum ImageType {
        ir, display
    }

    ;

    /**
     * Request code for the display-image gallery pick. onActivityResult treats it, and any other
     * code the helper does not own, as a new display image.
     */
    private static final int GALLERY_DISPLAY_ACTIVITY_RESULT = 4009;
    /**
     * Null while the form is shown. It is set to ir or display when an image is tapped, and
     * showBackTheMainView resets it to null. onBackPressed reads it to decide whether back leaves
     * the screen or only closes the full-screen image.
     */
    private ImageType imageTypeForEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mbuy_activity_snapture_define);
        setActionBar(AppConfig.mbText("mbuy_snaptures_define_screen_title"), true);
        setupTexts();
        progressBar = (ProgressBar) getViewById(R.id.mbuy_progress_bar);
        chooseImageHelper = new ChooseImageHelper(this);
        setupIrImage();
        setupDisplayImage();
        setupAddDisplayImage();
        setupDetails();
        setupCtaButton();
        setupEditButton();

        // Sets the button's starting state here because the watcher below is added after
        // setupDetails fills the title, so that prefill fires no watcher event.
        enableDisableCtaButton();
        // enable/disable the CTA button whenever the title text change
        EditText titleTv = (EditText) getViewById(R.id.mbuy_snapture_define_title);
        titleTv.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                enableDisableCtaButton();
            }
        });
    }

    private void setupTexts() {
        AppConfig.assignMbText(this, R.id.mbuy_generic_description, "mbuy_generic_description");
        AppConfig.assignMbText(this, R.id.mbuy_edit, "mbuy_generic_edit_caps");
        AppConfig.assignMbText(this, R.id.mbuy_snapture_send, "mbuy_generic_publish_caps");
        AppConfig.assignMbText(this, R.id.mbuy_generic_title_mandatory, "mbuy_generic_title_mandatory");
        AppConfig.assignMbText(this, R.id.mbuy_generic_url_caps, "mbuy_generic_url_caps");
        AppConfig.assignMbText(this, R.id.mbuy_bar_title_tv, "mbuy_snaptures_define_screen_title");

        AppConfig.assignMbText(this, R.id.mbuy_snaptures_define_ir_image_title, "mbuy_snaptures_define_ir_image_title");
        AppConfig.assignMbText(this, R.id.mbuy_snaptures_define_display_image_title, "mbuy_snaptures_define_display_image_title");
        AppConfig.assignMbText(this, R.id.mbuy_snapture_define_add_display_image, "mbuy_snaptures_define_display_image_add");
        AppConfig.assignMbHint(this, R.id.mbuy_snapture_define_title, "mbuy_snaptures_define_name_hint");
        AppConfig.assignMbText(this, R.id.mbuy_snaptures_define_price_title, "mbuy_snaptures_define_price_title");
        AppConfig.assignMbHint(this, R.id.mbuy_snapture_define_price, "mbuy_snaptures_define_price_hint");
        AppConfig.assignMbHint(this, R.id.mbuy_snapture_url, "mbuy_snaptures_define_url_hint");
        AppConfig.assignMbHint(this, R.id.mbuy_snapture_description, "mbuy_snaptures_define_description_hint");
    }

    private void setupEditButton() {
        View editButton = getViewById(R.id.mbuy_edit);
        // The edit button is only visible while an image is shown full screen, so imageTypeForEdit
        // is set whenever it can be tapped.
        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                editImage();// the image type has already been on the 'imageTypeForEdit' variable
            }
        });
    }

    private void setupAddDisplayImage() {
        TextView addImageTv = (TextView) getViewById(R.id.mbuy_snapture_define_add_display_image);
        String text = AppConfig.mbText("mbuy_snaptures_define_display_image_add");
        SpannableString ss1 = new SpannableString(text);
        // Draws the first character at twice the normal size. The configured text must have at
        // least one character, or setSpan over 0..1 throws.
        ss1.setSpan(new RelativeSizeSpan(2f), 0, 1, 0);
        addImageTv.setText(ss1);
    }

    private void setupIrImage() {
        final AutoLoadImagePresenter irPresenter = (AutoLoadImagePresenter) getViewById(R.id.mbuy_snapture_presenter_ir_image);
        irPresenter.configScaleType(ImageView.ScaleType.CENTER_CROP);
        // SnaptureTourActivity stores the picked image here before launching this screen. When it
        // is null, the IR image is loaded from the product's IR asset URL instead.
        Bitmap image = SnapturesMgr.newSnapture.getIrImage();
        if (image == null) {
            // The callback is registered before the URL load starts so it is in place when loading
            // ends. It stores the loaded bitmap on existingSnapture.
            irPresenter.setOnFinishLoadingCallback(new AutoLoadImagePresenter.OnFinishLoadingCallback() {

                @Override
                public void onFinish() {
                    Bitmap bitmap = irPresenter.getBitmap();
                    SnapturesMgr.existingSnapture.setIrImage(bitmap);
                }
            });
            Product product = Renravel.getProduct();
            MediaAsset irAsset = product.getIrAsset();
            String url = irAsset.url;
            irPresenter.handleImageUrl(url);
        } else {
            irPresenter.showImage(image);
        }

        irPresenter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // While the image is still loading from its URL the view holds no BitmapDrawable,
                // and the tap does nothing.
                if (!(irPresenter.getImageView().getDrawable() instanceof BitmapDrawable)) {
                    return;
                }
                imageTypeForEdit = ImageType.ir;
                AutoLoadImagePresenter irImagePresenter = (AutoLoadImagePresenter) getViewById(R.id.mbuy_snapture_presenter_ir_image);
                ImageView iv = irImagePresenter.getImageView();
                Bitmap bitmap = ((BitmapDrawable) iv.getDrawable()).getBitmap();
                // Shows the IR bitmap full screen with the edit button and hides the form.
                // showBackTheMainView undoes all three changes.
                ImageView bigImage = (ImageView) getViewById(R.id.mbuy_big_image);
                bigImage.setImageBitmap(bitmap);
                bigImage.setVisibility(View.VISIBLE);
                View editButton = getViewById(R.id.mbuy_edit);
                editButton.setVisibility(View.VISIBLE);
                getViewById(R.id.mbuy_main_view).setVisibility(View.GONE);
            }
        });
    }

    /**
     * For the IR image this opens the helper's camera-or-gallery dialog, whose buttons arrive in
     * onPositiveClick and onNeutralClick. For the display image it opens the gallery directly with
     * GALLERY_DISPLAY_ACTIVITY_RESULT.
     */
    private void editImage() {
        if (imageTypeForEdit == ImageType.ir) {
            chooseImageHelper.showUploadDialog();
        } else {// display image
            selectFromGallery(GALLERY_DISPLAY_ACTIVITY_RESULT);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        chooseImageHelper = null;
    }

    /**
     * Positive button of the helper's upload dialog takes a photo, and the neutral button picks
     * from the gallery.
     */
    @Override
    public void onPositiveClick() {
        chooseImageHelper.takeImageFromCamera();
    }

    @Override
    public void onNeutralClick() {
        chooseImageHelper.selectFromGallery();
    }

    @Override
    public void onNegativeClick() {
        // nothing to do here.
    }

    private void setupDisplayImage() {

        AutoLoadImagePresenter displayImagePresenter = (AutoLoadImagePresenter) getViewById(R.id.mbuy_snapture_define_display_image);
        TextView addDisplayImageTv = (TextView) getViewById(R.id.mbuy_snapture_define_add_display_image);

        displayImagePresenter.configScaleType(ImageView.ScaleType.CENTER_CROP);
        // A non-null existingSnapture means editing, so the presenter replaces the "add" prompt
        // and shows the stored display image.
        if (SnapturesMgr.existingSnapture != null) {//editing an exist snapture
            displayImagePresenter.setVisibility(View.VISIBLE);
            addDisplayImageTv.setVisibility(View.INVISIBLE);

            /**
             * init the view to the exist snapture
             */
            Bitmap displayImage = SnapturesMgr.existingSnapture.getDisplayImage();
            if (displayImage == null) {
                Product product = Renravel.getProduct();
                // Without a stored display image, the product's first media asset is loaded. The
                // list must hold at least one entry, or get(0) throws.
                MediaAsset mediaAsset = product.mediaAssets.get(0);
                displayImagePresenter.handleImageUrl(mediaAsset.url);
            } else {
                displayImagePresenter.showImage(displayImage);
            }
        } else {//add a new snapture
            // For a new snapture the presenter stays invisible and empty, so isDisplayImageFilled
            // is false and publish stays disabled until a gallery pick.
            displayImagePresenter.setVisibility(View.INVISIBLE);
            addDisplayImageTv.setVisibility(View.VISIBLE);
        }

        // Both the presenter and the "add" prompt share one listener, so either tap goes full
        // screen when a bitmap exists and otherwise straight to the gallery.
        setOnClickListenerToUploadDisplayImage(displayImagePresenter);// if clicked, enter 'edit' mode
        setOnClickListenerToUploadDisplayImage(addDisplayImageTv);// if clicked, enter 'edit' mode
    }

    // if clicked, show the image as full screen
    private void setOnClickListenerToUploadDisplayImage(final View view) {
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Set before the branch, so even the direct-to-gallery path leaves
                // imageTypeForEdit as display until a RESULT_OK restores the form.
                imageTypeForEdit = ImageType.display;
                AutoLoadImagePresenter displayImagePresenter = (AutoLoadImagePresenter) getViewById(R.id.mbuy_snapture_define_display_image);
                ImageView iv = displayImagePresenter.getImageView();
                Drawable drawable = iv.getDrawable();
                if (drawable != null) {
                    // Any non-null drawable here is cast to BitmapDrawable.
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap != null) { // we have a bitmap in the display, show the image
                        ImageView bigImage = (ImageView) getViewById(R.id.mbuy_big_image);
                        bigImage.setImageBitmap(bitmap);
                        bigImage.setVisibility(View.VISIBLE);
                        View editButton = getViewById(R.id.mbuy_edit);
                        editButton.setVisibility(View.VISIBLE);
                        getViewById(R.id.mbuy_main_view).setVisibility(View.GONE);
                    } else {// no bitmap, enter 'edit' mode
                        editImage();
                    }
                } else {// no bitmap, enter 'edit' mode
                    editImage();
                }
            }
        });
    }

    /**
     * Select an image from the gallery, so it can be used as the display image.
     * The chosen image is handled in onActivityResult.
     */
    private void selectFromGallery(int requestCode) {
        // ACTION_PICK on the external images collection; the result returns to onActivityResult
        // with the given code.
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto, requestCode);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // Only successful results are handled; a cancelled pick leaves the views and
        // imageTypeForEdit as they were.
        if (resultCode == Activity.RESULT_OK) {
            // Restores the form before the new image is shown, and clears imageTypeForEdit.
            showBackTheMainView();
            // Extracted for every request code but only used in the display branch. The IR branch
            // lets the helper extract its own image.
            Bitmap image = ChooseImageHelper.extractImageFromIntent(this, requestCode, resultIntent);
            // The camera and gallery codes go to chooseImageHelper and reach the IR image through
            // handleNewImage. Every other code, including GALLERY_DISPLAY_ACTIVITY_RESULT, is
            // taken as a new display image.
            if (requestCode == ChooseImageHelper.CAMERA_ACTIVITY_RESULT || requestCode == ChooseImageHelper.GALLERY_ACTIVITY_RESULT) {//change the IR image
                chooseImageHelper.onActivityResult(requestCode, resultCode, resultIntent);
            } else {// change the display image
                AutoLoadImagePresenter displayImagePresenter = (AutoLoadImagePresenter) getViewById(R.id.mbuy_snapture_define_display_image);
                TextView addDisplayImageTv = (TextView) getViewById(R.id.mbuy_snapture_define_add_display_image);

                displayImagePresenter.setVisibility(View.VISIBLE);
                addDisplayImageTv.setVisibility(View.INVISIBLE);
                // The display image goes to newSnapture, not existingSnapture, so publish sends
                // the newly picked image.
                SnapturesMgr.newSnapture.setDisplayImage(image);
                displayImagePresenter.showImage(image);
            }
            enableDisableCtaButton();// the display image changed, so the 'enabling' of the CTA button should change also.
        }
    }

    private void setupDetails() {
        // Prefills the text fields only when editing. For a new snapture they keep their hints.
        if (SnapturesMgr.existingSnapture != null) {
            String title = SnapturesMgr.existingSnapture.getTitle();
            String price = SnapturesMgr.existingSnapture.getPrice();
            String url = SnapturesMgr.existingSnapture.getUrl();
            String description = SnapturesMgr.existingSnapture.getDescription();

            TextView titleTv = (TextView) getViewById(R.id.mbuy_snapture_define_title);
            TextView priceTv = (TextView) getViewById(R.id.mbuy_snapture_define_price);
            TextView urlTv = (TextView) getViewById(R.id.mbuy_snapture_url);
            TextView descriptionTv = (TextView) getViewById(R.id.mbuy_snapture_description);

            titleTv.setText(title);
            priceTv.setText(price);
            urlTv.setText(url);
            descriptionTv.setText(description);
        }
    }

    /**
     * The images are already on newSnapture when publish is tapped. The IR image comes from the
     * tour screen or handleNewImage, and the display image from onActivityResult.
     */
    private void setupCtaButton() {
        View ctaButton = getViewById(R.id.mbuy_snapture_send);
        ctaButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // saving all the field to the static SnapturesMgr.newSnapture variable
                EditText titleEt = (EditText) getViewById(R.id.mbuy_snapture_define_title);
                EditText priceEt = (EditText) getViewById(R.id.mbuy_snapture_define_price);
                EditText urlEt = (EditText) getViewById(R.id.mbuy_snapture_url);
                EditText descriptionEt = (EditText) getViewById(R.id.mbuy_snapture_description);

                String titleStr = titleEt.getText().toString();
                String priceStr = priceEt.getText().toString();
                String urlStr = urlEt.getText().toString();
                String descriptionStr = descriptionEt.getText().toString();
                SnapturesMgr.newSnapture.setTitle(titleStr);
                SnapturesMgr.newSnapture.setPrice(priceStr);
                SnapturesMgr.newSnapture.setUrl(urlStr);
                SnapturesMgr.newSnapture.setDescription(descriptionStr);

                // Publishing continues in UploadSnaptureDialogFragment, which reads the values
                // just stored on newSnapture.
                UploadSnaptureDialogFragment dialogFragment = new UploadSnaptureDialogFragment();
                dialogFragment.show(getFragmentManager(), null);
            }
        });
    }

    @Override
    public void handleNewImage(Bitmap image, Integer requestCode) {
        showBackTheMainView();
        SnapturesMgr.newSnapture.setIrImage(image);
        AutoLoadImagePresenter irImagePresenter = (AutoLoadImagePresenter) getViewById(R.id.mbuy_snapture_presenter_ir_image);
        irImagePresenter.showImage(image);
    }

    private void enableDisableCtaButton() {
        TextView ctaButton = (TextView) getViewById(R.id.mbuy_snapture_send);
        // Example: a title of "Shoes" with no display drawable gives false, so the button stays
        // disabled until an image is picked.
        boolean areAllMandatoryFieldsFilled = areAllMandatoryFieldsFilled();
        ctaButton.setEnabled(areAllMandatoryFieldsFilled);
    }

    private boolean areAllMandatoryFieldsFilled() {
        boolean isTitleFilled = UiUtils.isEditTextFilled(this, R.id.mbuy_snapture_define_title);
        boolean isDisplayImageFilled = isDisplayImageFilled();
        return isTitleFilled && isDisplayImageFilled;
    }

    /**
     * Any drawable counts as filled, including one loaded from an existing snapture's URL. Only a
     * missing view or missing drawable gives false.
     */
    private boolean isDisplayImageFilled() {
        boolean result = false;
        AutoLoadImagePresenter displayImage = (AutoLoadImagePresenter) getViewById(R.id.mbuy_snapture_define_display_image);
        ImageView imageView = displayImage.getImageView();
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is routed through onBackPressed, so it first closes a full-screen image before
        // leaving. Every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {// handle the action bar 'back'
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Leaves the screen only when no image is in full-screen or edit mode. Otherwise it just
        // restores the form.
        if (imageTypeForEdit == null) {
            super.onBackPressed();
        } else {
            showBackTheMainView();
        }
    }

    /**
     * Reverses the full-screen swap made by the image click listeners and resets imageTypeForEdit,
     * which marks the form as active again for onBackPressed.
     */
    private void showBackTheMainView() {
        getViewById(R.id.mbuy_edit).setVisibility(View.GONE);
        View bigImage = getViewById(R.id.mbuy_big_image);
        bigImage.setVisibility(View.GONE);
        getViewById(R.id.mbuy_main_view).setVisibility(View.VISIBLE);
        imageTypeForEdit = null;
    }

}
