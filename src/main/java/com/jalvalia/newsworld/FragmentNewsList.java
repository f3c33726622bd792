/*
 * Shows a scrolling list of news articles for one source key and loads them from a news server in
 * pages. The key, passed in through newInstance arguments, is turned by getArticleSource into a
 * JSON array of source ids that goes with every request. getNewsList asks for the newest 50
 * articles and replaces the list, while addNewsList asks for 30 more bounded by the lastTimeStamp
 * cursor and appends them. Both hand the reply to prepareNewsArticle, which parses the articles,
 * moves the cursor and fills NewsAdapter. Thumbnails are fetched with Picasso per article, and a
 * tap hands the chosen article to ActivityArticle through a static field.
 */
package com.jalvalia.newsworld;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentNewsList extends Fragment {
    /**
     * Bundle keys that newInstance writes and onCreate reads; fragment arguments survive
     * re-creation, so the source key is kept after rotation.
     */
    private static final String ARG_SOURCE = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mSource;
    private String mParam2;

    /**
     * An empty public constructor lets the framework re-create the fragment, so all its input has
     * to come through newInstance's arguments.
     */
    public FragmentNewsList() {}

    public static FragmentNewsList newInstance(String source, String param2) {
        FragmentNewsList fragment = new FragmentNewsList();
        Bundle args = new Bundle();
        args.putString(ARG_SOURCE, source);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments mSource stays null; getArticleSource then matches no key and requests
        // every source id.
        if (getArguments() != null) {
            mSource = this.getArguments().getString(ARG_SOURCE);
            mParam2 = this.getArguments().getString(ARG_PARAM2);
        }

        // try-with-resources closes the asset stream after decoding. The decoded bitmap is shared
        // by every article with no image URL and every article whose image download fails.
        try (InputStream image = this.getContext().getAssets().open("default_image.jpg")) {
            defaultBitmap = BitmapFactory.decodeStream(image);
        } catch(IOException ex){
            // without the asset the default bitmap stays null
        }
        // The adapter lives as long as the fragment instance; onCreateView attaches this same
        // adapter to each ListView it inflates.
        newsAdapter = new NewsAdapter(new ArrayList<APIUtil.ArticleDto>());
    }

    /**
     * Paging cursor: the oldest publish time in the list, or the current time before any article
     * is shown. A full reload sets it afresh. addNewsList sends it as the lower bound.
     */
    private Date lastTimeStamp = new Date();
    /**
     * Page sizes sent as require_count: 50 for a full load, 30 for each bottom swipe.
     */
    private int firstRetrieve = 50;
    private int subsequentRetrieve = 30;
    private Bitmap defaultBitmap;
    /** Picasso holds targets weakly, so setBitmap's targets are kept here until they are called. */
    private final ArrayList<Target> imageTargets = new ArrayList<Target>();

    private NewsAdapter newsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_news_list, container, false);
        ListView lv = view.findViewById(R.id.new_list);

        // set news adapter to listview
        lv.setAdapter(newsAdapter);

        // set listview click
        lv.setOnItemClickListener(new ArticleClickListener());

        // Every view creation starts a full reload, which shows a progress dialog and replaces the
        // adapter's contents when the reply arrives.
        this.getNewsList();

        // Configure the refreshing layout
        final SwipyRefreshLayout mySwipyRefreshLayout = view.findViewById(R.id.swipe_refresh);
        mySwipyRefreshLayout.setOnRefreshListener(
                new SwipyRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh(SwipyRefreshLayoutDirection direction) {
                        // Swiping from the top reloads the list, from the bottom loads older articles
                        if(direction == SwipyRefreshLayoutDirection.TOP) {
                            getNewsList();
                            // The top swipe spinner is stopped at once because getNewsList shows
                            // its own progress dialog; the bottom swipe leaves its spinner running
                            // until addNewsList's reply or error handler stops it.
                            mySwipyRefreshLayout.setRefreshing(false);
                        } else {
                            addNewsList(mySwipyRefreshLayout);
                        }
                    }
                });

        return view;
    }

    // Fetch the latest news articles from the server
    public void getNewsList() {
        // The dialog is cancelable, so the user can close it while the request is still running;
        // both reply handlers dismiss it as well.
        final ProgressDialog loading = new ProgressDialog(this.getContext());
        loading.setCancelable(true);
        loading.setMessage("Loading...");
        loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loading.show();

        JSONArray articleSource = this.getArticleSource(mSource);

        try {
            JSONObject postData = new JSONObject();
            // id_list holds the array's JSON text, so inside input the server receives a string
            // rather than a nested array.
            postData.put("id_list", articleSource.toString());
            postData.put("require_count", firstRetrieve);
            // Left empty here, where addNewsList puts the formatted cursor.
            postData.put("news_publish_datetime", "");

            String serverAddr = "http://news.example/news_system.php";
            // The action name and the input JSON go as form body parameters, and the reply is
            // taken as a plain string and parsed in onResponse.
            AndroidNetworking.post(serverAddr)
                .addBodyParameter("action", "RETRIEVE_NEWS_ARTICLE_FOR_APP")
                .addBodyParameter("input", postData.toString())
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);
                        loading.dismiss();
                        try {
                            JSONObject responseDTO = new JSONObject(response);
                            String status = responseDTO.getString("status");
                            // Only a status of "0" counts as success; any other status leaves both
                            // the list and the cursor as they were.
                            if("0".equalsIgnoreCase(status)) {
                                // prepareNewsArticle clears the adapter only once the whole batch
                                // has parsed, and its addNewsArticle call notifies the ListView,
                                // so both changes are redrawn together.
                                prepareNewsArticle(responseDTO, true);
                                // After a full reload the list scrolls back to its first article.
                                ListView lv = getView().findViewById(R.id.new_list);
                                lv.setSelection(0);
                            }

                        } catch (Exception je) {
                            // Any parse failure, including a missing field or a bad date thrown
                            // from prepareNewsArticle, is only logged and the old list stays.
                            je.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        // On a network or server error the dialog closes and the current list is
                        // kept unchanged.
                        loading.dismiss();
                        System.out.println(anError);
                        System.out.println("!!!!!!!!!!!!!!!getting error");
                    }
                });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the source key, compared without regard to case, to the server's source ids. Of the 28
     * named keys, 27 map to one id and abc_news maps to two; anything else, null included, falls
     * to the last branch.
     */
    private JSONArray getArticleSource(String paramSource) {
        JSONArray articleSource = new JSONArray();
        if("abc_news".equalsIgnoreCase(paramSource)) {
            articleSource.put("abc-news");
            articleSource.put("abc-news-au");
        } else if("al_jazeera_english".equalsIgnoreCase(paramSource)) {
            articleSource.put("al-jazeera-english");
        } else if("associated_press".equalsIgnoreCase(paramSource)) {
            articleSource.put("associated-press");
        } else if("bbc_news".equalsIgnoreCase(paramSource)) {
            articleSource.put("bbc-news");
        } else if("breitbart_news".equalsIgnoreCase(paramSource)){
            articleSource.put("breitbart-news");
        } else if("cbc_news".equalsIgnoreCase(paramSource)) {
            articleSource.put("cbc-news");
        } else if("cbs_news".equalsIgnoreCase(paramSource)) {
            articleSource.put("cbs-news");
        } else if("cnn".equalsIgnoreCase(paramSource)) {
            articleSource.put("cnn");
        } else if("fox_news".equalsIgnoreCase(paramSource)) {
            articleSource.put("fox-news");
        } else if("google_news".equalsIgnoreCase(paramSource)) {
            articleSource.put("google-news");
        } else if("independent".equalsIgnoreCase(paramSource)) {
            articleSource.put("independent");
        } else if("mirror".equalsIgnoreCase(paramSource)) {
            articleSource.put("mirror");
        } else if("msnbc".equalsIgnoreCase(paramSource)) {
            articleSource.put("msnbc");
        } else if("nbc_news".equalsIgnoreCase(paramSource)) {
            articleSource.put("nbc-news");
        } else if("news24".equalsIgnoreCase(paramSource)) {
            articleSource.put("news24");
        } else if("newsweek".equalsIgnoreCase(paramSource)) {
            articleSource.put("newsweek");
        } else if("politico".equalsIgnoreCase(paramSource)) {
            articleSource.put("politico");
        } else if("reuters".equalsIgnoreCase(paramSource)) {
            articleSource.put("reuters");
        } else if("rte".equalsIgnoreCase(paramSource)) {
            articleSource.put("rte");
        } else if("the_hill".equalsIgnoreCase(paramSource)) {
            articleSource.put("the-hill");
        } else if("the_irish_times".equalsIgnoreCase(paramSource)) {
            articleSource.put("the-irish-times");
        } else if("the_jerusalem_post".equalsIgnoreCase(paramSource)) {
            articleSource.put("the-jerusalem-post");
        } else if("the_new_york_times".equalsIgnoreCase(paramSource)) {
            articleSource.put("the-new-york-times");
        } else if("the_telegraph".equalsIgnoreCase(paramSource)) {
            articleSource.put("the-telegraph");
        } else if("the_washington_post".equalsIgnoreCase(paramSource)) {
            articleSource.put("the-washington-post");
        } else if("time".equalsIgnoreCase(paramSource)) {
            articleSource.put("time");
        } else if("usa_today".equalsIgnoreCase(paramSource)) {
            articleSource.put("usa-today");
        } else if("vice_news".equalsIgnoreCase(paramSource)) {
            articleSource.put("vice-news");
        } else {
            // These 29 ids are every id the named branches above produce, so the combined feed
            // covers them all.
            articleSource.put("abc-news");
            articleSource.put("abc-news-au");
            articleSource.put("al-jazeera-english");
            articleSource.put("associated-press");
            articleSource.put("bbc-news");
            articleSource.put("breitbart-news");
            articleSource.put("cbc-news");
            articleSource.put("cbs-news");
            articleSource.put("cnn");
            articleSource.put("fox-news");
            articleSource.put("google-news");
            articleSource.put("independent");
            articleSource.put("mirror");
            articleSource.put("msnbc");
            articleSource.put("nbc-news");
            articleSource.put("news24");
            articleSource.put("newsweek");
            articleSource.put("politico");
            articleSource.put("reuters");
            articleSource.put("rte");
            articleSource.put("the-hill");
            articleSource.put("the-irish-times");
            articleSource.put("the-jerusalem-post");
            articleSource.put("the-new-york-times");
            articleSource.put("the-telegraph");
            articleSource.put("the-washington-post");
            articleSource.put("time");
            articleSource.put("usa-today");
            articleSource.put("vice-news");
        }
        return articleSource;
    }

    /**
     * Parses the "result" array into articles and appends them all in one call, after clearing the
     * adapter when replace is set. Every listed field is required: getString throws on a missing
     * key, and the whole batch is then dropped before anything reaches the adapter.
     */
    public void prepareNewsArticle(JSONObject responseDTO, boolean replace)
        throws Exception {
        // The pattern carries no time zone, so times are read in the device's default zone, and
        // addNewsList formats the cursor back in that same zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ArrayList<APIUtil.ArticleDto> articleList = new ArrayList<APIUtil.ArticleDto>();
        // On replace the cursor restarts from now, so a reload moves it to the oldest article it
        // returned; on append it starts from the current cursor and can only move earlier.
        // Example: cursor at 10:00 and a batch timed 09:30 and 09:45 leaves it at 09:30, while an
        // empty batch leaves it at now on replace and unchanged on append.
        Date oldestTimeStamp = replace ? new Date() : lastTimeStamp;
        // getJSONArray throws when result is absent, so such a reply changes nothing.
        JSONArray newsResultObj = responseDTO.getJSONArray("result");
        for(int i = 0; i< newsResultObj.length(); i++) {
            APIUtil.ArticleDto dto = new APIUtil.ArticleDto();
            JSONObject articleObj = newsResultObj.getJSONObject(i);
            dto.id = articleObj.getString("id");
            dto.author = articleObj.getString("author");
            dto.content = articleObj.getString("content");
            dto.description = articleObj.getString("description");
            dto.name = articleObj.getString("name");
            dto.news_category = articleObj.getString("news_category");
            dto.news_country = articleObj.getString("news_country");
            dto.news_language = articleObj.getString("news_language");
            dto.news_publish_datetime = articleObj.getString("news_publish_datetime");
            dto.publishedAt = articleObj.getString("publishedAt");
            dto.sn = articleObj.getString("sn");
            dto.title = articleObj.getString("title");
            dto.url = articleObj.getString("url");
            dto.urlToImage = articleObj.getString("urlToImage");

            // An article with an image URL starts its thumbnail download here and keeps a null
            // bitmap until the download ends; getView loads the image straight into the row in the
            // meantime.
            if(dto.urlToImage!= null && !dto.urlToImage.isEmpty()) {
                // load the image asynchronously with Picasso
                this.setBitmap(dto, dto.urlToImage);
            } else {
                dto.bitmap = this.defaultBitmap;
            }
            articleList.add(dto);

            // The publish time must be in the yyyy-MM-dd HH:mm:ss format, or parse throws and the
            // batch is dropped with the cursor unmoved. Otherwise the cursor moves back to the
            // oldest time in the batch.
            Date articleTimeStamp = sdf.parse(dto.news_publish_datetime);

            if(articleTimeStamp.before(oldestTimeStamp)) {
                oldestTimeStamp = articleTimeStamp;
            }
       }
       // The cursor is written only after every article in the batch has parsed, and before the
       // adapter changes.
       lastTimeStamp = oldestTimeStamp;

       if(replace) {
           newsAdapter.clearNewsAdapter();
       }
       newsAdapter.addNewsArticle(articleList);
    }

    /**
     * Downloads a 100x50 center-cropped thumbnail and stores it on the article, or the shared
     * default bitmap if the download fails. Nothing notifies the adapter, so the stored bitmap is
     * used by later getView calls rather than pushed to rows already on screen.
     */
    public void setBitmap(final APIUtil.ArticleDto dto, String newsImageURL) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                dto.bitmap = bitmap;
                // Each callback removes its own target, so the list holds only downloads still in
                // flight.
                imageTargets.remove(this);
            }
            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                dto.bitmap = defaultBitmap;
                imageTargets.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        imageTargets.add(target);
        Picasso.get()
               .load(newsImageURL)
               .resize(100, 50)
               .centerCrop()
               .into(target);
    }

    /**
     * Requests the next 30 articles with lastTimeStamp formatted as the bound, and appends them
     * without clearing. Unlike getNewsList it shows no dialog and leaves the scroll position where
     * it is.
     */
    public void addNewsList(final SwipyRefreshLayout mySwipyRefreshLayout) {
        JSONArray articleSource = this.getArticleSource(mSource);
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The cursor is read when the request is built; the reply moves it only through
            // prepareNewsArticle.
            final String dateStr = sdf.format(lastTimeStamp);
            JSONObject postData = new JSONObject();
            postData.put("id_list", articleSource.toString());
            postData.put("require_count", subsequentRetrieve);
            postData.put("news_publish_datetime",dateStr);
            String serverAddr = "http://news.example/news_system.php";
            AndroidNetworking.post(serverAddr)
                    .addBodyParameter("action", "RETRIEVE_NEWS_ARTICLE_FOR_APP")
                    .addBodyParameter("input", postData.toString())
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsString(new StringRequestListener() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject responseDTO = new JSONObject(response);
                                String status = responseDTO.getString("status");
                                if ("0".equalsIgnoreCase(status)) {
                                    prepareNewsArticle(responseDTO, false);
                                }
                                // The toast shows for any reply that parses as JSON with a status
                                // field, even a non-zero status, but not when parsing throws.
                                Toast.makeText(getContext(), "Updated", Toast.LENGTH_SHORT)
                                        .show();
                            } catch (Exception je) {
                                je.printStackTrace();
                            }
                            // The spinner stops whether parsing succeeded or not, and onError
                            // stops it too, so each bottom-swipe request ends the spinner once.
                            mySwipyRefreshLayout.setRefreshing(false);
                        }

                        @Override
                        public void onError(ANError anError) {
                            mySwipyRefreshLayout.setRefreshing(false);
                            System.out.println("!!!!!!!!!!!!!!!getting error");
                            System.out.println(anError.getResponse());
                            System.out.println(anError.getErrorDetail());
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Backs the ListView with its own list of articles and fills each row from an article's title,
     * source name, publish date and thumbnail.
     */
    public class NewsAdapter extends BaseAdapter {

        private ArrayList<APIUtil.ArticleDto> newsList;
        private LayoutInflater inflater;

        public NewsAdapter(ArrayList<APIUtil.ArticleDto> articles) {
            this.inflater = getLayoutInflater();
            // The given list is copied, so later changes to the caller's list don't reach the
            // adapter.
            newsList = new ArrayList<APIUtil.ArticleDto>(articles);
        }

        public void addNewsArticle(ArrayList<APIUtil.ArticleDto> articles) {
            this.newsList.addAll(articles);
            this.notifyDataSetChanged();
        }

        /**
         * Clears without notifying; a caller must follow with addNewsArticle or another notify
         * before the ListView next lays out, as prepareNewsArticle does.
         */
        public void clearNewsAdapter() {
            this.newsList.clear();
        }

        public int getCount() {
            return this.newsList.size();
        }

        public APIUtil.ArticleDto getItem(int i)
        {
            return this.newsList.get(i);
        }

        public long getItemId(int i)
        {
            // Every row reports id 0; ArticleClickListener ignores the id and looks the article up
            // by position.
            return 0L;
        }

        /**
         * A recycled convertView still shows its previous article, so each field below is set on
         * every call, including the empty-date and image branches.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = FragmentNewsList.this.getLayoutInflater().inflate(R.layout.list_view_news, null);
            }
            APIUtil.ArticleDto dto = this.newsList.get(position);
            ImageView newsImage = convertView.findViewById(R.id.news_image);
            TextView newsTitle = convertView.findViewById(R.id.news_title);
            newsTitle.setText(dto.title);

            TextView newsSource = convertView.findViewById(R.id.news_source);
            newsSource.setText(dto.name);

            TextView newsPubDate = convertView.findViewById(R.id.news_datetime);
            // The publish time is reparsed from its stored text for each row and shown as
            // day-month-year; text that fails to parse empties the date instead of leaving the
            // recycled row's old one.
            SimpleDateFormat sdfo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                SimpleDateFormat sdfd = new SimpleDateFormat("dd-MM-yyyy");
                Date pubDate = sdfo.parse(dto.news_publish_datetime);
                String dateStr = sdfd.format(pubDate);
                newsPubDate.setText(dateStr);
            } catch(Exception ex) {
                newsPubDate.setText("");
            }

            // A recycled row may still have a request pending for its earlier article.
            Picasso.get().cancelRequest(newsImage);
            // A stored bitmap is used once setBitmap has finished. Before that, an article with a
            // URL has Picasso load the same 100x50 crop straight into this row, and one without a
            // URL shows the default bitmap.
            if(dto.bitmap == null) {
                if(dto.urlToImage != null && !dto.urlToImage.isEmpty()) {
                    Picasso.get()
                            .load(dto.urlToImage)
                            .resize(100, 50)
                            .centerCrop()
                            .into(newsImage);
                } else {
                    newsImage.setImageBitmap(defaultBitmap);
                }
            } else {
                newsImage.setImageBitmap(dto.bitmap);
            }

            return convertView;
        }
    }

    private class ArticleClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The chosen article is handed over through a static field on ActivityArticle, set
            // before the activity starts, since the intent carries no extras.
            ActivityArticle.currentDto =
                    (APIUtil.ArticleDto) parent.getAdapter().getItem(position);

            Intent articleIntent = new Intent(getActivity(), ActivityArticle.class);
            startActivityForResult(articleIntent, 10);
        }
    }
}
