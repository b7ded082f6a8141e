/*
 * Lets a flow screen share the current product as a Branch deep link. setupShareApp wires up the
 * share button, or hides it when AppConfig.isShareEnabled is false. A tap shows the processing
 * state, logs the click and calls shareWithBranchIo. That method tags a Branch object with the
 * product id and the consumer id and asks Branch for a short link. In Branch's callback it hands
 * the link to shareTheApp, which wraps it in a server URL from buildUrlToShare and opens the
 * system share chooser, and then it always calls the ShareCallback.
 */
package com.renravel.sdk.common;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.core.MbAnalytics;
import com.renravel.sdk.core.MbEnvConfig;
import com.renravel.sdk.core.MbEvent;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.core.gui.BaseActivity;
import com.renravel.sdk.core.gui.BaseFlowActivity;
import com.renravel.sdk.model.ConsumerData;
import com.renravel.sdk.model.ConsumerDataMgr;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

public final class ShareHandler {
    /**
     * Class passed to every MbLog call as the log source.
     */
    private static final Class<?> clazz = ShareHandler.class;

    public static void setupShareApp(final BaseFlowActivity baseFlowActivity) {
        TextView shareButton = (TextView) baseFlowActivity.getViewById(R.id.mbuy_share_button);
        if (!AppConfig.isShareEnabled) {
            shareButton.setVisibility(View.GONE);
        } else {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MbLog.i(clazz, "setupShareApp.onClick", "start");
                    // This startProcessing is paired with the stopProcessing in the callback.
                    // shareWithBranchIo calls that callback on both success and error, so the
                    // processing state does not stay on after a failed link request.
                    baseFlowActivity.startProcessing();
                    MbAnalytics.log(MbEvent.Type.UserClickShare, true);
                    shareWithBranchIo(baseFlowActivity, new ShareCallback() {
                        @Override
                        public void onBranchReturned() {
                            baseFlowActivity.stopProcessing();
                        }
                    });
                    MbLog.i(clazz, "setupShareApp.onClick", "end");
                }
            });
        }
    }

    /**
     * shareCallback must not be null, because onLinkCreate invokes it unconditionally once Branch
     * answers.
     */
    public static void shareWithBranchIo(final BaseActivity activity, final ShareCallback shareCallback) {
        MbLog.i(clazz, "shareWithBranchIo", "start");
        Product product = Renravel.getProduct();
        int productId = product.getId();
        String productIdStr = Integer.toString(productId);

        ConsumerData consumerData = ConsumerDataMgr.getConsumerData();
        String consumerDataId = consumerData.getId();

        // The metadata travels in the Branch link so that an opened link carries which product was
        // shared and by whom. The product id is sent as text, e.g. 42 becomes "42".
        BranchUniversalObject buo = new BranchUniversalObject()
                .addContentMetadata("productId", productIdStr)
                .addContentMetadata("sharerId", consumerDataId)
                .setTitle("Product Details");

        LinkProperties lp = new LinkProperties()
                .setFeature("sharing");

        // generateShortUrl answers through the listener rather than returning a value, so the
        // share UI and the callback both run from onLinkCreate, not from this method.
        buo.generateShortUrl(activity, lp, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String urlFromBranch, BranchError error) {
                MbLog.i(clazz, "onLinkCreate",
                        "start. urlFromBranch: "
                                + urlFromBranch + "  ,  " + "error: " + error);
                if (error == null) {
                    shareTheApp(activity, urlFromBranch);
                } else {
                    MbLog.e(clazz, "onLinkCreate", "error response from Branch.io: " + error);
                }
                // Runs after both branches so the caller can end its waiting state whatever the
                // outcome.
                shareCallback.onBranchReturned();
            }
        });
    }

    private static void shareTheApp(BaseActivity activity, String urlFromBranch) {
        MbLog.i(clazz, "shareTheApp", "start. urlFromBranch: " + urlFromBranch);

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        String shareSubject = AppConfig.mbText("mbuy_common_share_subject");
        i.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        String urlToShare = buildUrlToShare(urlFromBranch);
        MbLog.i(clazz, "shareTheApp", "urlToShare: " + urlToShare);
        i.putExtra(Intent.EXTRA_TEXT, urlToShare);

        // The link arrives asynchronously, so the activity may have stopped in the meantime. In
        // that case the chooser is skipped and the URL is only logged.
        if (activity != null && activity.isStarted()) {
            activity.startActivity(Intent.createChooser(i, "Download renraVel"));
        }

        MbLog.i(clazz, "shareTheApp", "end");
    }

    private static String buildUrlToShare(String urlFromBranch) {
        Product product = Renravel.getProduct();
        int productId = product.getId();
        ConsumerData consumerData = ConsumerDataMgr.getConsumerData();
        String consumerDataId = consumerData.getId();

        // e.g. product 42 and sharer "abc" give the server URL + "mb_share/product/42?connect=" +
        // the Branch link + "&client=android&sharerId=abc". The Branch link is appended exactly as
        // received.
        String mbShareBrandedBranchUrl = MbEnvConfig.getServerUrl() + "mb_share/product/" + productId + "?connect=" + urlFromBranch
                + "&client=android" + "&sharerId=" + consumerDataId;
        return mbShareBrandedBranchUrl;
    }

    /**
     * Single-method callback that tells the caller when the Branch request has finished, whether
     * or not a link was produced.
     */
    public interface ShareCallback {
        void onBranchReturned();
    }
}
