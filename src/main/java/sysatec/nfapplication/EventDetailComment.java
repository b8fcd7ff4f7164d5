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
    RecyclerView userList;
    CommentAdapter commentAdapter;
    ArrayList<CommentInfo> commentArray = new ArrayList<>();

    String eventId;
    String USER_TOKEN;
    String API_DOMAIN;
    String PREFERENCE_NAME;

    Bundle bundle;

    boolean getNext = true;
    AsyncGetJsonArray userTask;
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
        eventId = ((EventDetailActivity)getActivity()).eventId;

        bundle = getArguments();
        pictureURL = bundle.getString("pictureURL", "");

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.event_detail_comment_swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        userList = (RecyclerView) v.findViewById(R.id.event_detail_comment);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(getContext());
        userList.setLayoutManager(manager);
        CustomItemDecoration sectionItemDecoration = new CustomItemDecoration(10, 20);
        userList.addItemDecoration(sectionItemDecoration);

        commentAdapter = new CommentAdapter(getActivity(), commentArray, false);

        userTask = getUserTask();

        userTask.execute("https://" + API_DOMAIN + "/api/v0/events/" + eventId + "/comments");

        // Load the next page once the previous request has finished and more comments remain
        userList.addOnScrollListener(new EndlessScrollListener((LinearLayoutManager)userList.getLayoutManager()){
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (userTask.getStatus() == AsyncTask.Status.FINISHED && getNext) {
                    userTask = getUserTask();

                    userTask.execute("https://" + API_DOMAIN + "/api/v0/events/" + eventId + "/comments?page=" + pager);
                }
            }
        });
        userList.setAdapter(commentAdapter);

        return v;
    }

    @Override
    public void onRefresh() {
        pager = 1;
        getNext = true;
        commentArray.clear();
        commentAdapter.notifyDataSetChanged();
        userTask.cancel(true);
        userTask = getUserTask();

        userTask.execute("https://" + API_DOMAIN + "/api/v0/events/" + eventId + "/comments?page=" + pager);
    }

    AsyncGetJsonArray getUserTask(){
        return new AsyncGetJsonArray(USER_TOKEN){
            @Override
            protected void onPostExecute(JSONArray object) {
                JSONObject jsonObject;
                try {
                    if (object != null){
                        pager++;
                        CommentInfo commentInfo;
                        swipeRefreshLayout.setRefreshing(false);

                        // A short page means there are no more comments to load
                        if (object.length() != 20) getNext = false;

                        for (int i = 0; i < object.length(); i++) {
                            jsonObject = object.getJSONObject(i);

                            commentInfo = new CommentInfo();

                            commentInfo.id = jsonObject.getInt("id");
                            commentInfo.comment = jsonObject.getString("content");
                            commentInfo.userName = jsonObject.getString("user_name");
                            commentInfo.time = jsonObject.getString("created_at");
                            commentInfo.eventId = Integer.parseInt(eventId);
                            if (!StringUtils.isEmpty(pictureURL)){
                                commentInfo.eventPicture = pictureURL;
                            }
                            commentArray.add(commentInfo);
                        }

                        commentAdapter.notifyDataSetChanged();
                        super.onPostExecute(object);
                    } else {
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
