package com.pritarex.racecarsounds;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store pages for the Market entries. This is a Google Play build: neither the Amazon
 * store nor a store that needs its links looked up applies.
 */
public final class MarketLinks {
    private MarketLinks() {
    }

    public static boolean isAmazonStore() {
        return false;
    }

    public static boolean usesStoreLookup() {
        return false;
    }

    /**
     * The Amazon path for a Play sublink: an app page "details?id=X" gives "android?p=X", a
     * developer or search page gives a search, "android?s=X"; anything else gives "".
     */
    public static String toAmazonPath(String sublink) {
        String value = sublink.substring(sublink.indexOf('=') + 1);
        if (sublink.startsWith("details?id=")) {
            return "android?p=" + value;
        } else if (sublink.startsWith("developer?id=") || sublink.startsWith("search?q=")) {
            return "android?s=" + value;
        }
        return "";
    }

    /**
     * The alternative store's link for a sublink. Such stores answer market:// links to an app's
     * page; they have no developer or search pages, so those give "".
     */
    public static String lookupStoreLink(Context context, String sublink) {
        return sublink.startsWith("details?id=") ? "market://" + sublink : "";
    }

    /**
     * Opens uri in the app that takes it, else webUrl in a browser, else tells the user.
     */
    public static void openMarketLink(Context context, String uri, String webUrl) {
        if (!view(context, uri) && !view(context, webUrl)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
