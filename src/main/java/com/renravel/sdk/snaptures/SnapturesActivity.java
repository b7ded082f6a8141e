/*
 * Lists the user's snaptures fetched from the server and handles actions on them. onCreate shows
 * the progress indicator and requests all snaptures. When the reply arrives, it hides the
 * indicator and binds the "products" list into a SnapturesAdapter with a linear layout and a swipe
 * listener. The public item handler puts the tapped product into a new order so
 * SnaptureViewActivity can read it, and the remove handler drops the row locally at once before
 * asking the server to delete it. The create button opens the tour screen.
 */
package com.renravel.sdk.snaptures;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.renravel.sdk.R;
import com.renravel.sdk.common.Mobiliback;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.core.FlowMgr;
import com.renravel.sdk.core.MbAnalytics;
import com.renravel.sdk.core.MbEvent;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.core.gui.BaseFlowActivity;
import com.renravel.sdk.networking.MbServerListener;

import java.util.List;
import java.util.Map;

public class SnapturesActivity extends BaseFlowActivity 
{

	private static final Class<?> clazz = SnapturesActivity.class;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mbuy_activity_snaptures);

		String screenTitle = AppConfig.mbText("mbuy_snaptures_list_screen_title");
		
		setActionBar(screenTitle, true);

		setupTexts();
		
		progressBar = (ProgressBar) getViewById(R.id.mbuy_progress_bar);
		
		// Paired with stopProcessing in both server callbacks, so the indicator ends on success
		// and on error.
		startProcessing();
		
		loadAllSnaptures();

		setupCreateNewSnaptureButton();

	}

	private void setupTexts()
	{
		AppConfig.assignMbText(this, R.id.mbuy_create_new_snapture, "mbuy_snaptures_add_a_new");
	}
	
	private void setupCreateNewSnaptureButton() {
		View button = getViewById(R.id.mbuy_create_new_snapture);

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MbAnalytics.log(MbEvent.Type.UserClickOnCreateSnapture, false);

				FlowMgr.setActivityNameNotToFinishFuture(SnapturesActivity.class.getSimpleName());
				
				startActivity(new Intent(SnapturesActivity.this, SnaptureTourActivity.class));
			}
		});

	}

	private void loadAllSnaptures() 
	{
		MbLog.i(clazz, "loadAllSnaptures", "start");
		
		MbServerListener<Map<String, List<Product>>> listener = new MbServerListener<Map<String, List<Product>>>() {

			@Override
			public void onResponse(Map<String, List<Product>> response) 
			{
				MbLog.i(clazz, "loadAllSnaptures:onResponse", "start. response: " + response);
				
				stopProcessing();
				
				// A reply without a "products" key yields null, which the adapter reports as zero
				// items.
				final List<Product> snaptures = response.get("products");
				
				showSnaptures(snaptures);
			}

			@Override
			public void onErrorResponse(VolleyError error) 
			{
				MbLog.i(clazz, "loadAllSnaptures:onErrorResponse", "start. error: " + error);
				
				// On error no adapter is set, so the list shows no rows.
				stopProcessing();
			}
		};
		
		Mobiliback.loadAllSnaptures(listener);
		
	}

	/**
	 * Builds a new adapter on each call, and the adapter keeps this same list object, so later
	 * removals edit it in place.
	 */
	private void showSnaptures(List<Product> snaptures) {
		RecyclerView snapturesRv = (RecyclerView) getViewById(R.id.mbuy_snaptures);

		SnapturesAdapter snapturesAdapter = new SnapturesAdapter(snaptures);

		snapturesRv.setAdapter(snapturesAdapter);

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

		snapturesRv.setLayoutManager(linearLayoutManager);

		SwipeGestureListener gestureListener = new SwipeGestureListener(this);
		
		// Touch events on the whole list go to a SwipeGestureListener built with this activity.
		snapturesRv.setOnTouchListener(gestureListener);

	}

	/**
	 * A null item is ignored. Otherwise a new order is started and given the product before
	 * SnaptureViewActivity opens, since that screen reads the product through
	 * Renravel.getProduct().
	 */
	public synchronized void onItemClickHandler(View snaptureItem) 
	{
		MbLog.i(clazz, "onItemClickHandler", "start");

		if (snaptureItem != null) 
		{
			Product snapture = parseSnapture(snaptureItem);
			
			getRenravel().startNewOrder();

			getRenravel().getOrder().setProduct(snapture);

			startActivity(new Intent(this, SnaptureViewActivity.class));

		}
		
		MbLog.i(clazz, "onItemClickHandler", "end");
	}

	/**
	 * Removes the row from the screen first and from the server second. A server failure is only
	 * logged, and the row is not restored. The row must be laid out, since the result of
	 * findViewByPosition is used directly.
	 */
	public void onRemoveItemClickHandler(final int itemPosition) 
	{
		MbLog.i(clazz, "onRemoveItemClickHandler", "start");
		
		final RecyclerView snapturesRv = (RecyclerView) findViewById(R.id.mbuy_snaptures);
		
		RecyclerView.LayoutManager layoutManager = snapturesRv.getLayoutManager();
		
		View snaptureView = layoutManager.findViewByPosition(itemPosition);
		
		snaptureView.setVisibility(View.INVISIBLE);
		
		final SnapturesAdapter snapturesAdapter = (SnapturesAdapter) snapturesRv.getAdapter();
		
		Product snapture = snapturesAdapter.getSnapture(itemPosition);
		
		// Removing from the adapter's list shifts every later item up one index.
		final int newSnapturesCount = snapturesAdapter.removeSnapture(itemPosition);
		
		snapturesRv.removeView(snaptureView);
		
		snapturesAdapter.notifyItemRemoved(itemPosition);
		
		removeSnaptureInServer(snapture);
    	
		// After 400 ms, rebinds the rows from itemPosition to the end so they match the shortened
		// list. For example, removing index 1 from 5 items leaves 4, so 3 rows (indexes 1 to 3)
		// are rebound.
		Handler handler = new Handler();
		
		handler.postDelayed(new Runnable() 
    	{
			@Override
			public void run() 
			{
				snapturesAdapter.notifyItemRangeChanged(itemPosition, newSnapturesCount - itemPosition);
			}
		}, 400);
		
		MbLog.i(clazz, "onRemoveItemClickHandler", "end");
		
	}

	/**
	 * Sends only the product id, and the listener just logs the outcome.
	 */
	private void removeSnaptureInServer(Product snapture)
	{

		int snaptureId = snapture.getId();
		
		MbLog.i(clazz, "removeSnaptureInServer", "removing snaptureId: " + snaptureId);
		
		MbServerListener<String> listener = new MbServerListener<String>() {

			@Override
			public void onResponse(String response)
			{
				MbLog.i(clazz, "removeSnaptureInServer:onResponse", "response: " + response);
			}

			@Override
			public void onErrorResponse(VolleyError error)
			{
				MbLog.i(clazz, "removeSnaptureInServer:onErrorResponse", "error: " + error);
			}
			
		};
		
		Mobiliback.deleteSnapture(snaptureId, listener);
		
	}

	private Product parseSnapture(View snaptureItem)
	{
		RecyclerView snapturesRv = (RecyclerView) findViewById(R.id.mbuy_snaptures);

		Product result = parseSnapture(snapturesRv, snaptureItem);
		
		return result;
		
	}

	/**
	 * The view's adapter position is used as the index into the adapter's list.
	 */
	private Product parseSnapture(RecyclerView rv, View snaptureItem)
	{
		
		int itemPosition = rv.getChildAdapterPosition(snaptureItem);
		
		SnapturesAdapter snapturesAdapter = (SnapturesAdapter) rv.getAdapter();
		
		List<Product> snaptures = snapturesAdapter.getSnaptures();
		
		Product result = snaptures.get(itemPosition);
		
		MbLog.i(clazz, "parseSnapture", "snapture: " + result);
		
		return result;
		
	}

}
