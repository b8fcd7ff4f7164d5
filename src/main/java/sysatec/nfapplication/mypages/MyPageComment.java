/*
 * Lists the comments attached to the stored user's record. It fetches the user by the id kept in
 * preferences, turns each entry of the record's comments array into a CommentInfo, and shows them
 * in a RecyclerView. While the request runs, a footer item sits at the end of the list as a
 * loading row and is removed when the reply arrives. The list is handed to the adapter, so each
 * change to it here is followed by notifyDataSetChanged.
 */
package sysatec.nfapplication.mypages;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sysatec.nfapplication.R;
import sysatec.nfapplication.adapters.CommentAdapter;
import sysatec.nfapplication.adapters.CommentInfo;
import sysatec.nfapplication.async_task.AsyncGetJson;
import sysatec.nfapplication.customs.CustomItemDecoration;

public class MyPageComment extends AppCompatActivity {

    String PREFERENCE_NAME;
    String API_DOMAIN;

    int USER_ID;
    String USER_TOKEN;

    Toolbar toolbar;
    RecyclerView recyclerView;
    CommentAdapter commentAdapter;
    /**
     * Owned by this activity and passed to the adapter in onCreate. The task callbacks edit it in
     * place.
     */
    ArrayList<CommentInfo> commentList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_page_list);

        API_DOMAIN = getString(R.string.api_domain);
        PREFERENCE_NAME = getString(R.string.preferenced_name);
        SharedPreferences data = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);

        // A missing id defaults to 0, so the request then asks for user 0.
        USER_ID = data.getInt("USER_ID", 0);
        USER_TOKEN = data.getString("USER-TOKEN", "");

        toolbar = (Toolbar)findViewById(R.id.mypage_list_tool_bar);
        toolbar.setTitle("口コミ");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        recyclerView = (RecyclerView)findViewById(R.id.mypage_list_recycler_view);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new CustomItemDecoration(10, 20));

        commentAdapter = new CommentAdapter(this, commentList, true);

        recyclerView.setAdapter(commentAdapter);

        AsyncGetJson userTask = new AsyncGetJson(USER_TOKEN) {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // A CommentInfo with only footer set stands for the loading row. It must stay the
                // last element, because onPostExecute removes the last item.
                CommentInfo loadingData = new CommentInfo();
                loadingData.footer = true;

                commentList.add(loadingData);
                commentAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                try {
                    // The loading row is removed first, so it goes away on both success and
                    // failure. This relies on nothing being appended after onPreExecute.
                    commentList.remove(commentList.size() - 1);
                    // A null reply leaves an empty list and skips the super call.
                    if (json == null) {
                        commentAdapter.notifyDataSetChanged();
                        return;
                    }

                    // A missing array or a missing required field throws a JSONException, which is
                    // only logged. Comments parsed before the failure stay in the list.
                    JSONArray comments = json.getJSONArray("comments");
                    if (comments != null) {
                        for (int i = 0; i < comments.length(); i++) {
                            JSONObject comment = comments.getJSONObject(i);
                            CommentInfo commentInfo = new CommentInfo();
                            commentInfo.id = comment.getInt("id");
                            commentInfo.comment = comment.getString("content");
                            commentInfo.eventName = comment.getString("event_name");
                            commentInfo.time = comment.getString("created_at");
                            commentInfo.eventId = comment.getInt("event_id");

                            // event_picture is optional. The other five fields are required, and
                            // an absent one throws.
                            if (comment.has("event_picture"))
                                commentInfo.eventPicture = comment.getString("event_picture");

                            commentList.add(commentInfo);
                        }
                        // One refresh after the loop covers both the removed loading row and every
                        // added comment.
                        commentAdapter.notifyDataSetChanged();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onPostExecute(json);
            }
        };
        // The user id goes in the path. This task is given only the user token.
        userTask.execute("https://"+API_DOMAIN+"/api/v0/users/"+USER_ID);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        switch (item.getItemId()){
            case android.R.id.home:
                // The up arrow closes through the activity transition and reports the item as
                // handled.
                finishAfterTransition();
                retVal = true;
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    @Override
    public void finish() {
        super.finish();
        // Same left-in, right-out slide as the circle edit screen, applied on every finish.
        overridePendingTransition(R.anim.in_left, R.anim.out_right);
    }
}
