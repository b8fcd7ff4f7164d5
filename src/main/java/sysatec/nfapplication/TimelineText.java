/*
 * Shows a vertical, paged list of text timeline entries. In normal mode it loads the global
 * timeline; when the arguments set is_event_detail, it loads one event's latest info, taking the
 * event id from the hosting EventDetailActivity. Requests are AsyncGetJsonArray tasks that add a
 * footer row while loading, then remove it and append the parsed entries to the list shared with
 * the adapter. Scroll-to-end loads the next page only when the previous task has finished and
 * paging is still allowed. Swipe-to-refresh restarts from page 1. Rows show an icon, name, date,
 * text, optional picture and like marker, and open picture or event detail screens.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapCircleThumbnail;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sysatec.nfapplication.adapters.LatestInfo;
import sysatec.nfapplication.async_task.AsyncGetJsonArray;
import sysatec.nfapplication.customs.CustomItemDecoration;
import sysatec.nfapplication.customs.EndlessScrollListener;
import sysatec.nfapplication.transformations.TimelineTextTransformation;

public class TimelineText extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    String API_DOMAIN;
    String PREFERENCE_NAME;
    String USER_TOKEN;
    /**
     * Next page to request; the first request already sends ?page=1, so after it succeeds the
     * scroll loads continue with page 2.
     */
    int pager = 1;
    /**
     * Turned off by an empty page or a failed (null) response and turned back on only by
     * onRefresh.
     */
    boolean getNext = true;
    Activity activity;
    /**
     * The fragment arguments; is_event_detail in them chooses the endpoint, the adapter
     * constructor and how event names and ids are filled.
     */
    Bundle bundle;

    RecyclerView recyclerView;
    AsyncGetJsonArray task;
    /**
     * Recreated in onCreateView, so each new view starts empty and fetches its first page again.
     */
    ArrayList<LatestInfo> list;
    TimeLineAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        activity = getActivity();

        API_DOMAIN = getString(R.string.api_domain);
        PREFERENCE_NAME = getString(R.string.preferenced_name);

        SharedPreferences pref = activity.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        USER_TOKEN = pref.getString("USER-TOKEN", "");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_timeline_text, null, false);

        recyclerView = (RecyclerView)v.findViewById(R.id.timeline_recyclerView);
        swipeRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.timeline_text_swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // CustomItemDecoration adds spacing between rows, using the values 10 and 20.
        recyclerView.addItemDecoration(new CustomItemDecoration(10, 20));

        list = new ArrayList<>();
        // The task is only created here; it is executed after setAdapter, because onPreExecute
        // runs inside execute and calls adapter.notifyDataSetChanged.
        task = getTimelineTextTask(false);

        bundle = getArguments();

        if(bundle == null || !bundle.getBoolean("is_event_detail")) {
            adapter = new TimeLineAdapter(list);
        } else{
            // Event-detail mode passes the event picture URL from the arguments, which the adapter
            // uses as the icon for entries without their own event_picture.
            adapter = new TimeLineAdapter(list, true, bundle.getString("pictureURL"));
        }

        recyclerView.setAdapter(adapter);

        if(bundle == null || !bundle.getBoolean("is_event_detail")) {
            task.execute("https://" + API_DOMAIN + "/api/v0/time_line/?page=" + pager);
        } else{
            // This cast requires the fragment to be hosted by EventDetailActivity whenever
            // is_event_detail is true.
            task.execute("https://" + API_DOMAIN + "/api/v0/events/" + ((EventDetailActivity)getActivity()).eventId + "/latest_info?page=" + pager);
        }

        recyclerView.addOnScrollListener(new EndlessScrollListener((LinearLayoutManager)recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Only one page load at a time, and none after the end of the data or a failed
                // response.
                if(getNext && task.getStatus() == AsyncTask.Status.FINISHED) {
                    task = getTimelineTextTask(false);
                    Log.d("onScrolled", "true");
                    if(bundle == null || !bundle.getBoolean("is_event_detail")) {
                        task.execute("https://" + API_DOMAIN + "/api/v0/time_line/?page=" + pager);
                    } else{
                        task.execute("https://" + API_DOMAIN + "/api/v0/events/" + ((EventDetailActivity)getActivity()).eventId + "/latest_info?page=" + pager);
                    }
                }
            }
        });

        return v;
    }

    /**
     * swipe selects the refresh path: no footer row is added, and completion stops the refresh
     * spinner instead of removing the footer.
     */
    AsyncGetJsonArray getTimelineTextTask(boolean swipe){
        return new AsyncGetJsonArray(USER_TOKEN){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if(!swipe) {
                    // footer item shows the loading indicator
                    LatestInfo i = new LatestInfo();
                    i.footer = true;
                    // The footer goes last, so onPostExecute can remove it by index size - 1.
                    list.add(i);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onPostExecute(JSONArray jsonArray) {
                LatestInfo latestInfo;
                JSONObject tmpObj;
                if (swipe){
                    swipeRefreshLayout.setRefreshing(false);
                } else{
                    // The footer is removed before the null check, so the loading row also
                    // disappears when the request fails.
                    list.remove(list.size() - 1);
                }
                try {
                    if (jsonArray != null) {
                        Log.d("timeline", jsonArray.toString());
                        pager++;

                        // An empty page ends paging; the loop below adds nothing and only the
                        // footer removal shows.
                        if (jsonArray.length() == 0) {
                            getNext = false;
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            tmpObj = jsonArray.getJSONObject(i);
                            latestInfo = new LatestInfo();
                            latestInfo.id = tmpObj.getInt("id");
                            latestInfo.content = tmpObj.getString("content");

                            // Timeline entries carry their own event_name and event_id.
                            // Event-detail entries take the name from the arguments and store the
                            // entry's own id in eventId.
                            if(bundle == null || !bundle.getBoolean("is_event_detail")) {
                                latestInfo.eventName = tmpObj.getString("event_name");
                                latestInfo.eventId = tmpObj.getInt("event_id");
                            } else{
                                latestInfo.eventName = bundle.getString("event_name");
                                latestInfo.eventId = tmpObj.getInt("id");
                            }

                            latestInfo.date = tmpObj.getString("created_at");
                            // event_like, event_picture and picture are optional keys; when one is
                            // absent, that field keeps its default from LatestInfo.
                            if(tmpObj.has("event_like")) {
                                latestInfo.eventLike = tmpObj.getBoolean("event_like");
                            }
                            if(tmpObj.has("event_picture")){
                                latestInfo.eventPicture = tmpObj.getString("event_picture");
                            }
                            if(tmpObj.has("picture")) {
                                latestInfo.picture = tmpObj.getString("picture");
                            }
                            list.add(latestInfo);
                        }
                        adapter.notifyDataSetChanged();
                    } else{
                        // A null response also stops paging, so a failed load is not retried by
                        // scrolling until the user refreshes.
                        getNext = false;
                        adapter.notifyDataSetChanged();
                    }
                    super.onPostExecute(jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onPostExecute(jsonArray);
            }
        };
    }

    @Override
    public void onRefresh() {
        pager = 1;
        getNext = true;
        list.clear();
        adapter.notifyDataSetChanged();
        // Cancelling means the old task's onPostExecute does not run, so it cannot remove an item
        // or append entries to the cleared list.
        task.cancel(true);
        task = getTimelineTextTask(true);
        if(bundle == null || !bundle.getBoolean("is_event_detail")) {
            task.execute("https://" + API_DOMAIN + "/api/v0/time_line/?page=" + pager);
        } else{
            task.execute("https://" + API_DOMAIN + "/api/v0/events/" + ((EventDetailActivity)getActivity()).eventId + "/latest_info?page=" + pager);
        }
    }

    /**
     * Renders footer entries as progress rows and all others as timeline rows; is_event_detail and
     * pictureURL change the icon fallback and the click behaviour.
     */
    class TimeLineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        ArrayList<LatestInfo> infoList;
        boolean is_event_detail = false;
        /**
         * Used only when is_event_detail is true, as the icon URL for entries with no
         * event_picture.
         */
        String pictureURL = "";

        final int TYPE_PROG = 0, TYPE_ITEM = 1;

        public TimeLineAdapter(ArrayList<LatestInfo> infoList){
            this.infoList = infoList;
        }

        public TimeLineAdapter(ArrayList<LatestInfo> infoList, boolean is_event_detail, String pictureURL){
            this.infoList = infoList;
            this.is_event_detail = is_event_detail;
            this.pictureURL = pictureURL;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ItemViewHolder vh = null;
            ProgViewHolder pvh = null;
            View v;
            if(viewType == TYPE_ITEM){
                v = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.cell_timeline_text, parent, false);
                vh = new ItemViewHolder(v);
            } else if(viewType == TYPE_PROG){
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar, parent, false);
                pvh = new ProgViewHolder(v);
            }
            return (vh != null ? vh : pvh);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
            if(v.getClass() == ItemViewHolder.class) {
                final ItemViewHolder vh = (ItemViewHolder) v;
                final LatestInfo item = infoList.get(position);

                // The icon comes from the entry's event_picture if present, else from pictureURL
                // in event-detail mode, else from the launcher icon. Picasso also falls back to
                // the launcher icon if a load fails.
                if (item.eventPicture != null) {
                    String pictureUrl = item.eventPicture;
                    Context context = vh.icon.getContext();
                    Picasso.with(context).load(pictureUrl).error(R.mipmap.ic_launcher_round).into(vh.icon);
                } else if(is_event_detail){
                    Context context = vh.icon.getContext();
                    Picasso.with(context).load(pictureURL).error(R.mipmap.ic_launcher_round).into(vh.icon);
                } else {
                    vh.icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_launcher_round, null));
                }
                // Recycled holders may still show the previous row's picture, so the image is
                // cleared before an optional new load.
                vh.picture.setImageDrawable(null);
                if(item.picture != null){
                    String pictureUrl = item.picture;
                    Context context = vh.picture.getContext();
                    Picasso.with(context).load(pictureUrl).transform(new TimelineTextTransformation()).into(vh.picture);
                }
                vh.circle_name.setText(item.eventName);
                vh.date.setText(item.date);
                vh.content.setText(item.content);
                // Hidden first for the same recycling reason, then shown only when the entry is
                // liked.
                vh.eventLike.setVisibility(View.GONE);
                if(item.eventLike){
                    vh.eventLike.setVisibility(View.VISIBLE);
                }

                // The picture view is the shared element for the transition, and the detail screen
                // also receives is_event_detail alongside the entry.
                vh.picture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, vh.picture, getString(R.string.trans_name));
                        Intent intent = new Intent(activity, PictureDetailActivity.class);
                        intent.putExtra("LatestInfo", item);
                        intent.putExtra("is_event_detail", is_event_detail);
                        startActivity(intent, options.toBundle());
                    }
                });

                // Rows open EventDetailActivity only in the global timeline; inside an event's
                // detail screen a row click does nothing new.
                if (!is_event_detail) {
                    vh.v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(v.getContext(), EventDetailActivity.class);
                            // Reads the entry at the position captured when this row was bound,
                            // and sends its eventId as event_id.
                            intent.putExtra("event_id", infoList.get(position).eventId);
                            v.getContext().startActivity(intent);
                        }
                    });
                }
            }
        }

        @Override
        public long getItemId(int position) {
            return infoList.get(position).id;
        }

        @Override
        public int getItemCount() {
            return infoList.size();
        }

        @Override
        public int getItemViewType(int position) {
            LatestInfo info = infoList.get(position);
            // Only the footer flag decides the view type; onBindViewHolder fills only
            // ItemViewHolder rows.
            return info.footer ? TYPE_PROG : TYPE_ITEM;
        }

        public class ProgViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            public ProgViewHolder(View v){
                super(v);
                progressBar = (ProgressBar)v.findViewById(R.id.progress_bar);
            }
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder{
            public BootstrapCircleThumbnail icon;
            public ImageView picture;
            public TextView circle_name, content, date;
            public ImageView eventLike;
            public View v;

            public ItemViewHolder(View v){
                super(v);
                this.v = v;
                icon = (BootstrapCircleThumbnail)v.findViewById(R.id.timeline_icon);
                circle_name = (TextView)v.findViewById(R.id.timeline_circle_name);
                date = (TextView)v.findViewById(R.id.timeline_date);
                content = (TextView)v.findViewById(R.id.timeline_content);
                picture = (ImageView)v.findViewById(R.id.picture);
                eventLike = (ImageView)v.findViewById(R.id.timeline_event_like);
            }
        }
    }
}
