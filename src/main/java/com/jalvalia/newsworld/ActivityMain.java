/*
 * Hosts the app's one screen: a toolbar, a navigation drawer and a container that holds one
 * FragmentNewsList at a time. onCreate sets up networking, ads, the drawer toggle, the rating
 * prompt and analytics, and adds the default all-sources list only on a fresh start. Each drawer
 * choice replaces the list with a new fragment built from a source key and sets the toolbar title
 * to match. The title is saved in onSaveInstanceState and read back in onCreate, so a re-created
 * activity shows the title of the restored fragment. The refresh menu item finds the shown list
 * through getVisibleFragment and reloads it.
 */
package com.jalvalia.newsworld;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.androidnetworking.AndroidNetworking;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.vorlonsoft.android.rate.AppRate;

import java.util.List;

public class ActivityMain extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The networking library is set up here, before FragmentNewsList sends its first request
        // from onCreateView once the fragment added below is attached.
        AndroidNetworking.initialize(getApplicationContext());
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        // setContentView must run first, or the ad container lookup passed to APIUtil.createAdmob
        // returns null.
        APIUtil.createAdmob(this,
                this.findViewById(R.id.admob_layout));

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        // On re-creation the title comes from the key onSaveInstanceState wrote, so it matches the
        // restored fragment's source instead of falling back to the default title.
        toolbar.setTitle(savedInstanceState == null ? "NEWS FLASH"
                : savedInstanceState.getCharSequence("title"));
        this.setSupportActionBar(toolbar);

        DrawerLayout drawer = this.findViewById(R.id.drawer_layout);
        NavigationView navigationView = this.findViewById(R.id.nav_view);
        // The toggle ties the toolbar's navigation icon to the drawer, and syncState draws the
        // icon for the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);

        // "home" is not a key in FragmentNewsList.getArticleSource, so it falls to the default
        // branch and requests all 29 source ids. A re-created activity keeps its restored list.
        if (savedInstanceState == null) {
            FragmentNewsList fragment = FragmentNewsList.newInstance("home", "param2");
            FragmentTransaction fragmentTransaction = this.getSupportFragmentManager()
                    .beginTransaction();
            // The null tag means this fragment is later found only by scanning the manager's
            // fragments, as getVisibleFragment does.
            fragmentTransaction.replace(R.id.fragment_container, fragment, null);
            fragmentTransaction.commit();
        }

        // Install days 0, 10 launches and a 10-day remind interval are the thresholds the rating
        // library checks; monitor records this launch, so it must run before the show call below.
        AppRate.with(this)
                .setInstallDays((byte) 0)
                .setLaunchTimes((byte) 10)
                .setRemindInterval((byte) 10)
                .monitor();
        // Show a dialog if meets conditions
        AppRate.showRateDialogIfMeetsConditions(this);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The field is assigned just above; onNavigationItemSelected uses it too, which works
        // because drawer clicks can only arrive after onCreate has finished.
        mFirebaseAnalytics.setCurrentScreen(this, "ActivityMain", null);
    }

    /**
     * Set in onCreate and used to log each drawer click.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The title is read back from the toolbar view itself, so whatever
        // onNavigationItemSelected last set is saved under the key onCreate reads.
        outState.putCharSequence("title", ((Toolbar) this.findViewById(R.id.toolbar)).getTitle());
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = this.findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only with the drawer closed does it fall through to
        // default handling, and since no fragment change is added to the back stack, that leaves
        // the activity rather than stepping back through sources.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Sharing builds a plain-text send intent and wraps it in a chooser, so the user picks the
        // receiving app each time.
        if (id == R.id.action_share) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String shareString = "This is the best app best for Business News. http://app.example/news";
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Good things must share");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
            this.startActivity(Intent.createChooser(shareIntent, "Share using"));
            return true;
        } else if (id == R.id.action_refresh) {
            // Refresh acts only when the visible fragment is a FragmentNewsList; getNewsList
            // resends the first-page request and replaces the list.
            Fragment f = this.getVisibleFragment();
            if(f instanceof FragmentNewsList) {
                ((FragmentNewsList)f).getNewsList();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the first fragment in manager order that is visible, or null when none is. Because
     * every change to the container uses replace, it holds one list fragment at a time.
     */
    public Fragment getVisibleFragment() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible())
                    return fragment;
            }
        }
        return null;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Every drawer click is logged as the same select_content event with a fixed content
        // value, so the chosen source is not part of the event.
        Bundle bundle = new Bundle();
        bundle.putString("content", "User click");
        mFirebaseAnalytics.logEvent("select_content", bundle);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        FragmentNewsList fragment = null;
        // Each branch pairs a source key, which FragmentNewsList.getArticleSource maps to server
        // source ids, with the title shown in the toolbar; a new source needs a menu id here and a
        // matching key there.
        if (id == R.id.home) {
            fragment = FragmentNewsList.newInstance("home", "param2");
            toolbar.setTitle("NEWS FLASH");
        } else if (id == R.id.abc_news) {
            fragment = FragmentNewsList.newInstance("abc_news", "param2");
            toolbar.setTitle("ABC News");
        } else if (id == R.id.al_jazeera_english) {
            fragment = FragmentNewsList.newInstance("al_jazeera_english", "param2");
            toolbar.setTitle("Al Jazeera");
        } else if (id == R.id.associated_press) {
            fragment = FragmentNewsList.newInstance("associated_press", "param2");
            toolbar.setTitle("Associated Press");
        } else if (id == R.id.bbc_news) {
            fragment = FragmentNewsList.newInstance("bbc_news", "param2");
            toolbar.setTitle("BBC News");
        } else if (id == R.id.breitbart_news) {
            fragment = FragmentNewsList.newInstance("breitbart_news", "param2");
            toolbar.setTitle("Breitbart News");
        } else if (id == R.id.cbc_news) {
            fragment = FragmentNewsList.newInstance("cbc_news", "param2");
            toolbar.setTitle("CBC News");
        } else if (id == R.id.cbs_news) {
            fragment = FragmentNewsList.newInstance("cbs_news", "param2");
            toolbar.setTitle("CBS News");
        } else if (id == R.id.cnn) {
            fragment = FragmentNewsList.newInstance("cnn", "param2");
            toolbar.setTitle("CNN");
        } else if (id == R.id.fox_news) {
            fragment = FragmentNewsList.newInstance("fox_news", "param2");
            toolbar.setTitle("Fox News");
        } else if (id == R.id.google_news) {
            fragment = FragmentNewsList.newInstance("google_news", "param2");
            toolbar.setTitle("Google News");
        } else if (id == R.id.independent) {
            fragment = FragmentNewsList.newInstance("independent", "param2");
            toolbar.setTitle("Independent");
        } else if (id == R.id.mirror) {
            fragment = FragmentNewsList.newInstance("mirror", "param2");
            toolbar.setTitle("Mirror");
        } else if (id == R.id.msnbc) {
            fragment = FragmentNewsList.newInstance("msnbc", "param2");
            toolbar.setTitle("MSNBC");
        } else if (id == R.id.nbc_news) {
            fragment = FragmentNewsList.newInstance("nbc_news", "param2");
            toolbar.setTitle("NBC News");
        } else if (id == R.id.news24) {
            fragment = FragmentNewsList.newInstance("news24", "param2");
            toolbar.setTitle("News24");
        } else if (id == R.id.newsweek) {
            fragment = FragmentNewsList.newInstance("newsweek", "param2");
            toolbar.setTitle("Newsweek");
        } else if (id == R.id.politico) {
            fragment = FragmentNewsList.newInstance("politico", "param2");
            toolbar.setTitle("Politico");
        } else if (id == R.id.reuters) {
            fragment = FragmentNewsList.newInstance("reuters", "param2");
            toolbar.setTitle("Reuters");
        } else if (id == R.id.rte) {
            fragment = FragmentNewsList.newInstance("rte", "param2");
            toolbar.setTitle("RTE");
        } else if (id == R.id.the_hill) {
            fragment = FragmentNewsList.newInstance("the_hill", "param2");
            toolbar.setTitle("The Hill");
        } else if (id == R.id.the_irish_times) {
            fragment = FragmentNewsList.newInstance("the_irish_times", "param2");
            toolbar.setTitle("The Irish Times");
        } else if (id == R.id.the_jerusalem_post) {
            fragment = FragmentNewsList.newInstance("the_jerusalem_post", "param2");
            toolbar.setTitle("The Jerusalem Post");
        } else if (id == R.id.the_new_york_times) {
            fragment = FragmentNewsList.newInstance("the_new_york_times", "param2");
            toolbar.setTitle("The New York Times");
        } else if (id == R.id.the_telegraph) {
            fragment = FragmentNewsList.newInstance("the_telegraph", "param2");
            toolbar.setTitle("The Telegraph");
        } else if (id == R.id.the_washington_post) {
            fragment = FragmentNewsList.newInstance("the_washington_post", "param2");
            toolbar.setTitle("The Washington Post");
        } else if (id == R.id.time) {
            fragment = FragmentNewsList.newInstance("time", "param2");
            toolbar.setTitle("Time");
        } else if (id == R.id.usa_today) {
            fragment = FragmentNewsList.newInstance("usa_today", "param2");
            toolbar.setTitle("USA Today");
        } else if (id == R.id.vice_news) {
            fragment = FragmentNewsList.newInstance("vice_news", "param2");
            toolbar.setTitle("Vice News");
        }

        // replace discards the current list fragment and its loaded articles, and without a back
        // stack entry Back cannot return to the earlier source.
        this.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment).commit();

        DrawerLayout drawer = this.findViewById(R.id.drawer_layout);
        // The drawer is closed after the swap so the newly loading list is in view.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
