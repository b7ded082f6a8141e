/*
 * Builds a read-only detail screen for the product held by Renravel.getProduct(), which each setup
 * method that needs it reads again instead of keeping a copy. onCreate fills the layout in a fixed
 * order: texts, share hookup, edit button, image, title, price and description, link button,
 * contributor, snaps count, and then a page-view event. Editing and analytics both compare the
 * contributor's identifier with the app instance identifier, so the owner gets an edit button and
 * the owner's own visits are not logged. Tapping the loaded image cross-fades to a full-size copy,
 * and a tap on that copy or the back key fades back.
 */
package com.renravel.sdk.snaptures;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.common.ShareHandler;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.core.MbAnalytics;
import com.renravel.sdk.core.MbEvent;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.core.gui.BaseFlowActivity;
import com.renravel.sdk.model.Contributor;
import com.renravel.sdk.model.MediaAsset;
import com.renravel.sdk.screens.initiation.MainActivity;
import com.renravel.sdk.screens.splashandtour.SplashActivity;
import com.renravel.sdk.utils.MbUtils;
import com.renravel.sdk.utils.UiUtils;
import com.renravel.sdk.view.AutoLoadImagePresenter;

import java.util.List;

/**
 * Shows the product from Renravel.getProduct() as a snapture: image, title, price, description,
 * contributor and snaps count, with edit, share and visit-link actions.
 */
public class SnaptureViewActivity extends BaseFlowActivity 
{

	/**
	 * Class tag passed to every MbLog call in this activity.
	 */
	public static final Class<?> clazz = SnaptureViewActivity.class;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		MbLog.i(clazz, "onCreate", "start");
		
		setContentView(R.layout.mbuy_activity_snapture_view);
		
		setActionBar("", true);
		
		setupTexts();
		
		// Assigns the progress bar field inherited from BaseFlowActivity.
		progressBar = (ProgressBar) getViewById(R.id.mbuy_progress_bar);
		
		ShareHandler.setupShareApp(this);
		
		// Runs before setupSnaptureDetails starts the image load, which is harmless because the
		// edit listener reads the presenter's bitmap only when tapped.
		setupEditSnapture();
		
		setupSnaptureDetails();
		
		setupEnlargePhoto();
		
		setupCtaButton();
		
		setupContributor();
		
		setupSnapsCount();
		
		setupDescription();
		
		// Logged only when the viewer did not contribute the product; see sendEvent.
		sendEvent(MbEvent.Type.ExpSnapturePage);
		
	}

	private void setupTexts()
	{
		AppConfig.assignMbText(this, R.id.mbuy_snapture_description_title, "mbuy_generic_description_caps");
		AppConfig.assignMbText(this, R.id.mbuy_edit_button, "mbuy_generic_edit_caps");
		AppConfig.assignMbText(this, R.id.mbuy_share_button, "mbuy_generic_share");
		AppConfig.assignMbText(this, R.id.mbuy_cta_button, "mbuy_snaptures_details_visit");
	}
	
	/**
	 * Only the presenter's inner image view gets the tap listener. Each tap that finds a loaded
	 * bitmap shows the enlarged copy and puts a one-shot listener on it that hides it again and
	 * then clears itself.
	 */
	private void setupEnlargePhoto() 
	{
		AutoLoadImagePresenter presenter = (AutoLoadImagePresenter) getViewById(R.id.mbuy_snapture_display_image);
		
		final ImageView iv = presenter.getImageView();
		
		iv.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View view)
			{
				MbLog.i(clazz, "setupPhotos-onClick", "start");
				
				// The image view holds a BitmapDrawable only once the presenter has loaded the
				// image. Before that the tap does nothing.
				if (!(iv.getDrawable() instanceof BitmapDrawable))
				{
					return;
				}
				
				BitmapDrawable drawable = (BitmapDrawable) iv.getDrawable();
				
				Bitmap bitmap = drawable.getBitmap();
				
				showEnlargedImage(bitmap);
				
				// The close listener is attached again on each open, because hideEnlargedPhoto
				// removes it.
				final ImageView enlargedPhoto = (ImageView) getViewById(R.id.mbuy_enlarged_photo);
				
				enlargedPhoto.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						hideEnlargedPhoto();
						
						// Repeats the clearing done in hideEnlargedPhoto, so the enlarged view
						// takes no taps until the next open.
						enlargedPhoto.setOnClickListener(null);
					}
					
				});
				
			}
			
		});
		
	}

	/**
	 * Logs eventType with the product id unless the contributor identifier equals this app
	 * instance's identifier. With no contributor the identifier is null, equals(null) is false,
	 * and the event is logged. getAppInstanceIdentifier() must not return null, since equals is
	 * called on it.
	 */
	private void sendEvent(MbEvent.Type eventType)
	{

		Product product = Renravel.getProduct();
		
		Contributor contributor = product.getContributor();
		
		// A product may have no contributor
		String contributorIdentifier = contributor == null ? null : contributor.getIdentifier();
		
		String appInstanceIdentifier = Renravel.getInstance().getAppInstanceIdentifier();
		
		if (!appInstanceIdentifier.equals(contributorIdentifier))
		{
			int snaptureId = product.getId();
			
			MbAnalytics.log(eventType, false, MbEvent.Key.productId, snaptureId);
		}
		
	}

	/**
	 * Only toggles visibility, and the text itself is set in setupSnaptureDetails.
	 * TextUtils.isEmpty treats both null and "" as empty, and in either case the heading is hidden
	 * along with the body.
	 */
	private void setupDescription()
	{
		View descriptionTitleView = getViewById(R.id.mbuy_snapture_description_title);
		
		View descriptionView = getViewById(R.id.mbuy_snapture_description);
		
		Product product = Renravel.getProduct();
		
		String description = product.getDescription();
		
		if (TextUtils.isEmpty(description))
		{
			descriptionTitleView.setVisibility(View.GONE);
			
			descriptionView.setVisibility(View.GONE);
		}
		else
		{
			descriptionTitleView.setVisibility(View.VISIBLE);
			
			descriptionView.setVisibility(View.VISIBLE);
		}
		
	}

	private void setupContributor() {
		
		TextView contributorTv = (TextView) getViewById(R.id.mbuy_contributor);
		
		Product product = Renravel.getProduct();
		
		Contributor contributor = product.getContributor();
		
		if (contributor == null)
		{
			contributorTv.setVisibility(View.GONE);
			
			View contributorUserIcon = getViewById(R.id.mbuy_user_icon);
			
			contributorUserIcon.setVisibility(View.GONE);
		}
		else
		{
			String nickname = contributor.getNickname();
			
			if (TextUtils.isEmpty(nickname))
			{
				contributorTv.setVisibility(View.GONE);
			
				View contributorUserIcon = getViewById(R.id.mbuy_user_icon);
				
				contributorUserIcon.setVisibility(View.GONE);
			}
			else
			{
				
				String nicknameStr = "@" + nickname;
				
				if ( ! TextUtils.isEmpty(nicknameStr))
				{
					contributorTv.setText(nicknameStr);
				}
				
			}
			
			
		}
		
		
	}

	/**
	 * Joins the count and the configured caption with one space, so 12 with a caption of SNAPS
	 * gives "12 SNAPS".
	 */
	private void setupSnapsCount() {

		TextView snapsCountTv = (TextView) getViewById(R.id.mbuy_snaps_count);
		
		Product product = Renravel.getProduct();
		
		int snapsCount = product.getSnapsCount();
		
		String snapsText = AppConfig.mbText("mbuy_generic_snaps_caps");
		
		String snapsCountStr = snapsCount + " " + snapsText;
		
		snapsCountTv.setText(snapsCountStr);
		
	}

	/**
	 * With no snapture URL the button is hidden and gets no listener. Otherwise a tap logs
	 * UserClickSnaptureLink, under the same owner check in sendEvent, and opens the URL captured
	 * when the screen was built.
	 */
	private void setupCtaButton() {

		final View ctaButton = getViewById(R.id.mbuy_cta_button);
		
		Product product = Renravel.getProduct();
		
		final String snaptureUrl = product.getSnaptureUrl();
		
		if (TextUtils.isEmpty(snaptureUrl))
		{
			ctaButton.setVisibility(View.GONE);
		}
		else
		{
			ctaButton.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View view) 
				{
					
		    		sendEvent(MbEvent.Type.UserClickSnaptureLink);
		    		
					MbUtils.moveToUrl(SnaptureViewActivity.this, snaptureUrl);
					
				}
				
			});
			
		}
		
	}

	/**
	 * Uses the same ownership test as sendEvent, but here a match enables editing. Non-owners get
	 * INVISIBLE rather than GONE, so the button keeps its space in the layout.
	 */
	private void setupEditSnapture()
	{
		final Product product = Renravel.getProduct();

		Contributor contributor = product.getContributor();
		
		// A product may have no contributor
		String contributorIdentifier = contributor == null ? null : contributor.getIdentifier();
		
		String appInstanceIdentifier = Renravel.getInstance().getAppInstanceIdentifier();
		
		TextView editButton = (TextView) getViewById(R.id.mbuy_edit_button);
		
		// Without a contributor, contributorIdentifier is null, so that case takes the
		// hidden-button branch.
		if ( appInstanceIdentifier.equals(contributorIdentifier) )
		{
			
			editButton.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v)
				{
					int snaptureId = product.getId();

					MbAnalytics.log(MbEvent.Type.UserClickOnEditSnapture, false, MbEvent.Key.productId, snaptureId);
						
					// Resets both shared drafts in SnapturesMgr, and createNewSnapture then resets
					// existingSnapture again and fills it. A non-null existingSnapture is what
					// makes SnapturesMgr.sendSnapture attach this product's id to the upload.
					SnapturesMgr.initExistingSnapture();
						
					SnapturesMgr.initNewSnapture();
						
					createNewSnapture();
	
					// Opened only after both drafts are set up.
					startActivity(new Intent(SnaptureViewActivity.this, DefineSnaptureActivity.class));
					
				}
				
			});
			
		}
		else
		{
			editButton.setVisibility(View.INVISIBLE);
		}
		
	}

	/**
	 * Copies the current product into a fresh SnapturesMgr.existingSnapture. The price is the raw
	 * double as text, not the formatted price shown on screen: 19.5 becomes "19.5", 20 becomes
	 * "20.0", and a missing price stays null. The image is whatever bitmap the presenter holds at
	 * tap time.
	 */
	private void createNewSnapture()
	{
		Product product = Renravel.getProduct();
		
		String price = null;
		
		Double sellPrice = product.getSellPrice();
		
		if (sellPrice != null)
		{
			price = Double.toString(sellPrice.doubleValue());
		}
		
		String title = product.getName();
		
		String url = product.getSnaptureUrl();
		
		String description = product.getDescription();
		
		AutoLoadImagePresenter imagePresenter = (AutoLoadImagePresenter) getViewById(R.id.mbuy_snapture_display_image);

		Bitmap displayImage = imagePresenter.getBitmap();
		
		SnapturesMgr.initExistingSnapture();
		
		SnapturesMgr.existingSnapture.setTitle(title);
		
		SnapturesMgr.existingSnapture.setPrice(price);
		
		SnapturesMgr.existingSnapture.setUrl(url);
		
		SnapturesMgr.existingSnapture.setDescription(description);
		
		SnapturesMgr.existingSnapture.setDisplayImage(displayImage);
		
	}

	/**
	 * Requires the product to have at least one media asset, and only the first is displayed,
	 * cropped to fill its view.
	 */
	private void setupSnaptureDetails() {

		Product product = Renravel.getProduct();
		
		String title = product.getName();
		
		String description = product.getDescription();
		
		List<MediaAsset> mediaAssets = product.getMediaAssets();
		
		MediaAsset mediaAsset = mediaAssets.get(0);

		{
			AutoLoadImagePresenter imagePresenter = (AutoLoadImagePresenter) getViewById(R.id.mbuy_snapture_display_image);
			
			imagePresenter.handleImageUrl(mediaAsset.url);
			
			imagePresenter.configScaleType(ImageView.ScaleType.CENTER_CROP);

		}
		
		{
			TextView titleTv = (TextView) getViewById(R.id.mbuy_snapture_title);
			
			titleTv.setText(title);
			
		}

		Double sellPrice = product.getSellPrice();
		
		{

			TextView priceTv = (TextView) getViewById(R.id.mbuy_snapture_price);

			// A null sell price hides the price row. When a price is present, the product's own
			// formatted string is shown rather than the raw number.
			if (sellPrice == null)
			{
				priceTv.setVisibility(View.GONE);
			}
			else
			{
				String sellFormattedPrice = product.getSellFormattedPrice();
				
				priceTv.setText(sellFormattedPrice);
			}
			
		}

		{

			TextView descriptionTv = (TextView) getViewById(R.id.mbuy_snapture_description);

			descriptionTv.setText(description);
			
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mbuy_menu, menu);
		return true;
	}

	/**
	 * Cross-fades with the same 300 duration argument both ways: the main content fades out while
	 * the enlarged view, now holding the tapped bitmap, fades in. onBackPressed relies on the
	 * resulting alpha values to tell that the enlarged view is showing.
	 */
	private void showEnlargedImage(Bitmap bitmap) {
		
		MbLog.i(clazz, "showEnlargedImage", "start");

		UiUtils.fade(this, R.id.mbuy_main_content, 300, false, 0);
		
		ImageView pic = (ImageView) getViewById(R.id.mbuy_enlarged_photo);
				
		pic.setImageBitmap(bitmap);
		
		UiUtils.fade(this, R.id.mbuy_enlarged_photo, 300, true, 0);
		
	}

	/**
	 * Reverses showEnlargedImage: it clears the close listener, hides the enlarged view and fades
	 * the main content back in.
	 */
	private void hideEnlargedPhoto() {
		
		MbLog.i(clazz, "hideEnlargedPhoto", "start");
		
		ImageView enlargedPhoto = (ImageView) getViewById(R.id.mbuy_enlarged_photo);

		enlargedPhoto.setOnClickListener(null);
		
		enlargedPhoto.setVisibility(View.GONE);
		
		UiUtils.fade(this, R.id.mbuy_main_content, 300, true, 0);
		
		UiUtils.fade(this, R.id.mbuy_enlarged_photo, 300, false, 0);
		
	}
	
	/**
	 * Back closes the enlarged photo first. It counts as open when its alpha is 0.5 or above and
	 * the main content's is 0.5 or below, so mid-fade values of 0.6 and 0.4 count as open.
	 * Otherwise, on a deep-link entry the link is cleared and the app moves to MainActivity,
	 * finishing this screen, and only after that does the normal back run.
	 */
	@Override
	public void onBackPressed() 
	{
		ImageView enlargedPhoto = (ImageView) getViewById(R.id.mbuy_enlarged_photo);
		
		View mainContent = getViewById(R.id.mbuy_main_content);
		
		float enlargedPhotoAlpha = enlargedPhoto.getAlpha();
		
		float mainContentAlpha = mainContent.getAlpha();
		
		if ( (enlargedPhotoAlpha >= 0.5) && (mainContentAlpha <= 0.5) )
		{
			hideEnlargedPhoto();
		}
		else if (SplashActivity.isDeeplinkSet())
		{
			SplashActivity.resetDeepLinks();
			
			UiUtils.moveToAnotherActivityAndFinish(this, MainActivity.class);
		}
		else
		{
			super.onBackPressed();
		}
		
	}
	
}
