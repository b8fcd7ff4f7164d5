/*
 * A filter screen that lets the user pick four nested search categories and a sort order, then
 * hands the choices back to the caller in the result intent. onCreate fills the four labels and
 * the order from the launching intent, requests every option list, and requests child lists for
 * any level 1 or level 3 value already chosen. Each label opens a dialog over one of four shared
 * lists, and these lists are replaced by whichever fetch callback runs later. Picking a level 1 or
 * 3 value fetches its children and narrows the lower lists; picking 選択しない clears that level and
 * refetches the full lists, filtered by levels 1 and 3.
 */
package sysatec.nfapplication;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.AwesomeTextView;
import com.beardedhen.androidbootstrap.BootstrapText;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sysatec.nfapplication.async_task.AsyncGetJson;
import sysatec.nfapplication.customs.CustomBootstrapStyle;

public class CategoryActivity extends AppCompatActivity{
    /**
     * USER_TOKEN falls back to "" when no token is stored, and it is passed to every fetch task.
     */
    String foodWord, eventWord, API_DOMAIN, PREFERENCE_NAME, USER_TOKEN;
    TextView categorySubmit, categoryReset, category1Text, category2Text, category3Text, category4Text;
    AwesomeTextView category1Title, category2Title, category3Title, category4Title, orderText;
    /**
     * Anonymous listeners use this field as their Context, because inside them `this` is the
     * listener itself.
     */
    Activity activity = this;
    /**
     * Every list ends with noSelect, so it is always the last row of its dialog.
     */
    List<String> firstCategory = new ArrayList<>(); // 第1カテゴリーのリスト
    List<String> place = new ArrayList<>(); // 場所カテゴリー
    List<String> thirdCategory = new ArrayList<>(); // 第3カテゴリー
    /**
     * Can be replaced by a new list as well as cleared in place; the level 4 click listener reads
     * the field on each click, so it always shows the current list.
     */
    List<String> lastCategory = new ArrayList<>(); // 最終的なカテゴリーのリスト
    String title1 = "店 or イベント";
    String title2 = "場所";
    String title3 = "カテゴリー";
    String title4 = "ジャンル";

    String noSelect = "選択しない";

    String latestText = "最新順";
    String popularText = "人気順";
    String commentText = "口コミ多い順";
    /**
     * Positions in the sort dialog map directly onto this array: 0 is latest, 1 popular, 2 most
     * reviewed.
     */
    String[] orderArray = {latestText, popularText, commentText};
    String order = latestText;


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        // カテゴリ名、APIドメインの取得
        foodWord = getString(R.string.category_food);
        eventWord = getString(R.string.category_event);

        API_DOMAIN = getString(R.string.api_domain);

        PREFERENCE_NAME = getString(R.string.preferenced_name);
        USER_TOKEN = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE).getString("USER-TOKEN", "");

        Toolbar toolbar = (Toolbar)findViewById(R.id.category_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        categorySubmit = (TextView)findViewById(R.id.category_submit); // 送信、リセットボタン
        categoryReset = (TextView)findViewById(R.id.category_reset);

        LinearLayout category1 = (LinearLayout)findViewById(R.id.category1); // 1つ目のカテゴリー
        category1Text = (TextView)findViewById(R.id.category1_text);

        LinearLayout category2 = (LinearLayout)findViewById(R.id.category2);
        category2Text = (TextView)findViewById(R.id.category2_text);

        LinearLayout category3 = (LinearLayout)findViewById(R.id.category3);
        category3Text = (TextView)findViewById(R.id.category3_text);

        LinearLayout category4 = (LinearLayout)findViewById(R.id.category4);
        category4Text = (TextView)findViewById(R.id.category4_text);

        final Intent intent = getIntent();

        // Labels start from the caller's current filter, so reopening the screen keeps the earlier
        // selection.
        category1Text.setText(intent.getStringExtra("category1"));
        category2Text.setText(intent.getStringExtra("category2"));
        category3Text.setText(intent.getStringExtra("category3"));
        category4Text.setText(intent.getStringExtra("category4"));

        // リスナーのセット
        category1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The list field is read when the click happens, so the dialog shows whatever the
                // most recent fetch put there; before any response arrives it is empty.
                setClickListener(firstCategory, title1, category1Text, 1);
            }
        });

        category2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                setClickListener(place, title2, category2Text, 2);
            }
        });


        category3.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                setClickListener(thirdCategory, title3, category3Text, 3);
            }
        });

        category4.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                setClickListener(lastCategory, title4, category4Text, 4);
            }
        });

        // カテゴリー一覧の取得
        if(firstCategory.size() == 0){
            AsyncGetJson nextTask = firstCategoryTask();

            nextTask.execute("https://" + API_DOMAIN + "/api/v0/categories");
        }

        // A preselected level 1 value narrows levels 3 and 4 to its children and grandchildren, as
        // if the user had just picked it.
        if(!TextUtils.isEmpty(category1Text.getText())){
            AsyncGetJson nextTask = chooseCategoryTask(1);

            nextTask.execute("https://" + API_DOMAIN + "/api/v0/categories/children?category=" + Uri.encode(category1Text.getText().toString()));
        }

        // A preselected level 3 value narrows level 4 to its children.
        if(!TextUtils.isEmpty(category3Text.getText())){
            AsyncGetJson nextTask = chooseCategoryTask(3);

            nextTask.execute("https://" + API_DOMAIN + "/api/v0/categories/children?category=" + Uri.encode(category3Text.getText().toString()));
        }

        // 保存ボタンが押された時のリスナー
        categorySubmit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Reuses the launching intent, overwriting its category and order extras with the
                // current label texts and the chosen order.
                Intent intent = getIntent();

                intent.putExtra("category1", category1Text.getText());
                intent.putExtra("category2", category2Text.getText());
                intent.putExtra("category3", category3Text.getText());
                intent.putExtra("category4", category4Text.getText());

                intent.putExtra("order", order);

                // RESULT_OK tells the caller to apply the extras; leaving by the home button sets
                // no result, so the caller sees a cancel.
                setResult(RESULT_OK, intent);

                finish();
            }
        });

        category1Title = (AwesomeTextView)findViewById(R.id.category1_title);
        category1Title.setBootstrapBrand(CustomBootstrapStyle.BLACK);

        category2Title = (AwesomeTextView)findViewById(R.id.category2_title);
        category2Title.setBootstrapBrand(CustomBootstrapStyle.BLACK);

        category3Title = (AwesomeTextView)findViewById(R.id.category3_title);
        category3Title.setBootstrapBrand(CustomBootstrapStyle.BLACK);

        category4Title = (AwesomeTextView)findViewById(R.id.category4_title);
        category4Title.setBootstrapBrand(CustomBootstrapStyle.BLACK);

        categoryReset.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Only the labels are cleared; the option lists stay narrowed to the previous
                // choices until another selection or deselection refetches them.
                category1Text.setText("");
                category2Text.setText("");
                category3Text.setText("");
                category4Text.setText("");
            }
        });

        // 並び替え順のセレクター
        orderText = (AwesomeTextView)findViewById(R.id.search_order);
        orderText.setBootstrapBrand(CustomBootstrapStyle.BLACK);

        // The caller's order replaces the default of latestText.
        order = intent.getStringExtra("order");

        orderText.setBootstrapText(new BootstrapText.Builder(activity)
            .addText(order + " ")
            .addFontAwesomeIcon("fa_angle_down")
            .build());

        orderText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                ListView orderList = new ListView(activity);
                ArrayAdapter arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, orderArray);

                orderList.setDivider(null);
                orderList.setAdapter(arrayAdapter);

                final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("並び替え")
                    .setView(orderList)
                    .create();

                dialog.show();

                orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                        dialog.dismiss();

                        // The tapped position indexes orderArray, so the stored order is one of
                        // its three labels.
                        order = orderArray[position];

                        orderText.setBootstrapText(new BootstrapText.Builder(activity)
                            .addText(order + " ")
                            .addFontAwesomeIcon("fa_angle_down")
                            .build());
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean returnVal = true;

        // The home (up) arrow closes the screen without setting a result; all other menu items go
        // to the default handling.
        switch (item.getItemId()) {
            // 左上の戻るボタンが押された時の動作を記述する
            case android.R.id.home:
                finish();

                break;

            default:
                returnVal = super.onOptionsItemSelected(item);
        }

        return returnVal;
    }

    /**
     * Shows items in a dialog titled title and writes the picked value into category_text.
     * Hierarchy is the level from 1 to 4 and decides whether a child fetch follows.
     */
    public void setClickListener(final List<String> items, String title, final TextView category_text, final int Hierarchy){
        ListView category_list = new ListView(activity);
        ArrayAdapter arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items);

        category_list.setDivider(null);
        category_list.setAdapter(arrayAdapter);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(category_list)
            .create();

        dialog.show();

        category_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                dialog.dismiss();

                String item = items.get(position);

                // Deselecting clears this level, then refetches all four lists filtered only by
                // the level 1 and 3 values that are still set.
                if(item.equals(noSelect)){
                    category_text.setText("");

                    // 選択中のカテゴリーで絞り込んだカテゴリー一覧の取得
                    AsyncGetJson nextTask = firstCategoryTask();

                    // Example: level 1 "A" set and level 3 empty gives "?category1=A&", which is
                    // trimmed to "?category1=A". With neither set, the lone "?" is trimmed to "",
                    // and the request goes to the bare categories path.
                    String url = "?";

                    if(!TextUtils.isEmpty(category1Text.getText())){
                        url += "category1=" + Uri.encode(category1Text.getText().toString()) + "&";
                    }

                    if(!TextUtils.isEmpty(category3Text.getText())){
                        url += "category3=" + Uri.encode(category3Text.getText().toString()) + "&";
                    }

                    // Drops the trailing "&", or the "?" when no parameter was added.
                    url = url.substring(0, url.length() - 1);

                    nextTask.execute("https://" + API_DOMAIN + "/api/v0/categories/" + url);
                }
                else{
                    category_text.setText(item);

                    // Only levels 1 and 3 have child lists. Picking a place (level 2) or a genre
                    // (level 4) just sets the label.
                    if(Hierarchy == 1 || Hierarchy == 3){
                        AsyncGetJson nextTask = chooseCategoryTask(Hierarchy);

                        nextTask.execute("https://" + API_DOMAIN + "/api/v0/categories/children?category=" + Uri.encode(item));
                    }
                }
            }
        });
    }

    // カテゴリー一覧を非同期にて取得する
    AsyncGetJson firstCategoryTask(){
        // Callback that rebuilds all four lists from the response arrays category1 to category4,
        // taking each element's "name". A null response leaves the lists untouched and returns
        // before the base onPostExecute.
        return new AsyncGetJson(USER_TOKEN){
            @Override
            protected void onPostExecute(JSONObject responseSet){
                if(responseSet == null){
                    return;
                }
                try{
                    JSONArray category1 = responseSet.getJSONArray("category1");

                    // Lists are cleared only after their array is found. A missing key throws
                    // before the clear, so that list and every later one keep their old contents.
                    firstCategory.clear();

                    for(int i = 0; i < category1.length(); ++i){
                        JSONObject category1_object = category1.getJSONObject(i);

                        firstCategory.add(category1_object.getString("name"));
                    }

                    firstCategory.add(noSelect);

                    JSONArray category2 = responseSet.getJSONArray("category2");

                    place.clear();

                    for(int i = 0; i < category2.length(); ++i){
                        JSONObject category2_object = category2.getJSONObject(i);

                        place.add(category2_object.getString("name"));
                    }

                    place.add(noSelect);

                    JSONArray category3 = responseSet.getJSONArray("category3");

                    thirdCategory.clear();

                    for(int i = 0; i < category3.length(); ++i){
                        JSONObject category3_object = category3.getJSONObject(i);

                        thirdCategory.add(category3_object.getString("name"));
                    }

                    thirdCategory.add(noSelect);

                    JSONArray category4 = responseSet.getJSONArray("category4");

                    lastCategory.clear();

                    for(int i = 0; i < category4.length(); ++i){
                        JSONObject category4_object = category4.getJSONObject(i);

                        lastCategory.add(category4_object.getString("name"));
                    }

                    lastCategory.add(noSelect);

                    // LinkedHashSet drops duplicate genres and keeps first-seen order, e.g. [A, B,
                    // A, 選択しない] becomes [A, B, 選択しない]. This builds a new list object, which the
                    // click listener still picks up because it reads the field.
                    lastCategory = new ArrayList<String>(new LinkedHashSet<String>(lastCategory));
                }
                catch(JSONException e){
                    e.printStackTrace();
                }

                super.onPostExecute(responseSet);
            }
        };
    }

    // カテゴリ選択の非同期処理をする
    AsyncGetJson chooseCategoryTask(final int num){
        // num chooses what to narrow. With 1, "children" fills level 3 and "grandchildren" fills
        // level 4. With 3, "children" fills level 4. Any other value changes nothing.
        return new AsyncGetJson(USER_TOKEN){
            @Override
            protected void onPostExecute(JSONObject responseSet){
                if(responseSet == null){
                    return;
                }
                try{
                    if(num == 1){
                        JSONArray children = responseSet.getJSONArray("children");
                        JSONArray grandchildren = responseSet.getJSONArray("grandchildren");

                        // Both lower lists are cleared together, so neither keeps options from the
                        // previous level 1 choice.
                        thirdCategory.clear();
                        lastCategory.clear();

                        for(int i = 0; i < children.length(); ++i){
                            JSONObject children_object = children.getJSONObject(i);

                            thirdCategory.add(children_object.getString("name"));
                        }

                        thirdCategory.add(noSelect);

                        // If the current level 3 label is not among the new children, it is
                        // blanked so no stale choice remains.
                        if(!thirdCategory.contains(category3Text.getText())){
                            category3Text.setText("");
                        }

                        for(int i = 0; i < grandchildren.length(); ++i){
                            JSONObject grandchildren_object = grandchildren.getJSONObject(i);

                            lastCategory.add(grandchildren_object.getString("name"));
                        }

                        lastCategory.add(noSelect);

                        // The level 4 label is checked the same way against the grandchildren
                        // list.
                        if(!lastCategory.contains(category4Text.getText())){
                            category4Text.setText("");
                        }

                    }
                    else if(num == 3){
                        JSONArray children = responseSet.getJSONArray("children");

                        // A fresh list replaces the old one instead of clearing it; the dialog
                        // reads the field, so it sees the new list.
                        lastCategory = new ArrayList<>();

                        for(int i = 0; i < children.length(); ++i){
                            JSONObject children_object = children.getJSONObject(i);

                            lastCategory.add(children_object.getString("name"));
                        }

                        lastCategory.add(noSelect);

                        if(!lastCategory.contains(category4Text.getText())){
                            category4Text.setText("");
                        }

                        // Removes duplicate child names while keeping their order, just as the
                        // full-list load does.
                        lastCategory = new ArrayList<String>(new LinkedHashSet<String>(lastCategory));
                    }
                }
                catch(JSONException e){
                    e.printStackTrace();
                }

                super.onPostExecute(responseSet);
            }
        };
    }

    @Override
    public void finish(){
        super.finish();
    }
}
