/*
 * Shows one event. It fetches the event JSON for the id passed in the launching intent, fills the
 * header views and the favorite star, and copies optional fields into four argument bundles.
 * setFragment runs only after that fetch succeeds. It builds a tab pager whose fragments receive
 * those bundles, so the bundles and hasCoupon must be filled before the adapter exists. The star
 * icons send a favorite POST or DELETE for the same event, the map icon opens a map at the fetched
 * coordinates, and the floating button opens the comment editor for a result.
 */
package sysatec.nfapplication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapCircleThumbnail;
import com.squareup.picasso.Picasso;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sysatec.nfapplication.async_task.AsyncDeleteTask;
import sysatec.nfapplication.async_task.AsyncGetJson;
import sysatec.nfapplication.async_task.AsyncPostTask;

public class EventDetailActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    TabLayout tabLayout;
    Toolbar toolbar;
    ViewPager viewPager;

    /**
     * Request code for the comment editor. onActivityResult compares against this field because
     * its own parameter of the same name shadows it.
     */
    int requestCode = 2001;

    /**
     * Event coordinates. They stay at 0.0 when the response has no geo_location, and in that case
     * the map button is made invisible.
     */
    double lat;
    double lng;

    boolean comment_changed = false;
    /**
     * Decides whether a fourth coupon tab exists. It is set from has_coupon before setFragment
     * runs, and the pager adapter reads it in getCount, getItem and getPageTitle.
     */
    boolean hasCoupon = false;

    /**
     * Argument bundles for the coupon, information, comment and timeline tabs. The event fetch
     * callback fills them, and setFragment hands them to the fragments.
     */
    Bundle bundleCoupon = new Bundle();
    Bundle bundleInformation = new Bundle();
    Bundle bundleComment = new Bundle();
    Bundle bundleTimeline = new Bundle();

    /**
     * Event id as text, since it is only concatenated into URLs and form fields.
     * EventDetailComment reads this field directly from its host activity.
     */
    String eventId;
    int firstPage;
    String API_DOMAIN;
    String USER_TOKEN;
    String PREFERENCE_NAME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);

        // A missing event_id extra falls back to 0, so event "0" is requested.
        eventId = String.valueOf(getIntent().getIntExtra("event_id", 0));
        // Index of the tab to open first. It is applied only after the tab adapter is set.
        firstPage = getIntent().getIntExtra("first_page", 0);
        API_DOMAIN = getString(R.string.api_domain);
        PREFERENCE_NAME = getString(R.string.preferenced_name);
        SharedPreferences data = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        // Falls back to an empty token when none has been stored. Every request below is sent with
        // this value.
        USER_TOKEN = data.getString("USER-TOKEN", "");
        // Tells the timeline fragment that it is shown inside an event detail screen.
        bundleTimeline.putBoolean("is_event_detail", true);

        final BootstrapCircleThumbnail thumbnail = (BootstrapCircleThumbnail) findViewById(R.id.event_detail_picture);

        final TextView textTitle = (TextView) findViewById(R.id.event_detail_title);
        final TextView textTime = (TextView) findViewById(R.id.event_detail_time);
        final TextView textCategory = (TextView) findViewById(R.id.event_detail_category);
        final TextView textPlace = (TextView) findViewById(R.id.event_detail_place);

        final ImageView starOn = (ImageView) findViewById(R.id.event_detail_star_on);
        final ImageView starOff = (ImageView) findViewById(R.id.event_detail_star_off);

        starOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unfollow: the icons swap right away, without waiting for the DELETE response.
                starOff.setVisibility(View.VISIBLE);
                starOn.setVisibility(View.GONE);

                AsyncDeleteTask asyncDeleteTask = new AsyncDeleteTask(USER_TOKEN);
                // The event is named by a query parameter here, while the follow request sends it
                // as a form field.
                asyncDeleteTask.execute("https://" + API_DOMAIN + "/api/v0/favorites?event_id=" + eventId);
            }
        });

        starOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Follow mirrors the unfollow handler: it swaps the icons first, then posts the
                // event id as a form field.
                starOn.setVisibility(View.VISIBLE);
                starOff.setVisibility(View.GONE);

                RequestBody body = new FormBody.Builder()
                        .add("event_id", eventId)
                        .build();

                AsyncPostTask asyncPostTask = new AsyncPostTask(body, USER_TOKEN);
                asyncPostTask.execute("https://" + API_DOMAIN + "/api/v0/favorites");
            }
        });

        final ImageView mapButton = (ImageView) findViewById(R.id.event_detail_map);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mapIntent = new Intent(v.getContext(), MapShowActivity.class);
                // Sends the coordinates stored by the event fetch. Before that fetch completes
                // they are still 0.0.
                mapIntent.putExtra("lat", lat);
                mapIntent.putExtra("lng", lng);
                startActivity(mapIntent);
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_event_detail);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), EditCommentActivity.class);
                intent.putExtra("event_id", eventId);
                // The editor's result comes back to onActivityResult under requestCode.
                startActivityForResult(intent, requestCode);
            }
        });

        toolbar = (Toolbar) findViewById(R.id.event_detail_toolbar);

        setSupportActionBar(toolbar);
        // Enables the up arrow, which onOptionsItemSelected handles as android.R.id.home.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tabLayout = (TabLayout) findViewById(R.id.event_detail_tabLayout);
        viewPager = (ViewPager) findViewById(R.id.event_detail_view_pager);
        // Fetches the event once. All view setup that depends on the response, and the tab pager
        // itself, happen in this callback.
        AsyncGetJson getJson = new AsyncGetJson(USER_TOKEN){
            @Override
            protected void onPostExecute(JSONObject object) {
                try {
                    // A null response leaves the views blank and never calls setFragment, so no
                    // tabs appear.
                    if (object != null){
                        // Required keys are read with getString, getJSONObject and getBoolean,
                        // which throw JSONException when the key is absent. The catch then skips
                        // every later step, including setFragment.
                        toolbar.setTitle(object.getString("circle_name"));
                        textTitle.setText(object.getString("name"));
                        bundleTimeline.putString("event_name", object.getString("name"));
                        // For example, open_time A and close_time B are shown as ":  A ~ B".
                        textTime.setText(":  " + object.getString("open_time") + " ~ " + object.getString("close_time"));

                        JSONObject categoryObject = object.getJSONObject("category");
                        // category2 is shown as the place, while category1, category3 and
                        // category4 are joined with spaces into the category line.
                        textPlace.setText(":  " + categoryObject.getString("category2"));
                        textCategory.setText(":  " + categoryObject.getString("category1") + " " + categoryObject.getString("category3") +  " " + categoryObject.getString("category4"));

                        // The star shown matches the server's following flag. The click handlers
                        // then toggle it locally.
                        if (object.getBoolean("following")) {
                            starOff.setVisibility(View.GONE);
                            starOn.setVisibility(View.VISIBLE);
                        }else {
                            starOn.setVisibility(View.GONE);
                            starOff.setVisibility(View.VISIBLE);
                        }
                        hasCoupon = object.getBoolean("has_coupon");

                        // coupon_id is optional. Without it, the coupon fragment reads its default
                        // of 0.
                        if (object.has("coupon_id")) bundleCoupon.putInt("coupon_id", object.getInt("coupon_id"));

                        if (object.has("menus")) {
                            JSONArray menus = object.getJSONArray("menus");
                            // Stores the menus array as its JSON text, since a Bundle cannot hold
                            // a JSONArray.
                            bundleInformation.putString("menus", menus.toString());
                        }

                        if (object.has("comment")) bundleInformation.putString("comment", object.getString("comment"));

                        if (object.has("picture")){
                            String pictureURL = object.getString("picture");
                            Context context = thumbnail.getContext();
                            // Falls back to the launcher icon if loading fails. The same URL also
                            // goes to the timeline and comment tabs.
                            Picasso.with(context).load(pictureURL).error(R.mipmap.ic_launcher_round).into(thumbnail);
                            bundleTimeline.putString("pictureURL", pictureURL);
                            bundleComment.putString("pictureURL", pictureURL);
                        }

                        if (object.has("geo_location")){
                            JSONObject locationObject = object.getJSONObject("geo_location");
                            lat = locationObject.getDouble("lat");
                            lng = locationObject.getDouble("lng");
                        } else {
                            // INVISIBLE rather than GONE keeps the icon's space in the layout.
                            mapButton.setVisibility(View.INVISIBLE);
                        }

                        if (object.has("link")) bundleInformation.putString("link", object.getString("link"));

                        // Must come last, because the adapter passes these bundles to its
                        // fragments and its tab count depends on hasCoupon.
                        setFragment();
                    }
                    super.onPostExecute(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        getJson.execute("https://" + API_DOMAIN + "/api/v0/events/" + eventId);
    }

    /**
     * Builds the tab adapter. Positions 0 to 2 are always information, timeline and comments, and
     * position 3 is the coupon tab only when hasCoupon is true.
     */
    public void setFragment(){

        FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(this.getSupportFragmentManager()){
            @Override
            public Fragment getItem(int position) {
                Fragment fragment = null;

                if (position == 0) {
                    fragment = new EventDetailInformation();

                    fragment.setArguments(bundleInformation);
                } else if (position == 1){
                    fragment = new TimelineText();

                    fragment.setArguments(bundleTimeline);
                } else if (position == 2){
                    fragment = new EventDetailComment();

                    fragment.setArguments(bundleComment);
                } else if (hasCoupon) {
                    fragment = new EventDetailCoupon();
                    fragment.setArguments(bundleCoupon);
                }
                return fragment;
            }

            // Tab labels (details, latest info, reviews, coupon), read by setupWithViewPager in
            // the same order as getItem.
            @Override
            public CharSequence getPageTitle(int position) {
                String title = null;

                if (position == 0){
                    title = "詳細";
                } else if (position == 1){
                    title = "最新情報";
                } else if (position == 2){
                    title = "口コミ";
                } else if (hasCoupon) {
                    title = "クーポン";
                }
                return title;
            }

            @Override
            public int getCount() {
                // Three tabs, or four when there is a coupon.
                return hasCoupon ? 4 : 3;
            }
        };

        // Keeps pages up to three positions from the current one alive. With at most four tabs,
        // that covers every tab.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        // Set after the adapter so the requested tab can exist.
        viewPager.setCurrentItem(firstPage);
        // Tabs take their labels from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Page-change callbacks required by the interface. None of them reacts to paging.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // comment_changed is set only when the comment editor returns RESULT_OK.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            comment_changed = true;
            getFragmentManager().findFragmentById(R.id.event_detail_comment_container);
        }
    }
}
