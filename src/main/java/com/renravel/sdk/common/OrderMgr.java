/*
 * Picks the shipping line shown for an order: the configured self-pickup text when the order is a
 * self pickup, otherwise the order's own formatted shipping price.
 */
package com.renravel.sdk.common;

import com.renravel.sdk.common.tos.Order;
import com.renravel.sdk.core.appconfig.AppConfig;

public final class OrderMgr {
	public static String buildShippingPriceText(Order order){
		String shippingPriceText;
		if ( order.isSelfPickup() ) {
			shippingPriceText = AppConfig.mbText("mbuy_generic_self_pickup_option");
		} else {
			shippingPriceText = order.getShippingFormattedPrice();
		}
		return shippingPriceText;
	}
}
