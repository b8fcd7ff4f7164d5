/*
 * Shows a searchable, endlessly scrolling list of events fetched page by page from the API.
 * Results come either from tags typed into the search view or from an order and up to four
 * categories chosen in CategoryActivity. The fields url, query, pager and getNext describe the
 * current search: setNewUrl clears them with the list, then a fresh task from getSearchTask
 * requests url + "?page=" + pager + query. Each task adds a footer entry before loading, and on
 * completion removes it, appends parsed events and advances pager. An empty page stops the scroll
 * listener from loading more.
 */
package sysatec.nfapplication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.mauker.materialsearchview.MaterialSearchView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sysatec.nfapplication.adapters.EventAdapter;
import sysatec.nfapplication.adapters.EventInfo;
import sysatec.nfapplication.async_task.AsyncGetJsonArray;
import sysatec.nfapplication.customs.CustomItemDecoration;
import sysatec.nfapplication.customs.EndlessScrollListener;

public class SearchFragment extends Fragment {

    MaterialSearchView mSearchView;
    RecyclerView searchResult;
    EventAdapter eventAdapter;
    /**
     * The same list object is handed to EventAdapter, so every change to it is followed by
     * notifyDataSetChanged to refresh the view.
     */
    ArrayList<EventInfo> eventList = new ArrayList<>();

    Activity activity;

    String API_DOMAIN;
    String PREFERENCE_NAME;
    String USER_TOKEN;

    String url;
    /**
     * Next page number to request, starting at 1; it is raised after every finished task,
     * including empty or failed ones.
     */
    int pager = 1;
    /**
     * Becomes false once a page returns no items, which stops further scroll loads; setNewUrl sets
     * it back to true.
     */
    boolean getNext = true;
    /**
     * Extra parameters appended after "?page=N", each starting with "&", e.g. "&tags=a+b" or
     * "&order=1&category1=x".
     */
    String query = "";
    String category1 = "";
    String category2 = "";
    String category3 = "";
    String category4 = "";

    TextView filterText;
    RelativeLayout relativeLayout;
    static final int SEARCH_FILTER = 1231;

    /**
     * The "order" string returned by CategoryActivity is compared with these labels to choose the
     * numeric order 0, 1 or 2.
     */
    final String latestText = "最新順";
    final String popularText = "人気順";
    final String commentText = "口コミ多い順";

    AsyncGetJsonArray searchTask;

    AppBarLayout appBarLayout;
    int order = 0;
    String orderString = latestText;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
        PREFERENCE_NAME = getString(R.string.preferenced_name);
        API_DOMAIN = getString(R.string.api_domain);
        url = "https://" + API_DOMAIN + "/api/v0/search/category";
        // Falls back to an empty string when no token is stored; it is passed to every
        // AsyncGetJsonArray.
        USER_TOKEN = activity.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getString("USER-TOKEN", "");
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search, null, false);

        mSearchView = (MaterialSearchView) v.findViewById(R.id.search_view);
        mSearchView.setVoiceIcon(0);

        relativeLayout = (RelativeLayout) v.findViewById(R.id.category_select);

        appBarLayout = (AppBarLayout) v.findViewById(R.id.search_app_bar_layout);

        mSearchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String tagQuery) {
                filterText.setText("フィルターを選択する。");
                // Splits on runs of commas, the Japanese comma or whitespace, so "cat、 dog" gives
                // ["cat", "dog"].
                Pattern p = Pattern.compile("[,、\\s]+");
                String[] tags = p.split(tagQuery);
                String tag = "";

                // Each piece is URI-encoded and followed by "+", e.g. "cat+dog+", and the trailing
                // "+" is cut below.
                for(int i = 0; i < tags.length; i++) {
                    tag += Uri.encode(tags[i]) + "+";
                }

                // When the split yields no pieces, tag stays empty and no request is made.
                if(tag.length() != 0) {
                    tag = tag.substring(0, tag.length() - 1);

                    // Replacing query with the tag parameter drops any category filter, and
                    // filterText is reset above to match.
                    setNewUrl("https://" + API_DOMAIN + "/api/v0/search/tag", "&tags=" + tag);

                    searchTask = getSearchTask();

                    // setNewUrl has just reset pager, so this fetches page 1 of the tag search.
                    searchTask.execute(url + "?page=" + pager + query);
                }

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        mSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String suggestion = mSearchView.getSuggestionAtPosition(position);
                // Passing true submits the chosen suggestion, so it runs the same tag search as
                // typed input.
                mSearchView.setQuery(suggestion, true);

            }
        });

        mSearchView.setSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewOpened() {
                // Hides this fragment's bar and the main toolbar while the search overlay is open;
                // onSearchViewClosed restores both.
                appBarLayout.setVisibility(View.GONE);

                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.hideToolbar();
            }

            @Override
            public void onSearchViewClosed() {
                appBarLayout.setVisibility(View.VISIBLE);

                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.showToolbar();
            }
        });

        searchResult = (RecyclerView) v.findViewById(R.id.search_result);

        eventAdapter = new EventAdapter(getActivity(), eventList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        searchResult.setLayoutManager(layoutManager);
        searchResult.addItemDecoration(new CustomItemDecoration(10, 20));
        searchResult.setAdapter(eventAdapter);

        // eventList is a field, so when the view is recreated, items already loaded are kept and
        // no new request is made. The first load requests the bare url with no page parameter, but
        // pager still advances to 2 afterwards.
        if(eventList.isEmpty()) {
            searchTask = getSearchTask();

            searchTask.execute(url);
        }

        searchResult.addOnScrollListener(new EndlessScrollListener((LinearLayoutManager) searchResult.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Allows only one request at a time: a page is fetched only after the current task
                // has finished and while more pages may exist. The listener's page argument is
                // ignored in favour of pager.
                if(searchTask.getStatus() == AsyncTask.Status.FINISHED && getNext) {
                    searchTask = getSearchTask();

                    searchTask.execute(url + "?page=" + pager + query);
                }
            }
        });

        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current filter so CategoryActivity can show it; the choice comes back
                // through onActivityResult with SEARCH_FILTER.
                Intent intent = new Intent(activity, CategoryActivity.class);
                intent.putExtra("category1", category1);
                intent.putExtra("category2", category2);
                intent.putExtra("category3", category3);
                intent.putExtra("category4", category4);
                intent.putExtra("order", orderString);

                startActivityForResult(intent, SEARCH_FILTER);
            }
        });

        // Assigned before any of the listeners above can run, since they fire only on user input.
        filterText = (TextView) v.findViewById(R.id.filter_text);

        return v;
    }

    /**
     * Builds a new, unexecuted task on each call, because an AsyncTask instance can be executed
     * only once. Both callbacks run on the UI thread and change eventList directly.
     */
    public AsyncGetJsonArray getSearchTask() {
        return new AsyncGetJsonArray(USER_TOKEN) {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // A placeholder entry flagged as footer marks the pending request in the list
                // until onPostExecute removes it.
                EventInfo footer = new EventInfo();

                footer.footer = true;

                eventList.add(footer);
            }

            @Override
            protected void onPostExecute(JSONArray jsons) {
                // 通信に失敗したときは空のページとして扱い、読み込み中の表示を消す
                if (jsons == null) {
                    jsons = new JSONArray();
                }
                Log.d("Search", jsons.toString());
                // pager advances even when the page is empty, so the next scroll request asks for
                // the page after this one.
                pager++;

                // Footer placeholders are removed before new events are appended, so the results
                // do not land after them.
                for(int i = 0; i < eventList.size(); i++) {
                    if(eventList.get(i).footer) {
                        eventList.remove(i);
                    }
                }

                try {
                    if(jsons.length() == 0) {
                        getNext = false;
                    }

                    for(int i = 0; i < jsons.length(); i++) {
                        JSONObject eventJson = jsons.getJSONObject(i);
                        EventInfo event = new EventInfo();

                        // Only "picture" is optional; a missing required key throws JSONException,
                        // which ends the loop and skips notifyDataSetChanged.
                        event.id = eventJson.getInt("id");
                        event.name = eventJson.getString("name");
                        event.open_time = eventJson.getString("open_time");
                        event.close_time = eventJson.getString("close_time");
                        event.comment = eventJson.getString("comment");
                        event.link = eventJson.getString("link");
                        event.favoritesCount = eventJson.getInt("favorites_count");

                        if(eventJson.has("picture")) {
                            event.picture = eventJson.getString("picture");
                        }

                        eventList.add(event);
                    }

                    eventAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                super.onPostExecute(jsons);
            }
        };
    }

    /**
     * Opens the search overlay on request from the host; mSearchView exists only after
     * onCreateView has run.
     */
    public void launchSearchView() {
        mSearchView.openSearch();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == SEARCH_FILTER && resultCode == Activity.RESULT_OK) {
            // Every parameter is appended with a trailing "&" and the last character is cut
            // afterwards. Example: order 人気順 and category1 "A" give "&order=1&category1=A&", then
            // "&order=1&category1=A".
            String newQuery = "&";
            // The title follows the same pattern with "・": " 人気順・A・" is trimmed to " 人気順・A".
            String barTitle = " ";
            // Kept in a field so the next CategoryActivity launch receives the current order.
            orderString = data.getStringExtra("order");
            // These locals shadow the fields of the same names; each one is copied into its field
            // after it is used below.
            String category1 = data.getStringExtra("category1");
            String category2 = data.getStringExtra("category2");
            String category3 = data.getStringExtra("category3");
            String category4 = data.getStringExtra("category4");

            barTitle += orderString + "・";

            // Any label other than the popular or comment label maps to 0, the latest order.
            if(orderString.equals(popularText)) {
                order = 1;
            } else if(orderString.equals(commentText)) {
                order = 2;
            } else {
                order = 0;
            }

            newQuery += "order=" + order + "&";

            if(!category1.equals("")) {
                newQuery += "category1=" + Uri.encode(category1) + "&";

                barTitle += category1 + "・";
            }

            this.category1 = category1;

            if(!category2.equals("")) {
                newQuery += "category2=" + Uri.encode(category2) + "&";

                barTitle += category2 + "・";
            }

            this.category2 = category2;

            if(!category3.equals("")) {
                newQuery += "category3=" + Uri.encode(category3) + "&";

                barTitle += category3 + "・";
            }

            this.category3 = category3;

            if(!category4.equals("")) {
                newQuery += "category4=" + Uri.encode(category4) + "&";

                barTitle += category4 + "・";
            }

            this.category4 = category4;

            newQuery = newQuery.substring(0, newQuery.length() - 1);
            barTitle = barTitle.substring(0, barTitle.length() - 1);

            // A search runs only when the resulting parameters differ from the current query.
            // After a tag search, query holds "&tags=...", so any category result starts a new
            // search.
            if(!query.equals(newQuery)) {
                if(barTitle.length() == 0) {
                    filterText.setText("フィルターを選択する");

                } else {
                    filterText.setText(barTitle);
                }

                // Switches back to the category endpoint and resets paging before the page-1
                // request below.
                setNewUrl("https://" + API_DOMAIN + "/api/v0/search/category", newQuery);

                searchTask = getSearchTask();

                Log.d("search", (url + "?page=" + pager + query).replace(" ", "%20"));

                searchTask.execute((url + "?page=" + pager + query).replaceAll(" ", "%20"));
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Must run before a new search task starts. cancel(true) stops AsyncTask from calling
     * onPostExecute for the old task, so a late reply is not added to the new list. Clearing the
     * list also removes that task's footer.
     */
    void setNewUrl(String url, String query){
        searchTask.cancel(true);
        eventList.clear();
        eventAdapter.notifyDataSetChanged();

        this.url = url;
        this.query = query;

        // Paging restarts from 1, and resetting getNext lets scroll loads run again.
        pager = 1;
        getNext = true;
    }
}
