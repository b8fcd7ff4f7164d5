/*
 * Shows a paged three-column grid of timeline pictures, fetched as JSON arrays from the API with
 * the stored user token. Each request is an AsyncGetJsonArray built by getTask. On the main thread
 * it appends a footer placeholder before loading, then removes it and appends the parsed entries
 * to the shared list that the adapter renders. Scrolling to the end asks for the next page only
 * when the previous task has finished and the server has not yet returned an empty page.
 * Swipe-to-refresh resets the paging state, clears the list and fetches page 1 again.
 */
package sysatec.nfapplication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sysatec.nfapplication.adapters.LatestInfo;
import sysatec.nfapplication.async_task.AsyncGetJsonArray;
import sysatec.nfapplication.customs.EndlessScrollListener;

public class TimelinePicture extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Captured in onAttach and used as the host for the shared-element transition and the detail
     * Intent.
     */
    Activity activity;
    int COLUMN_NUM = 3;
    String PREFERENCE_NAME, USER_TOKEN, API_DOMAIN;
    /**
     * Page number for the next scroll request; it is incremented after every non-null response,
     * including the first unpaged one.
     */
    int pager = 1;
    /**
     * Becomes false once a page comes back empty, which stops onLoadMore until onRefresh sets it
     * back to true.
     */
    boolean getNext = true;

    TimeLineAdapter adapter;

    /**
     * The most recent request; onLoadMore checks its status so at most one page load runs at a
     * time, and onRefresh cancels it.
     */
    AsyncGetJsonArray task;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Created with the fragment rather than the view, so loaded items survive onCreateView being
     * called again; the adapter holds this same list.
     */
    ArrayList<LatestInfo> list = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        Log.d("TimelinePicture", "onAttach");
        super.onAttach(context);

        activity = getActivity();

        API_DOMAIN = getString(R.string.api_domain);
        PREFERENCE_NAME = getString(R.string.preferenced_name);

        SharedPreferences pref = activity.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        // Falls back to an empty token if none has been saved; the token is handed to every
        // AsyncGetJsonArray this fragment creates.
        USER_TOKEN = pref.getString("USER-TOKEN", "");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("TimelinePicture", "onCreateView");
        View v = inflater.inflate(R.layout.fragment_timeline_picture, null, false);

        adapter = new TimeLineAdapter(list);
        // Stable ids depend on getItemId, which returns each entry's id field.
        adapter.setHasStableIds(true);

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.timeline_picture_swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.timeline_recyclerView);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getContext(), COLUMN_NUM);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The initial fetch runs only when the list is still empty, so a recreated view reuses the
        // items already loaded instead of requesting them again.
        if(adapter.getItemCount() == 0) {
            task = getTask(false);
            // The first request carries no page parameter; once it succeeds pager becomes 2, so
            // the first scroll load asks for ?page=2.
            task.execute("https://" + API_DOMAIN + "/api/v0/time_line/picture");
        }

        recyclerView.addOnScrollListener(new EndlessScrollListener((GridLayoutManager)recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Requires the previous task to be FINISHED, which also rules out a second request
                // while a refresh is running, and requires getNext to still be true.
                if(task.getStatus() == AsyncTask.Status.FINISHED && getNext) {
                    task = getTask(false);
                    task.execute("https://" + API_DOMAIN + "/api/v0/time_line/picture" + "?page=" + pager);
                }
            }
        });

        return v;
    }

    /**
     * swipe selects the refresh path: no footer is added, and on completion the refresh spinner is
     * stopped instead of the footer being removed.
     */
    AsyncGetJsonArray getTask(boolean swipe){
        return new AsyncGetJsonArray(USER_TOKEN){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if(!swipe) {
                    // footer item shows the loading indicator
                    LatestInfo i = new LatestInfo();
                    i.footer = true;
                    // The footer is appended last, so onPostExecute can remove it with
                    // list.remove(list.size() - 1).
                    list.add(i);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onPostExecute(JSONArray jsonArray) {
                LatestInfo latestInfo;
                JSONObject tmpObj;
                if(jsonArray != null){
                    try {
                        if (swipe){
                            swipeRefreshLayout.setRefreshing(false);
                        } else{
                            // Drops the footer added in onPreExecute; a refresh task adds none, so
                            // this runs only for non-swipe requests.
                            list.remove(list.size() - 1);
                        }
                        pager++;

                        // An empty page means the end of the timeline, so further scroll loads
                        // stop.
                        if(jsonArray.length() == 0){
                            getNext = false;
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // A missing id, picture or event_id key throws JSONException, which is
                            // logged; entries added before the bad one stay in the list.
                            tmpObj = jsonArray.getJSONObject(i);
                            latestInfo = new LatestInfo();
                            latestInfo.id = tmpObj.getInt("id");
                            latestInfo.picture = tmpObj.getString("picture");
                            latestInfo.eventId = tmpObj.getInt("event_id");
                            list.add(latestInfo);
                        }
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (swipe) {
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    // Removes the footer and redraws so the loading indicator disappears even when
                    // nothing was loaded.
                    list.remove(list.size() - 1);
                    adapter.notifyDataSetChanged();
                }
                super.onPostExecute(jsonArray);
            }
        };
    }

    @Override
    public void onRefresh() {
        // Refresh starts again at page 1 with an explicit ?page=1 and allows further paging.
        pager = 1;
        getNext = true;
        list.clear();
        adapter.notifyDataSetChanged();
        // AsyncTask skips onPostExecute for a cancelled task, so a page still in flight cannot
        // remove an item or append entries to the cleared list.
        task.cancel(true);
        task = getTask(true);
        task.execute("https://" + API_DOMAIN + "/api/v0/time_line/picture" + "?page=" + pager);
    }

    /**
     * Maps footer entries to a progress row and every other entry to a square picture cell.
     */
    class TimeLineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        ArrayList<LatestInfo> picList;

        final int TYPE_PROG = 0, TYPE_ITEM = 1;

        int width;

        public TimeLineAdapter(ArrayList<LatestInfo> picList){
            this.picList = picList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            PictureViewHolder vh = null;
            ProgressViewHolder pvh = null;
            View view;
            if(viewType == TYPE_ITEM){
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_timeline_picture, parent, false);
                // The parent's width is saved for onBindViewHolder; for example a 1080 px wide
                // grid with 3 columns gives 360 px square cells and 360 px Picasso resizes.
                width = parent.getWidth();
                view.setMinimumWidth(width/COLUMN_NUM);
                view.setMinimumHeight(width/COLUMN_NUM);
                vh = new PictureViewHolder(view);
            } else{
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar, parent, false);
                pvh = new ProgressViewHolder(view);
            }
            return (vh != null ? vh : pvh);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Progress holders have nothing to bind, so only picture cells are filled.
            if(viewHolder.getClass() == PictureViewHolder.class) {
                PictureViewHolder holder = (PictureViewHolder) viewHolder;
                final LatestInfo info = picList.get(position);

                if (info.picture != null) {
                    String pictureUrl = info.picture;
                    final ImageView pictureView = holder.picture;
                    Context context = pictureView.getContext();
                    // centerCrop after resize fills the square cell and crops off whatever extends
                    // past it.
                    Picasso.with(context).load(pictureUrl).resize(width/COLUMN_NUM, width/COLUMN_NUM).centerCrop().into(pictureView);
                    pictureView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The picture view is passed as the shared element, so the detail
                            // activity can animate from it under the trans_name transition name.
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pictureView, getString(R.string.trans_name));
                            Intent intent = new Intent(activity, PictureDetailActivity.class);
                            intent.putExtra("LatestInfo", info);
                            startActivity(intent, options.toBundle());
                        }
                    });
                } else {
                    // Entries without a picture URL show the launcher icon and get no click
                    // listener.
                    holder.picture.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_launcher, null));
                }
            }
        }

        @Override
        public long getItemId(int position) {
            return picList.get(position).id;
        }

        @Override
        public int getItemCount() {
            return picList.size();
        }

        @Override
        public int getItemViewType(int position) {
            LatestInfo info = picList.get(position);
            // The footer flag alone decides the view type; each other entry is a picture item.
            return info.footer ? TYPE_PROG : TYPE_ITEM;
        }

        public class ProgressViewHolder extends RecyclerView.ViewHolder {
            public ProgressViewHolder(View itemView) {
                super(itemView);
            }
        }

        public class PictureViewHolder extends RecyclerView.ViewHolder{
            public ImageView picture;

            public PictureViewHolder(View v){
                super(v);
                picture = (ImageView)v.findViewById(R.id.picture);
            }
        }
    }
}
