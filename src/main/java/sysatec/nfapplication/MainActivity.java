/*
 * Main screen that hosts five bottom-navigation tabs, swapping fragments into one container, and a
 * left drawer list of login, contact, help, policy and logout actions. onCreate reads the user id
 * and tokens from shared preferences, and whether ACCESS_TOKEN is empty decides the drawer items.
 * Tabs map to indexes 0 to 4 through setItem and getItem. reload() keeps the current index by
 * writing it into the "main_page" extra before restarting the activity with the same intent.
 * Returning from login and logging out both call reload, so onCreate rebuilds the drawer from the
 * updated preferences. A search intent's query is saved to the recent-suggestions provider.
 */
package sysatec.nfapplication;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.TypefaceProvider;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/* メインアクティビティクラス
 * BottomNavigationView
 * 左側DrawerLayout
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Request code for the login screen; any result for it, even a cancel, reloads the activity.
     */
    private static final int RELOAD_CODE = 1;

    int USER_ID;
    String PREFERENCE_NAME;
    String API_DOMAIN;
    String USER_TOKEN;
    String ACCESS_TOKEN;

    Toolbar toolbar;
    DrawerLayout drawerLayout;
    ListView drawerList;
    ActionBarDrawerToggle drawerToggle;

    BottomNavigationView bottomNavigation;
    int firstPage;

    MainActivity activity = this;
    String tab1_name            = "イベント最新情報";
    String tab2_name            = "地図";
    String tab3_name            = "イベント一覧";
    String tab4_name            = "クーポン";
    String tab5_name            = "マイページ";
    String drawerCircleLogin    = "イベント運営の方はこちら";
    String drawerMail           = "お問い合わせ";
    String drawerHelp           = "ヘルプ";
    String drawerLogOut         = "ログアウト";
    String drawerPrivacyPolicy  = "プライバシーポリシー";
    /**
     * The map tab reuses this single instance each time it is selected, while the other tabs get a
     * new fragment every time.
     */
    Map mapFragment = new Map();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TypefaceProvider.registerDefaultIconSets();

        setContentView(R.layout.activity_main);

        API_DOMAIN = getString(R.string.api_domain);
        PREFERENCE_NAME = getString(R.string.preferenced_name);

        SharedPreferences data = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        USER_ID = data.getInt("USER_ID", 0);
        ACCESS_TOKEN = data.getString("ACCESS-TOKEN", "");
        USER_TOKEN = data.getString("USER-TOKEN", "");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setElevation(0);
        bottomNavigation = (BottomNavigationView) findViewById(R.id.tabs);

        Intent intent = getIntent();
        // Defaults to index 2, the event-list tab, when no page is passed in.
        firstPage = intent.getIntExtra("main_page", 2);

        // The selection listener is set up before the starting tab is chosen, so the fragment for
        // firstPage is loaded through the listener.
        setFragment();

        setSupportActionBar(toolbar);

        // 下はハンバーガーメニュー用
        // ActionBarDrawerToggleの追加
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle( this, drawerLayout, R.string.app_name, R.string.app_name);
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Syncs the toolbar indicator with the drawer's current open or closed state.
        drawerToggle.syncState();


        // DrawerLayoutと含まれるListView
        drawerList = (ListView) findViewById(R.id.drawer);

        setDrawerToggle();

        // Saves the query to recent suggestions, so it shows up in later searches.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getApplicationContext(),
                    SearchHistoryProvider.AUTHORITY, SearchHistoryProvider.MODE);
            suggestions.saveRecentQuery(query, null);
            Log.d("Search", query );
        }
    }

    // ログイン画面からの戻り処理
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Restarts the activity so that onCreate picks up the tokens the login screen may have
            // stored.
            case RELOAD_CODE:
                reload();
                break;
        }
    }

    /**
     * Puts the current tab index into the launching intent, finishes, and starts that same intent
     * without animation. The new instance opens on the same tab and reads preferences again.
     */
    public void reload() {
        Intent intent = getIntent();
        int presentPage = getItem();

        intent.putExtra("main_page", presentPage);
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();

        overridePendingTransition(0, 0);
        startActivity(intent);

    }

    // setSupportActionBarがツールバーのメニューを作り直すので、最初のタブの検索メニューもここで出す
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the map (1) and event-list (2) tabs get the search menu.
        if(getItem() == 1 || getItem() == 2) {
            getMenuInflater().inflate(R.menu.search_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // There is no break, so after starting the edit screen the search case also runs,
            // opening the search view on tabs 1 and 2.
            case R.id.menu_edit:
                Intent intent = new Intent(this, LatestInfoEditActivity.class);
                startActivity(intent);
                // 検索処理へそのまま続く
            case R.id.menu_search:
                if(getItem() == 1) {
                    // The casts assume the container holds a Map on tab 1 and a SearchFragment on
                    // tab 2, as setFragment puts them there.
                    Map fragment = (Map) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    fragment.launchSearchView();
                } else if(getItem() == 2) {
                    SearchFragment fragement = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    fragement.launchSearchView();
                }
                break;
        }
        // The drawer toggle gets the item first, so the home icon opens or closes the drawer;
        // otherwise the base class handles it.
        result = drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void onBackPressed() {
        boolean isKill = true;
        // On the map and event-list tabs, Back first closes an open search view and the activity
        // stays; only a second Back leaves.
        if(getItem() == 1) {
            Map fragment = (Map) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment.mSearchView.isOpen()) {
                isKill = false;
                fragment.mSearchView.closeSearch();
            }
        } else if(getItem() == 2) {
            SearchFragment fragement = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragement.mSearchView.isOpen()) {
                isKill = false;
                fragement.mSearchView.closeSearch();
            }
        }

        if (isKill) {
            super.onBackPressed();
        }
    }

    private void setDrawerToggle() {
        // DrawerLayoutのリスト内容を設定
        List<String> listItem;
        // When logged out, the list starts with operator login and has no logout; when logged in,
        // it drops login and ends with logout.
        if(TextUtils.isEmpty(ACCESS_TOKEN)) {
            listItem = Arrays.asList(drawerCircleLogin, drawerMail, drawerHelp, drawerPrivacyPolicy);
        } else {
            listItem = Arrays.asList(drawerMail, drawerHelp, drawerPrivacyPolicy, drawerLogOut);
        }
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listItem));
        // アイテムにクリックリスナーを登録
        drawerList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // クリックされたときの処理
                if(listItem.get(position).equals(drawerCircleLogin)) {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    startActivityForResult(intent, RELOAD_CODE);
                } else if(listItem.get(position).equals(drawerLogOut)) {
                    // Logout only runs when a token is present.
                    if(!ACCESS_TOKEN.equals("")) {
                        // The logout request runs in the background without being awaited. It
                        // reads this instance's token fields, so the preference removals below do
                        // not change what it sends.
                        CircleLogoutTask task = new CircleLogoutTask();
                        task.execute();
                        SharedPreferences sp = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
                        // Only ACCESS-TOKEN and EVENT_ID are removed; USER-TOKEN and USER_ID stay.
                        sp.edit().remove("ACCESS-TOKEN").commit();
                        sp.edit().remove("EVENT_ID").commit();
                        reload();
                        Toast.makeText(activity, "ログアウトしました。", Toast.LENGTH_LONG).show();
                    }
                } else if(listItem.get(position).equals(drawerHelp)) {
                    // Help and the privacy policy open in an external viewer at plain-http paths
                    // on the API domain.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + API_DOMAIN + "/help"));
                    startActivity(intent);
                } else if(listItem.get(position).equals(drawerMail)) {
                    // A mailto intent with the app's address and a fixed subject; a chooser picks
                    // the mail app, and if none exists a toast is shown.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.app_mail), null));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "お問い合わせ");
                    try {
                        startActivity(Intent.createChooser(intent, "メールを送る"));
                    } catch(android.content.ActivityNotFoundException e){
                        Toast.makeText(activity, "メールアプリを見つけられませんでした。", Toast.LENGTH_LONG).show();
                    }
                } else if(listItem.get(position).equals(drawerPrivacyPolicy)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + API_DOMAIN + "/privacy-policy.html"));
                    startActivity(intent);
                }
            }
        });
    }

    public void setFragment() {
        // Each selection clears the toolbar menu, then sets the title and fragment; only the map
        // and event-list tabs inflate the search menu again.
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                toolbar.getMenu().clear();
                switch (item.getItemId()) {
                    case R.id.footer_item1:
                        toolbar.setTitle(tab1_name);
                        replaceFragment(new Timeline());
                        break;
                    case R.id.footer_item2:
                        toolbar.setTitle(tab2_name);
                        replaceFragment(mapFragment);
                        toolbar.inflateMenu(R.menu.search_menu);
                        break;
                    case R.id.footer_item3:
                        toolbar.setTitle(tab3_name);
                        replaceFragment(new SearchFragment());
                        toolbar.inflateMenu(R.menu.search_menu);
                        break;
                    case R.id.footer_item4:
                        toolbar.setTitle(tab4_name);
                        replaceFragment(new Coupon());
                        break;
                    case R.id.footer_item5:
                        toolbar.setTitle(tab5_name);
                        replaceFragment(new MyPage());
                        break;
                }
                return true;
            }
        });

        Log.d("main_page", "" + firstPage) ;
        setItem(firstPage);
    }

    /**
     * Adds on top of whatever the container already holds, unlike replaceFragment.
     */
    private void addFragment(Fragment newFragment)
    {
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, newFragment)
                .commit();
    }
    /**
     * Replace removes the fragments in the container before adding the new one, so only one tab's
     * fragment stays attached.
     */
    private void replaceFragment(android.support.v4.app.Fragment newFragment)
    {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, newFragment)
                .commit();
    }

    public void showToolbar() {
        toolbar.setVisibility(View.VISIBLE);
    }
    /**
     * GONE also frees the space the toolbar takes in the layout, unlike INVISIBLE.
     */
    public void hideToolbar() {
        toolbar.setVisibility(View.GONE);
    }

    /**
     * Turns an index 0 to 4 into the matching tab; any other value leaves the selection as it is.
     */
    void setItem(int page) {
        switch (page) {
            case 0:
                bottomNavigation.setSelectedItemId(R.id.footer_item1);
                break;
            case 1:
                bottomNavigation.setSelectedItemId(R.id.footer_item2);
                break;
            case 2:
                bottomNavigation.setSelectedItemId(R.id.footer_item3);
                break;
            case 3:
                bottomNavigation.setSelectedItemId(R.id.footer_item4);
                break;
            case 4:
                bottomNavigation.setSelectedItemId(R.id.footer_item5);
                break;
        }
    }

    /**
     * The inverse of setItem; an unknown selected id falls back to 0, the first tab.
     */
    int getItem() {
        int returnId = 0;
        switch (bottomNavigation.getSelectedItemId()) {
            case R.id.footer_item1:
                returnId = 0;
                break;
            case R.id.footer_item2:
                returnId = 1;
                break;
            case R.id.footer_item3:
                returnId = 2;
                break;
            case R.id.footer_item4:
                returnId = 3;
                break;
            case R.id.footer_item5:
                returnId = 4;
                break;
        }
        return returnId;
    }

    /**
     * Sends a DELETE to the circle-sessions endpoint with both tokens as headers. It returns the
     * parsed JSON reply, or null on any network or parse failure; there is no onPostExecute.
     */
    public class CircleLogoutTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {

            OkHttpClient client;

            Request request;
            Response response;
            String url;
            JSONObject json = null;

            try {
                url = "https://" + API_DOMAIN + "/api/v0/circle_sessions/";

                request = new Request.Builder()
                        .url(url)
                        .addHeader("USER-TOKEN", USER_TOKEN)
                        .addHeader("ACCESS-TOKEN", ACCESS_TOKEN)
                        .delete()
                        .build();

                client = new OkHttpClient.Builder()
                        .build();

                response = client.newCall(request).execute();
                // Reads the whole response body as one string before parsing it.
                String result = response.body().string();
                json = new JSONObject(result);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("JsonArrayError", "json");
            }
            return json;
        }
    }
}
