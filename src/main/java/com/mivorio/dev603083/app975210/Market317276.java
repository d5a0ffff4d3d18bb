/*
 * Opens the store page named by a string resource, using the Amazon app store, an alternate market
 * or Google Play depending on the build, and passes a web URL alongside each market URI.
 */
package com.mivorio.dev603083.app975210;

import android.content.Context;
import android.widget.Toast;

public class Market317276 {

	public void runIntent(Context context) {
		String marketPath = context.getApplicationContext().getResources().getString(R.string.Market317276_sublink);
		
		if (MarketUtils.isAmazonBuild()) {
			
			// Look up the Amazon app id for the market path
			String appId = MarketUtils.getAmazonAppId(marketPath);
			// An empty id means no Amazon mapping exists for this path, so only a toast is shown.
			if (appId.length() > 0) {
				// Send to Amazon App Store.
				MarketUtils.openMarketUri(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
			} else {
	            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();				
			}
		} else if (MarketUtils.usesAlternateMarket()) {
			String appPath = MarketUtils.getAlternateMarketUri(context, marketPath);
			// A null or empty path opens nothing, and no message is shown.
			if (appPath != null && !appPath.equals("")) {
				MarketUtils.openMarketUri(context, appPath, appPath);
			}
		} else {
			String path = "http://play.google.com/store/";
			if (marketPath.startsWith("details?") || marketPath.startsWith("developer?")) {
				path += "apps/" + marketPath;
			} else if (marketPath.startsWith("dev?")) {
				path = "https://play.google.com/store/apps/" + marketPath;
			} else {
				path += marketPath;
			}
			// The market URI always uses the unmodified resource path.
			MarketUtils.openMarketUri(context, "market://" + marketPath, path);
		}
	}
}
