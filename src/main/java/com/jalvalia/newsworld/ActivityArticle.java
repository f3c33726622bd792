/*
 * Fills the article screen's views from one article record read from a static field, using the
 * record's source name as the window title. The publish time is rewritten from year-first with
 * time of day to day-month-year, so 2026-03-02 10:00:00 shows as 02-03-2026.
 */
package com.jalvalia.newsworld;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;

/**
 * Shows the article that FragmentNewsList put in currentDto before starting this activity.
 */
public class ActivityArticle extends AppCompatActivity {
    public static APIUtil.ArticleDto currentDto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        // currentDto must be set before this activity starts; if it is null, the next line throws
        // and the screen never shows.
        APIUtil.ArticleDto dto = currentDto;
        this.setTitle(dto.name);

        ((TextView) this.findViewById(R.id.article_title)).setText(dto.title);
        ((TextView) this.findViewById(R.id.article_source)).setText(dto.name);
        TextView pubDate = this.findViewById(R.id.article_datetime);
        // A missing time or one that does not match the full pattern (a value without seconds
        // fails too) leaves the date blank rather than ending the activity.
        try {
            pubDate.setText(new SimpleDateFormat("dd-MM-yyyy").format(
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dto.news_publish_datetime)));
        } catch (Exception ex) {
            pubDate.setText("");
        }
        ((ImageView) this.findViewById(R.id.article_image)).setImageBitmap(dto.bitmap);
        ((TextView) this.findViewById(R.id.article_description)).setText(dto.description);
        ((TextView) this.findViewById(R.id.article_content)).setText(dto.content);
        ((TextView) this.findViewById(R.id.article_url)).setText(dto.url);
    }
}
