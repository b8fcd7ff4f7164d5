/*
 * Lists an event's comments page by page, with pull-to-refresh. Each request uses a fresh task
 * from getCommentTask. Its callback appends the parsed comments to commentArray, which the adapter
 * displays, advances pager, and clears getNext when a page comes back short or null. The scroll
 * listener starts the next page only after the current task has finished, and onRefresh cancels
 * the running task, empties the list and starts again from page 1.
 */
package sysatec.nfapplication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sysatec.nfapplication.adapters.CommentAdapter;
import sysatec.nfapplication.adapters.CommentInfo;
import sysatec.nfapplication.async_task.AsyncGetJsonArray;
import sysatec.nfapplication.customs.CustomItemDecoration;
import sysatec.nfapplication.customs.EndlessScrollListener;

public class EventDetailComment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView commentList;
    CommentAdapter commentAdapter;
    /**
     * Backing list shared with commentAdapter. It is only changed in place, so
     * notifyDataSetChanged is enough to redraw it.
     */
    ArrayList<CommentInfo> commentArray = new ArrayList<>();

    String eventId;
    String USER_TOKEN;
    String API_DOMAIN;
    String PREFERENCE_NAME;

    Bundle bundle;

    /**
     * Cleared once a page holds fewer than 20 items or a request returns null. That stops scroll
     * loading until the next refresh.
     */
    boolean getNext = true;
    AsyncGetJsonArray commentTask;
    /**
     * Next page number to request. The first request omits the page parameter, and each non-null
     * response increments this, so the first scroll asks for page=2.
     */
    int pager = 1;
    String pictureURL = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_event_detail_comment, null, false);

        API_DOMAIN = getString(R.string.api_domain);
        PREFERENCE_NAME = getString(R.string.preferenced_name);
        SharedPreferences data = v.getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        USER_TOKEN = data.getString("USER-TOKEN", "");
        // This cast requires the fragment to be hosted by EventDetailActivity.
        eventId = ((EventDetailActivity)getActivity()).eventId;

        bundle = getArguments();
        // Assumes arguments were set, which EventDetailActivity always does. The empty default
        // means comments carry no event picture.
        pictureURL = bundle.getString("pictureURL", "");

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.event_detail_comment_swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        commentList = (RecyclerView) v.findViewById(R.id.event_detail_comment);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(getContext());
        commentList.setLayoutManager(manager);
        CustomItemDecoration sectionItemDecoration = new CustomItemDecoration(10, 20);
        commentList.addItemDecoration(sectionItemDecoration);

        commentAdapter = new CommentAdapter(getActivity(), commentArray, false);

        commentTask = getCommentTask();

        // The first load sends no page parameter while pager is still 1.
        commentTask.execute("https://" + API_DOMAIN + "/api/v0/events/" + eventId + "/comments");

        // Load the next page once the previous request has finished and more comments remain
        commentList.addOnScrollListener(new EndlessScrollListener((LinearLayoutManager)commentList.getLayoutManager()){
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The page number from the scroll listener is ignored and pager is used instead.
                // The status check prevents overlapping requests, and since an AsyncTask runs only
                // once, a new task is built each time.
                if (commentTask.getStatus() == AsyncTask.Status.FINISHED && getNext) {
                    commentTask = getCommentTask();

                    commentTask.execute("https://" + API_DOMAIN + "/api/v0/events/" + eventId + "/comments?page=" + pager);
                }
            }
        });
        commentList.setAdapter(commentAdapter);

        return v;
    }

    @Override
    public void onRefresh() {
        pager = 1;
        getNext = true;
        // Empties the list before restarting so stale comments disappear at once. Cancelling the
        // old task sends its result to onCancelled instead of onPostExecute, so it is not
        // appended.
        commentArray.clear();
        commentAdapter.notifyDataSetChanged();
        commentTask.cancel(true);
        commentTask = getCommentTask();

        commentTask.execute("https://" + API_DOMAIN + "/api/v0/events/" + eventId + "/comments?page=" + pager);
    }

    /**
     * Builds a one-shot task. Its callback turns each array element into a CommentInfo stamped
     * with this event's id and, when known, the event picture URL.
     */
    AsyncGetJsonArray getCommentTask(){
        return new AsyncGetJsonArray(USER_TOKEN){
            @Override
            protected void onPostExecute(JSONArray jsonArray) {
                JSONObject jsonObject;
                try {
                    if (jsonArray != null){
                        // Incremented before parsing. For example, a page of 20 items keeps
                        // getNext true and moves pager from 2 to 3, while a page of 7 adds them
                        // and stops paging.
                        pager++;
                        CommentInfo commentInfo;
                        swipeRefreshLayout.setRefreshing(false);

                        // A short page means there are no more comments to load
                        if (jsonArray.length() != 20) getNext = false;

                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);

                            commentInfo = new CommentInfo();

                            commentInfo.id = jsonObject.getInt("id");
                            commentInfo.comment = jsonObject.getString("content");
                            commentInfo.userName = jsonObject.getString("user_name");
                            commentInfo.time = jsonObject.getString("created_at");
                            // eventId came from String.valueOf of an int, so parsing it back
                            // yields that int.
                            commentInfo.eventId = Integer.parseInt(eventId);
                            if (!StringUtils.isEmpty(pictureURL)){
                                commentInfo.eventPicture = pictureURL;
                            }
                            commentArray.add(commentInfo);
                        }

                        commentAdapter.notifyDataSetChanged();
                        super.onPostExecute(jsonArray);
                    } else {
                        // A null response ends paging and stops the refresh spinner.
                        getNext = false;
                        swipeRefreshLayout.setRefreshing(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
