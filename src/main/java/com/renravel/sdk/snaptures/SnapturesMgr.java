/*
 * Holds two shared drafts, existingSnapture and newSnapture, as static fields that screens fill in
 * before upload. sendSnapture uploads a draft and, when the existing draft has been created, tags
 * the upload with the current product's id. Outcomes are reported only through logs and analytics
 * events.
 */
package com.renravel.sdk.snaptures;

import com.android.volley.VolleyError;
import com.renravel.sdk.common.Mobiliback;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.core.MbAnalytics;
import com.renravel.sdk.core.MbEvent;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.networking.MbServerListener;

import org.json.JSONObject;

public class SnapturesMgr {
	
	private static final Class<?> clazz = SnapturesMgr.class;
	
	/**
	 * A non-null value marks an edit of the current product, and nothing in this class sets it
	 * back to null.
	 */
	public static Snapture existingSnapture = null;
	
	public static Snapture newSnapture = null;

	public static void initExistingSnapture() 
	{
		existingSnapture = new Snapture();
	}

	public static void initNewSnapture() 
	{
		newSnapture = new Snapture();
	}

	/**
	 * Uploads newSnapture, not existingSnapture.
	 */
	public static void sendSnapture() 
	{
		sendSnapture(newSnapture);
	}

	/**
	 * A product id is sent only when existingSnapture is non-null, and it is read from
	 * Renravel.getProduct() at send time, not from the snapture. A null id means the upload
	 * carries no id.
	 */
	public static void sendSnapture(Snapture snapture) 
	{
		
		MbLog.i(clazz, "sendSnapture", "start");
		
		Integer productId = null;
		
		if (existingSnapture != null)
		{
			Product product = Renravel.getProduct();
			
			productId = product.getId();
		}
		
		MbServerListener<JSONObject> listener = new MbServerListener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) 
			{
				MbLog.i(clazz, "sendSnapture", "response: " + response);
				
				// The reply is parsed into a Product only to read the id for the success event.
				Product product = Product.productFrom(response);
				
				int snaptureId = product.getId();
				
				MbAnalytics.log(MbEvent.Type.ExpSnaptureSubmitSuccess, false, MbEvent.Key.productId, snaptureId);

			}

			@Override
			public void onErrorResponse(VolleyError error) 
			{
				MbLog.e(clazz, "sendSnapture", "error: " + error);
				
				MbAnalytics.log(MbEvent.Type.ExpSnaptureSubmitFail, false);
				
			}
		};
		
		Mobiliback.uploadSnapture(snapture, productId, listener);
		
		MbLog.i(clazz, "sendSnapture", "end");

	}

}
