/*
 * Waits until the list has rows or ten seconds of wall time pass, then runs 50 more looper rounds,
 * about a second, so images and layout can settle. It then prints one line per row laid out, as
 * date | source | title, and draws the decor view into a bitmap that native graphics mode fills
 * with real pixels.
 */
package com.jalvalia.newsworld;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.PicassoProvider;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;

import newsserver.NewsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start as its host does it: the news server stand-in on a free port, the app pointed at
 * it by the JVM's proxy setting, ActivityMain launched; prints the main screen and saves it as
 * target/main-screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // The path is relative to the working directory, so the run must start at the project
        // root; images in that folder are served as well.
        NewsServer server = new NewsServer(Paths.get("stubs/news/articles.json"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        Robolectric.setupContentProvider(PicassoProvider.class,
                "com.jalvalia.newsworld.com.squareup.picasso");
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ListView list = activity.findViewById(R.id.new_list);
        // Unlike the looper's clock, this limit is wall time, since OkHttp answers on real
        // threads.
        long end = System.currentTimeMillis() + 10000;
        while (list.getCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // getChildCount counts only the rows that are laid out on screen, not every article in the
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.news_datetime)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.news_source)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.news_title)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders; it throws if target does not exist yet.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
    }
}
