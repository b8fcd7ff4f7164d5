/*
 * Shows a paged, scrollable list of coupons fetched from the coupons API, with a liked-only
 * toggle, a sort-order picker, pull-to-refresh and endless scrolling. Each fetch is a new
 * AsyncGetJsonArray built by getCouponTask, whose URL joins API_DOMAIN, the path suffix picked by
 * select_url, the favorite flag and, for later pages, pager. The task callbacks change the shared
 * list, pager and getNext, then notify the adapter built over that same list. Filter, sort and
 * refresh cancel the running task and start again from the first page; onAttach must run first
 * because it loads the domain and token every request uses.
 */
package sysatec.nfapplication;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapText;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sysatec.nfapplication.adapters.CouponAdapter;
import sysatec.nfapplication.adapters.CouponInfo;
import sysatec.nfapplication.async_task.AsyncGetJsonArray;
import sysatec.nfapplication.customs.EndlessScrollListener;

/**
 * A simple {@link Fragment} subclass.
 */
public class Coupon extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    /**
     * Filled in onAttach; they stay null until then, so no request may be built before attachment.
     */
    String PREFERENCE_NAME;
    String API_DOMAIN;
    /**
     * Sent with every request; an empty string when no token has been saved under "USER-TOKEN".
     */
    String USER_TOKEN;
    RecyclerView couponList;
    CouponAdapter adapter;
    Activity activity;
    SwipeRefreshLayout swipeRefreshLayout;

    String latest_order = "最新順";
    String comment_order = "口コミ多い順";
    String favorite_order = "人気順";

    /**
     * Labels in order_list and suffixes in url_list share indices, so select_url picks both; index
     * 0 gives the bare coupons path.
     */
    String[] order_list = {latest_order, comment_order, favorite_order};
    String[] url_list = {"", "comment/", "favorite/"};
    int select_url = 0;
    /**
     * Page number for the next endless-scroll request; each non-null response adds one.
     */
    int pager = 1;
    /**
     * Cleared when a response is null or empty, which stops further page loads until a filter,
     * sort or refresh sets it back to true.
     */
    boolean getNext = true;
    /**
     * The request in flight or last run; kept so it can be cancelled or have its status checked
     * before another starts.
     */
    AsyncGetJsonArray task;

    ArrayList<CouponInfo> list = new ArrayList<>();// List of coupons that need to be displayed
    int favorite = 0;// 1 if only displaying liked coupons

    public Coupon() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();

        PREFERENCE_NAME = getString(R.string.preferenced_name);
        API_DOMAIN = getString(R.string.api_domain);

        SharedPreferences sharedPref = activity.getSharedPreferences(
                PREFERENCE_NAME, Context.MODE_PRIVATE);
        USER_TOKEN = sharedPref.getString("USER-TOKEN", "");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_coupon, null, false);
        couponList = (RecyclerView) v.findViewById(R.id.coupon_list);

        final BootstrapButton like_only_button = (BootstrapButton) v.findViewById(R.id.coupon_like_only);
        final BootstrapButton coupon_order = (BootstrapButton) v.findViewById(R.id.coupon_order);

        swipeRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.coupon_swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        // The adapter holds the same list instance the task callbacks edit, so those edits appear
        // after each notifyDataSetChanged.
        adapter = new CouponAdapter(activity, list);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());

        couponList.setLayoutManager(layoutManager);
        couponList.setAdapter(adapter);

        // The first load sends no page parameter; when it succeeds, pager goes from 1 to 2, so the
        // first scroll load asks for page=2.
        task = getCouponTask(true, false);
        task.execute("https://"+API_DOMAIN+"/api/v0/coupons/" + url_list[select_url] + "?favorite=" + favorite);

        like_only_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The outline shows the filter is off; removing it turns liked-only on
                // (favorite=1), and adding it back sets favorite=0.
                if(like_only_button.isShowOutline()){
                    like_only_button.setShowOutline(false);
                    favorite = 1;
                }else{
                    like_only_button.setShowOutline(true);
                    favorite = 0;
                }

                // Initialize and retrieve list again
                task.cancel(true);
                // A fresh task is needed for each run, as an AsyncTask can execute only once.
                // Resetting pager here still comes before the new result arrives, because
                // onPostExecute runs later on the UI thread.
                task = getCouponTask(true, false);
                task.execute("https://"+API_DOMAIN+"/api/v0/coupons/" + url_list[select_url] + "?favorite=" + favorite);
                pager = 1;
                getNext = true;
            }
        });

        coupon_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("クーポンの並び替え")
                        .setItems(order_list, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Matches the picked label to set the button text and the URL
                                // suffix; the spaces padding each label differ between the three
                                // choices.
                                if(order_list[which].equals(latest_order)){
                                    coupon_order.setBootstrapText(new BootstrapText.Builder(getActivity())
                                            .addText("   "+latest_order+"   ")
                                            .addFontAwesomeIcon("fa_caret_down")
                                            .build());
                                    select_url = 0;
                                }else if(order_list[which].equals(comment_order)){
                                    coupon_order.setBootstrapText(new BootstrapText.Builder(getActivity())
                                            .addText(" "+comment_order+"  ")
                                            .addFontAwesomeIcon("fa_caret_down")
                                            .build());
                                    select_url = 1;
                                }else if(order_list[which].equals(favorite_order)){
                                    coupon_order.setBootstrapText(new BootstrapText.Builder(getActivity())
                                            .addText("   "+favorite_order+"   ")
                                            .addFontAwesomeIcon("fa_caret_down")
                                            .build());
                                    select_url = 2;
                                }

                                // Initialize and retrieve list again
                                task.cancel(true);
                                task = getCouponTask(true, false);
                                task.execute("https://"+API_DOMAIN+"/api/v0/coupons/" + url_list[select_url] + "?favorite=" + favorite);
                                pager = 1;
                                getNext = true;
                            }
                        })
                        .show();
            }
        });

        couponList.addOnScrollListener(new EndlessScrollListener((LinearLayoutManager) couponList.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Loads a page only while more may exist and no request is running, so scroll
                // events during a fetch do not stack up requests.
                if(getNext && task.getStatus() == AsyncTask.Status.FINISHED) {
                    task = getCouponTask(false, false);
                    task.execute("https://"+API_DOMAIN+"/api/v0/coupons/" + url_list[select_url] + "?favorite=" + favorite + "&page=" + pager);
                }
            }
        });
        return v;
    }

    /**
     * clear means the result replaces the whole list; swipe means pull-to-refresh drives the
     * request, so no loading footer is used and the refresh spinner is stopped instead.
     */
    AsyncGetJsonArray getCouponTask(final boolean clear, final boolean swipe){
        return new AsyncGetJsonArray(USER_TOKEN){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Adds a footer entry at the end as a loading row; onPostExecute later drops it or
                // clears the list along with it.
                if(!swipe) {
                    CouponInfo info = new CouponInfo();
                    info.footer = true;
                    list.add(info);
                }

                // Posting the notify to the list's queue delays it until the RecyclerView is free,
                // not in the middle of its current pass.
                couponList.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            protected void onPostExecute(JSONArray jsonArray) {
                try {
                    if (jsonArray != null) {
                        Log.d("jsonArray", jsonArray.toString());
                        // Counts only non-null responses, including empty ones; a response with
                        // zero items still moves pager forward but also sets getNext to false.
                        pager++;


                        if (swipe) {
                            swipeRefreshLayout.setRefreshing(false);
                        } else {
                            // On a fresh load the clear also drops the footer; on a page load the
                            // footer is the last entry, so removing the last item drops it before
                            // new items are added.
                            if (clear) {
                                list.clear();
                            } else {
                                list.remove(list.size() - 1);
                            }
                        }
                        // An empty array is read as the end of the data.
                        if (jsonArray.length() == 0) {
                            getNext = false;
                        }

                        // Any missing required field (id, title, event_id, event_name) throws
                        // JSONException, which stops the loop so the adapter is not notified for
                        // that response.
                        for (int ii = 0; ii < jsonArray.length(); ii++) {
                            JSONObject json = jsonArray.getJSONObject(ii);
                            CouponInfo info = new CouponInfo();

                            // Set retrieved data in it
                            info.id = json.getInt("id");
                            info.title = json.getString("title");
                            info.eventId = json.getInt("event_id");
                            info.eventName = json.getString("event_name");

                            // Nullable fields are set only when present and non-null; otherwise
                            // CouponInfo keeps its defaults.
                            if(!json.isNull("list_price"))
                                info.listPrice = json.getInt("list_price");

                            if(!json.isNull("discounted_price"))
                                info.discountedPrice = json.getInt("discounted_price");

                            if(!json.isNull("start_time"))
                                info.startTime = json.getString("start_time");

                            if(!json.isNull("end_time"))
                                info.endTime = json.getString("end_time");

                            // The picture fields are checked with has, not isNull, so a JSON null
                            // here would be read as a string.
                            if (json.has("event_picture")) {
                                info.eventPicture = json.getString("event_picture");
                            }

                            if (json.has("picture")) {
                                info.picture = json.getString("picture");
                            }
                            list.add(info);
                        }

                        adapter.notifyDataSetChanged();

                    } else {
                        // A null array ends paging, and the loading row added in onPreExecute is
                        // removed.
                        getNext = false;
                        if (swipe) {
                            swipeRefreshLayout.setRefreshing(false);
                        } else {
                            list.remove(list.size() - 1);
                        }
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onPostExecute(jsonArray);
            }
        };
    }

    @Override
    public void onRefresh() {
        // Unlike the first load, this request sends page=1 explicitly; on success pager becomes 2.
        pager = 1;
        getNext = true;

        // The list is emptied here instead of in onPostExecute, because swipe tasks skip the clear
        // step.
        list.clear();
        adapter.notifyDataSetChanged();
        task.cancel(true);
        task = getCouponTask(true, true);
        task.execute("https://"+API_DOMAIN+"/api/v0/coupons/" + url_list[select_url] + "?favorite=" + favorite + "&page=" + pager);
    }
}
