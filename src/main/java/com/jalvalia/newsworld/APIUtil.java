/*
 * Holds the article record that the list and article screens share, and adds a banner ad to a
 * given layout. createAdmob builds the banner, gives it the standard banner size and unit id,
 * appends it to the layout and then starts its ad request.
 */
package com.jalvalia.newsworld;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class APIUtil {

    public static class ArticleDto {
        public String id;
        public String author;
        public String content;
        public String description;
        public String name;
        public String news_category;
        public String news_country;
        public String news_language;
        public String news_publish_datetime;
        public String publishedAt;
        public String sn;
        public String title;
        public String url;
        public String urlToImage;
        public Bitmap bitmap;
    }

    public static void createAdmob(Activity activity, RelativeLayout layout) {
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        layout.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
