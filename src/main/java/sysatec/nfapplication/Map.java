/*
 * Map tab that shows events that have coordinates as markers and reloads them on tag search.
 * search clears the map and fetches page 1. Each task's onPostExecute adds that page's markers and
 * starts the next page, so pages load one after another until one comes back empty or null.
 * searchTask always holds the task in flight, which is the one search and onDestroyView cancel.
 * After each clear, the first marker recenters and zooms the map, and a tap on a marker's bubble
 * opens EventDetailActivity for the EventInfo stored on that marker.
 */
package sysatec.nfapplication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import br.com.mauker.materialsearchview.MaterialSearchView;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

import sysatec.nfapplication.adapters.EventInfo;
import sysatec.nfapplication.async_task.AsyncGetJsonArray;

/* 地図タブ
 * 位置のあるイベントをマーカーで表示し、吹き出しのタップでイベント詳細へ
 */
public class Map extends Fragment {

    /**
     * Also used by MapSelecetActivity as its starting view and by MapShowActivity as its zoom.
     */
    static final GeoPoint DEFAULT_CENTER = new GeoPoint(36.2, 138.25);
    static final double DEFAULT_ZOOM = 5.0;
    static final double EVENT_ZOOM = 17.0;

    MaterialSearchView mSearchView;
    MapView mapView;

    Activity activity;

    String API_DOMAIN;
    String PREFERENCE_NAME;
    String USER_TOKEN;

    String url;
    /**
     * Next page to fetch. search resets it to 1, and each nonempty page adds one.
     */
    int pager = 1;
    /**
     * Extra parameters appended after the page parameter, either empty or starting with '&', e.g.
     * "&tags=a+b".
     */
    String query = "";

    AsyncGetJsonArray searchTask;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Strings and the token are read here so they are ready before onCreateView builds the
        // search URLs.
        activity = getActivity();
        PREFERENCE_NAME = getString(R.string.preferenced_name);
        API_DOMAIN = getString(R.string.api_domain);
        USER_TOKEN = activity.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getString("USER-TOKEN", "");
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // osmdroid sends this value as the User-Agent of its tile requests; it is set before the
        // MapView is inflated.
        Configuration.getInstance().setUserAgentValue(activity.getPackageName());
        View v = inflater.inflate(R.layout.fragment_map, container, false);

        mapView = (MapView) v.findViewById(R.id.map_view);
        mapView.setMultiTouchControls(true);
        mapView.getController().setZoom(DEFAULT_ZOOM);
        mapView.getController().setCenter(DEFAULT_CENTER);

        // 吹き出しのタップでそのマーカーのイベントを開く
        final MarkerInfoWindow bubble = mapView.getRepository().getDefaultMarkerInfoWindow();
        // Clears the bubble's own touch handling so that taps reach the click listener set next.
        bubble.getView().setOnTouchListener(null);
        bubble.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A single default bubble serves all markers. getMarkerReference gives the marker
                // it is open on, whose related object was set in addMarker.
                EventInfo info = (EventInfo) bubble.getMarkerReference().getRelatedObject();
                Intent intent = new Intent(activity, EventDetailActivity.class);
                intent.putExtra("event_id", info.id);
                startActivity(intent);
            }
        });

        mSearchView = (MaterialSearchView) v.findViewById(R.id.map_search_view);
        mSearchView.setVoiceIcon(0);

        mSearchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String tagQuery) {
                // Splits on runs of commas, ideographic commas or whitespace, then URL-encodes
                // each tag and joins them with '+'. For example, "a、b c" gives "&tags=a+b+c".
                Pattern p = Pattern.compile("[,、\\s]+");
                String[] tags = p.split(tagQuery);
                String tag = "";

                for(int i = 0; i < tags.length; i++) {
                    tag += Uri.encode(tags[i]) + "+";
                }

                if(tag.length() != 0) {
                    // Drops the '+' appended after the last tag.
                    tag = tag.substring(0, tag.length() - 1);

                    search("https://" + API_DOMAIN + "/api/v0/search/tag", "&tags=" + tag);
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
                // Passing true submits the chosen suggestion, which runs onQueryTextSubmit above.
                mSearchView.setQuery(suggestion, true);
            }
        });

        mSearchView.setSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewOpened() {
                // The host is MainActivity; its toolbar is hidden while the search view is open
                // and shown again when it closes.
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.hideToolbar();
            }

            @Override
            public void onSearchViewClosed() {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.showToolbar();
            }
        });

        // Initial load uses the category endpoint with no extra parameters.
        search("https://" + API_DOMAIN + "/api/v0/search/category", "");

        return v;
    }

    // 検索し直す: マーカーを消して1ページ目から全ページを読む
    void search(String url, String query) {
        // Cancelling makes AsyncTask skip the old task's onPostExecute, so an earlier search
        // cannot add markers or chain pages into the new result.
        if(searchTask != null) {
            searchTask.cancel(true);
        }
        // Bubbles are closed before the overlays go, so none stays open for a removed marker. The
        // empty overlay list also lets addMarker recenter on the first new marker.
        InfoWindow.closeAllInfoWindowsOn(mapView);
        mapView.getOverlays().clear();
        mapView.invalidate();

        this.url = url;
        this.query = query;
        pager = 1;

        // For example, search(".../search/tag", "&tags=a") fetches ".../search/tag?page=1&tags=a",
        // then page=2, and so on.
        searchTask = getSearchTask();
        searchTask.execute(url + "?page=" + pager + query);
    }

    /**
     * An AsyncTask can run only once, so a new task is built for every page.
     */
    public AsyncGetJsonArray getSearchTask() {
        return new AsyncGetJsonArray(USER_TOKEN) {
            @Override
            protected void onPostExecute(JSONArray jsons) {
                // An empty or null page ends the chain, so a failed request also stops any further
                // pages.
                if(jsons != null && jsons.length() != 0) {
                    try {
                        for(int i = 0; i < jsons.length(); i++) {
                            JSONObject eventJson = jsons.getJSONObject(i);

                            // Events with a null lat or lng get no marker, but they still count
                            // toward the page.
                            if(eventJson.isNull("lat") || eventJson.isNull("lng")) {
                                continue;
                            }

                            EventInfo event = new EventInfo();

                            event.id = eventJson.getInt("id");
                            event.name = eventJson.getString("name");
                            event.open_time = eventJson.getString("open_time");
                            event.close_time = eventJson.getString("close_time");
                            event.lat = eventJson.getString("lat");
                            event.lng = eventJson.getString("lng");

                            addMarker(event);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    mapView.invalidate();

                    // Uses the url and query fields, i.e. the values of the latest search.
                    pager++;
                    searchTask = getSearchTask();
                    searchTask.execute(url + "?page=" + pager + query);
                }

                super.onPostExecute(jsons);
            }
        };
    }

    void addMarker(EventInfo event) {
        // lat and lng arrive as strings; a value that is not a number throws NumberFormatException
        // here.
        GeoPoint position = new GeoPoint(Double.parseDouble(event.lat), Double.parseDouble(event.lng));

        // 最初のマーカーを地図の中心に
        if(mapView.getOverlays().isEmpty()) {
            mapView.getController().setZoom(EVENT_ZOOM);
            mapView.getController().setCenter(position);
        }

        Marker marker = new Marker(mapView);
        marker.setPosition(position);
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        marker.setTitle(event.name);
        marker.setSnippet(event.get_time());
        // The bubble's click listener reads this back to get the event id.
        marker.setRelatedObject(event);
        mapView.getOverlays().add(marker);
    }

    public void launchSearchView() {
        mSearchView.openSearch();
    }

    @Override
    public void onResume() {
        super.onResume();
        // osmdroid's MapView is told about resume and pause along with the fragment.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        // Stops the page chain so that no later task touches this view's mapView.
        searchTask.cancel(true);
        super.onDestroyView();
    }
}
