/*
 * Shows the user's favorite events in a vertical list, loaded page by page from the favorites
 * endpoint with the user token. The first request has no page number. Each later request is
 * started by the scroll listener, but only when the previous task has finished and more pages are
 * expected. Each task appends a footer entry to the shared list before it runs. When its result
 * arrives, the task removes that footer, appends the parsed events and refreshes the adapter.
 */
package sysatec.nfapplication.mypages;

import android.content.SharedPreferences;
import android.os.AsyncTask;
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
import sysatec.nfapplication.adapters.EventAdapter;
import sysatec.nfapplication.adapters.EventInfo;
import sysatec.nfapplication.async_task.AsyncGetJsonArray;
import sysatec.nfapplication.customs.CustomItemDecoration;
import sysatec.nfapplication.customs.EndlessScrollListener;

public class MyPageLike extends AppCompatActivity {

  Toolbar toolbar;

  String PREFERENCE_NAME;
  String API_DOMAIN;
  String ACCESS_TOKEN;
  String USER_TOKEN;
  int USER_ID;

  AsyncGetJsonArray likeTask;
  RecyclerView recyclerView;
  /**
   * Backing list shared with the adapter; it is changed only in the task callbacks, which
   * AsyncTask runs on the UI thread.
   */
  ArrayList<EventInfo> likeList = new ArrayList<>();
  EventAdapter likeAdapter;

  /**
   * Next page number to request; it is incremented after each non-null response, so after the
   * unpaged first load the scroll listener asks for page=2, then page=3, and so on.
   */
  int pager = 1;
  /**
   * Cleared when a response does not hold exactly 20 items or comes back null, which stops any
   * further loads.
   */
  boolean getNext = true;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_my_page_list);

    API_DOMAIN = getString(R.string.api_domain);
    PREFERENCE_NAME = getString(R.string.preferenced_name);
    SharedPreferences data = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
    USER_ID = data.getInt("USER_ID",0);
    ACCESS_TOKEN = data.getString("ACCESS-TOKEN","");
    USER_TOKEN = data.getString("USER-TOKEN","");

    toolbar = (Toolbar)findViewById(R.id.mypage_list_tool_bar);
    toolbar.setTitle("お気に入り");
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);

    recyclerView = (RecyclerView)findViewById(R.id.mypage_list_recycler_view);
    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.addItemDecoration(new CustomItemDecoration(10,20));
    likeAdapter = new EventAdapter(this,likeList);
    recyclerView.setAdapter(likeAdapter);

    likeTask = this.getLikeTask();
    likeTask.execute("https://" + API_DOMAIN + "/api/v0/events/favorite");

    recyclerView.addOnScrollListener(new EndlessScrollListener((LinearLayoutManager)recyclerView.getLayoutManager()){
      @Override
      public void onLoadMore(int page, int totalItemsCount) {
        // Skips the call while a request is still running, so only one page is in flight and the
        // footer added by onPreExecute stays the last list entry.
        if(likeTask.getStatus() == AsyncTask.Status.FINISHED){
          if(getNext){
            // An AsyncTask instance can be executed only once, so a fresh task is built for each
            // page.
            likeTask = getLikeTask();
            likeTask.execute("https://" + API_DOMAIN + "/api/v0/events/favorite?page=" + pager);
          }
        }
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()){
      case android.R.id.home:
        finishAfterTransition();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  AsyncGetJsonArray getLikeTask(){
    return new AsyncGetJsonArray(USER_TOKEN){
      @Override
      protected void onPreExecute() {
        // An entry flagged as footer is appended while the request runs; onPostExecute removes it
        // by position.
        EventInfo info = new EventInfo();
        info.footer = true;
        likeList.add(info);
        super.onPreExecute();
      }

      @Override
      protected void onPostExecute(JSONArray jsons) {
        try {
          if(jsons != null){

            // Drops the footer, which is still the last entry because nothing else adds to the
            // list while this task runs.
            likeList.remove(likeList.size()-1);
            pager++;
            // A full page is 20 items: a reply of 20 keeps paging on, while a reply of 7 marks
            // this page as the last.
            if(jsons.length()!=20) getNext = false;

            for(int i=0;i<jsons.length();i++){
              JSONObject json = jsons.getJSONObject(i);
              EventInfo info = new EventInfo();
              info.id = json.getInt("id");
              info.name = json.getString("name");
              info.open_time = json.getString("open_time");
              info.close_time = json.getString("close_time");
              info.comment = json.getString("comment");
              info.favoritesCount = json.getInt("favorites_count");
              // The picture key is optional; when it is absent, the field keeps EventInfo's
              // default.
              if(json.has("picture")){
                info.picture = json.getString("picture");
              }
              likeList.add(info);
            }
            likeAdapter.notifyDataSetChanged();
          }else{
            // A null result also ends paging, so scrolling does not start another request after a
            // failure.
            getNext = false;
            likeList.remove(likeList.size()-1);
            likeAdapter.notifyDataSetChanged();
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
        super.onPostExecute(jsons);
      }
    };
  }

  @Override
  public void finish() {
    super.finish();
    overridePendingTransition(R.anim.in_left,R.anim.out_right);
  }
}
