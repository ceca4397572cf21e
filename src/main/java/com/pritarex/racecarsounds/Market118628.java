/*
 * Opens the store listing named by the Market118628_sublink string resource, choosing the link
 * form from MarketLinks checks: an Amazon id, a looked-up link, or a market link with a web
 * fallback. Sublinks starting with details? or developer? get an extra apps path segment in that
 * fallback.
 */
package com.pritarex.racecarsounds;

import android.content.Context;
import android.widget.Toast;

public class Market118628 {
    public void runIntent(Context context) {
        Context appContext = context.getApplicationContext();
        String sublink = appContext.getResources().getString(R.string.Market118628_sublink);

        if (MarketLinks.isAmazonStore()) {
            String amazonid = MarketLinks.toAmazonPath(sublink);
            // An empty converted id means the sublink has no Amazon form, so a toast is shown
            // instead.
            if (amazonid.length() > 0) {
                MarketLinks.openMarketLink(context, "amzn://apps/" + amazonid, "http://www.amazon.com/gp/mas/dl/" + amazonid);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (MarketLinks.usesStoreLookup())
        {
            String altUrl = MarketLinks.lookupStoreLink(context, sublink);
            // A null or empty lookup result opens nothing and shows no message.
            if (altUrl != null && !altUrl.equals("")) {
                MarketLinks.openMarketLink(context, altUrl, altUrl);
            }
        }
        else {
            //noinspection ConstantConditions
            MarketLinks.openMarketLink(context,
                "market://" + sublink,
                (sublink.startsWith("details?") || sublink.startsWith("developer?")
                    ) ? ("http://play.google.com/store/apps/" + sublink)
                      : ("http://play.google.com/store/" + sublink)

            );
        }
    }
}
