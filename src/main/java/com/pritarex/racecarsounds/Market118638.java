/*
 * Opens the store page given by the Market118638_sublink string, trying the Amazon form first,
 * then a store lookup, then Google Play. The Amazon and Play branches give openMarketLink a scheme
 * link and an http link; the lookup branch gives its one link for both.
 */
package com.pritarex.racecarsounds;

import android.content.Context;
import android.widget.Toast;

public class Market118638
{
    public void runIntent(Context context)
    {
        // Get intent id thingy
        String intentSublink = context.getApplicationContext().getResources().getString(R.string.Market118638_sublink);

        if(MarketLinks.isAmazonStore()) //Helps check for amazon
        {
            String amazonLink = MarketLinks.toAmazonPath(intentSublink);

            // An empty Amazon path is never opened; the user gets a short toast instead.
            if(amazonLink.length() > 0)
            {
                MarketLinks.openMarketLink(context, "amzn://apps/" + amazonLink,
                                            "http://www.amazon.com/gp/mas/dl/" + amazonLink);
            }
            else
            {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if(MarketLinks.usesStoreLookup())
        {
            String nookLink = MarketLinks.lookupStoreLink(context, intentSublink);

            // A null or empty lookup result opens nothing and, unlike the Amazon branch, shows no
            // toast.
            if ((nookLink != null) && !nookLink.equals(""))
            {
                MarketLinks.openMarketLink(context, nookLink, nookLink);
            }
        }
        else //default to google market
        {
            // Only sublinks starting with details? or developer? get apps/ in the http path. For
            // example, details?id=a.b goes under store/apps/, while any other sublink goes
            // straight under store/.
            MarketLinks.openMarketLink(context, "market://" + intentSublink,
                    (intentSublink.startsWith("details?") || intentSublink.startsWith("developer?"))
                            ? "http://play.google.com/store/apps/" + intentSublink
                            : "http://play.google.com/store/" + intentSublink);
        }
    }
}
