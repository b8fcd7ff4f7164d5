/*
 * Lets the user create a new event or edit an existing one, send it to a JSON API and optionally
 * upload a cropped picture. onCreate reads the tokens and a stored event id from shared
 * preferences. An id of Integer.MAX_VALUE means a new event; any other id makes setEditInfo load
 * the event and fill the form. Category options come in levels: setCategoryList fills the three
 * option lists, and updateCategoryList narrows levels 3 and 4 whenever the food/other choice or
 * the level-3 pick changes. attemptPost validates the form, builds the JSON body by hand and sends
 * a POST or a PUT, and afterJSonPost stores a new id, uploads any chosen picture and closes the
 * screen.
 */
package sysatec.nfapplication;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapCircleThumbnail;
import com.beardedhen.androidbootstrap.api.defaults.DefaultBootstrapBrand;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sysatec.nfapplication.async_task.AsyncDeleteTask;
import sysatec.nfapplication.async_task.AsyncGetJson;
import sysatec.nfapplication.async_task.AsyncPostTask;
import sysatec.nfapplication.async_task.AsyncPutTask;
import sysatec.nfapplication.customs.AutoTagCompletionView;
import sysatec.nfapplication.customs.CustomBootstrapStyle;
import sysatec.nfapplication.customs.StretchedListView;
import sysatec.nfapplication.customs.Tag;

/**
 * Views, the three category option lists, the picked location and the cropped bitmap are fields
 * because the listeners and the async callbacks below all read and write them; AsyncTask callbacks
 * run on the main thread, so they do not run alongside UI code.
 */
public class EventEdit extends AppCompatActivity {
    /**
     * Both tokens are read once in onCreate and default to an empty string when the preference is
     * missing; every request task below is built with them.
     */
    String USER_TOKEN;
    String ACCESS_TOKEN;
    /**
     * Integer.MAX_VALUE is the "no event yet" sentinel. It is produced when the preference is
     * missing and is checked before loading edit data, choosing POST or PUT, and storing a
     * returned id.
     */
    int EVENT_ID;

    /**
     * These codes tell apart the three onActivityResult flows (gallery, crop, map) and the
     * permission callback, so each value must differ from the others.
     */
    private static final int REQUEST_CHOOSER = 1000;
    private static final int REQUEST_TRIMMING = 2000;
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1234;
    private static final int REQUEST_LOCATION = 3000;

    /**
     * Both stay 0.0 until a map result or a loaded geo_location sets them, and are sent as they
     * are on every save.
     */
    double lat, lng;

    String foodWord, eventWord;
    /**
     * Placeholder label for a category button with nothing chosen; attemptPost treats a button
     * still showing this label as a missing field.
     */
    String beforeSelectCategory;

    Context context;
    ProgressBar progressBar;
    Toolbar toolbar;
    LinearLayout eventEditForm;
    TextView saveButton;
    CheckBox food_checkbox, other_checkbox;
    BootstrapCircleThumbnail eventIcon;

    EditText eventName, eventComment, openTime, closeTime, eventLink;

    AutoTagCompletionView completionView;

    BootstrapButton category2Button, category3Button, category4Button;
    BootstrapButton addMenuButton, removeMenuButton;
    LinearLayout menuGroup;
    StretchedListView listView;
    MenuAdapter menuAdapter;

    /**
     * Backing lists for the category dialogs. Each dialog builds its adapter from these same list
     * objects on every click, so clearing and refilling a list in place changes what the next
     * dialog shows.
     */
    List<String> category2List = new ArrayList<>();
    List<String> category3List = new ArrayList<>();
    List<String> category4List = new ArrayList<>();

    LinearLayout newCategoryLayout;
    EditText newCategory;
    /**
     * Sentinel entry appended as the last level-4 option. Picking it reveals newCategoryLayout,
     * and attemptPost then sends the typed text as level 4 instead of this label.
     */
    String newCategoryText = "新たに作成する";

    BootstrapButton locationButton;

    String API_DOMAIN;
    String PREFERENCE_NAME;


    BootstrapButton deleteButton;

    String PREFERENCE_BITMAP;
    /**
     * Set only by a finished crop; when it is non-null, afterJSonPost uploads it after the event
     * itself is saved.
     */
    Bitmap postBitmap;

    /**
     * Lets anonymous listeners and tasks reach the activity where "this" would refer to the inner
     * class.
     */
    Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_edit);

        API_DOMAIN = getString(R.string.api_domain);

        PREFERENCE_NAME = getString(R.string.preferenced_name);
        PREFERENCE_BITMAP = getString(R.string.bitmap_save);
        SharedPreferences data = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        USER_TOKEN = data.getString("USER-TOKEN", "");
        ACCESS_TOKEN = data.getString("ACCESS-TOKEN", "");
        // A missing key yields Integer.MAX_VALUE, so the form starts empty as a new event.
        EVENT_ID = data.getInt("EVENT_ID", Integer.MAX_VALUE);

        foodWord = getString(R.string.category_food);
        eventWord = getString(R.string.category_event);

        beforeSelectCategory = getString(R.string.before_select_category);

        context = this;

        progressBar = (ProgressBar) findViewById(R.id.event_edit_progress);
        eventEditForm = (LinearLayout) findViewById(R.id.event_edit_form);

        toolbar = (Toolbar) findViewById(R.id.event_edit_toolbar);
        setSupportActionBar(toolbar);
        // The Up arrow is handled in onOptionsItemSelected through android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        saveButton = (TextView) findViewById(R.id.event_edit_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptPost();
            }
        });

        food_checkbox = (CheckBox) findViewById(R.id.food_checkbox);
        other_checkbox = (CheckBox) findViewById(R.id.other_checkbox);

        eventIcon = (BootstrapCircleThumbnail) findViewById(R.id.event_icon);
        eventIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery opens only once read-storage permission is held; otherwise the
                // permission is requested, and onRequestPermissionsResult opens the gallery if it
                // is granted.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                } else {
                    EventEdit.this.showGallery();
                }

            }

        });

        eventName = (EditText) findViewById(R.id.event_name);
        eventComment = (EditText) findViewById(R.id.event_comment);

        eventLink = (EditText) findViewById(R.id.event_link);

        openTime = (EditText) findViewById(R.id.event_edit_open_time);
        closeTime = (EditText) findViewById(R.id.event_edit_close_time);
        // Both time fields open a 24-hour picker when tapped instead of relying on typed input.
        setTimePicker(openTime);
        setTimePicker(closeTime);


        completionView = (AutoTagCompletionView) findViewById(R.id.event_edit_tag);
        // A tag that is already present is not added a second time.
        completionView.allowDuplicates(false);
        setTags();

        category2Button = (BootstrapButton)findViewById(R.id.category2_button);
        category3Button = (BootstrapButton)findViewById(R.id.category3_button);
        category4Button = (BootstrapButton)findViewById(R.id.category4_button);
        // The kind number decides what a pick does: 3 reloads the level-4 options, 4 shows or
        // hides the free-text field, and 2 only sets the label.
        setCategory(category2List, "場所", category2Button, 2);
        setCategory(category3List, "大まかな種類", category3Button, 3);
        setCategory(category4List, "細かい種類", category4Button, 4);

        newCategoryLayout = (LinearLayout)findViewById(R.id.category_write_group);
        newCategory = (EditText)findViewById(R.id.category_write);

        menuGroup = (LinearLayout)findViewById(R.id.menu_group);
        listView = (StretchedListView)findViewById(R.id.event_edit_list_view);
        addMenuButton = (BootstrapButton)findViewById(R.id.add_menu_button);
        removeMenuButton = (BootstrapButton)findViewById(R.id.remove_menu_button);
        // Must run after listView and both menu buttons are looked up, because it attaches the
        // adapter and the click handlers to them.
        setMenuGroup();
        locationButton = (BootstrapButton) findViewById(R.id.edit_location_button);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), MapSelecetActivity.class);
                startActivityForResult(intent, REQUEST_LOCATION);
            }
        });
        // Confirmation dialog for deleting; only "Yes" calls deleteEvent, and "No" simply closes
        // the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("イベントを削除しますか？");
        builder.setPositiveButton("はい",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        EventEdit.this.deleteEvent();
                    }
                });
        builder.setNegativeButton("いいえ", null);
        deleteButton = (BootstrapButton) findViewById(R.id.event_delete_button);
        // Hidden until setEditInfo loads an existing event, so an event that was never saved
        // offers no delete action.
        deleteButton.setVisibility(View.GONE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.show();
            }
        });

        // Category options load on every screen; existing event data loads only when a stored id
        // is present.
        setCategoryList();
        if (EVENT_ID != Integer.MAX_VALUE) {
            setEditInfo();
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the storage request is handled here. A denied or cancelled request leaves the
            // gallery closed and shows no message.
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showGallery();
                }
            }
        }
    }

    /**
     * true hides the form and shows the spinner, and false does the reverse. Visibility is set
     * before the fade and again in onAnimationEnd, so the final state holds once the alpha
     * animation completes.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            eventEditForm.setVisibility(show ? View.GONE : View.VISIBLE);
            eventEditForm.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    eventEditForm.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            progressBar.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            eventEditForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Makes the two checkboxes act as one either/or choice. Whichever box is clicked, the other is
     * set to the opposite state, so after any click exactly one is checked. Food shows the menu
     * rows and other hides them, and every click reloads levels 3 and 4 for the newly chosen top
     * category.
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();

        // Check which checkbox was clicked
        switch(view.getId()) {
            case R.id.food_checkbox:
                if (checked) {
                    other_checkbox.setChecked(false);
                    menuGroup.setVisibility(View.VISIBLE);
                    // updateCategoryList(1) reads food_checkbox after the swap above, so it
                    // requests the children of the top word that is now selected.
                    updateCategoryList(1);
                } else {
                    other_checkbox.setChecked(true);
                    menuGroup.setVisibility(View.GONE);
                    updateCategoryList(1);
                }
                break;
            case R.id.other_checkbox:
                if (checked) {
                    food_checkbox.setChecked(false);
                    menuGroup.setVisibility(View.GONE);
                    updateCategoryList(1);
                }else {
                    food_checkbox.setChecked(true);
                    menuGroup.setVisibility(View.VISIBLE);
                    updateCategoryList(1);
                }
                break;
            default:
                break;

        }
    }


    /**
     * Opens the system document picker for any image type; the chosen Uri comes back through
     * onActivityResult under REQUEST_CHOOSER.
     */
    private void showGallery()  {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CHOOSER);

    }


    /**
     * Assumes the field holds "HH:mm" as written by onTimeSet. For "09:30", characters 0 to 1 give
     * hour 9 and the text from index 3 onward gives minute 30. An empty field opens the picker at
     * 00:00.
     */
    void setTimePicker(final EditText editText) {

        editText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String time = editText.getText().toString();
                int hour = 0;
                int minute = 0;
                if (time.length() != 0){
                    hour = Integer.parseInt(time.substring(0, 2));
                    minute = Integer.parseInt(time.substring(3));
                }
                TimePickerDialog dialog = new TimePickerDialog(context,
                        new TimePickerDialog.OnTimeSetListener(){
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay,
                                                  int minute) {
                                // Zero-padding keeps the two-digit layout that the parse above
                                // relies on; hour 7 and minute 5 become "07:05".
                                editText.setText(String.format("%02d:%02d", hourOfDay, minute));
                            }

                        }, hour, minute, true);
                dialog.show();
            }
        });
    }
    /**
     * Gives the tag box a fixed suggestion list and sets the characters that end a tag while
     * typing: comma, semicolon, ASCII space and full-width space.
     */
    void setTags() {
        Tag[] tags = {
                new Tag("焼き鳥"),
                new Tag("ラーメン"),

        };

        ArrayAdapter<Tag> adapter = new ArrayAdapter<Tag>(this, android.R.layout.simple_list_item_1, tags);

        completionView.setSplitChar(new char[]{',',';',' ','　'});

        completionView.setAdapter(adapter);

    }

    /**
     * Chains three results. A gallery pick starts TrimmingActivity with the Uri as a string. A
     * successful crop is read back from the bitmap preferences file as Base64 under "bitmap",
     * shown as the icon and kept for upload. A map result sets lat and lng and relabels the
     * location button. Results other than RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TRIMMING:
                    SharedPreferences pref = getSharedPreferences(PREFERENCE_BITMAP, Context.MODE_PRIVATE);
                    String encodedByteArray = pref.getString("bitmap", "");
                    if (!encodedByteArray.equals("")) {
                        byte[] bytes = Base64.decode(encodedByteArray, Base64.DEFAULT);
                        // copy returns a mutable ARGB_8888 bitmap that is separate from the
                        // decoded one.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length).copy(Bitmap.Config.ARGB_8888, true);
                        eventIcon.setImageBitmap(bitmap);
                        postBitmap = bitmap;
                        SharedPreferences.Editor editor = pref.edit();
                        // Clearing the file stops a later crop result from finding this image
                        // again; when the stored string is empty, the whole block is skipped.
                        editor.clear().commit();
                    }
                    break;
                case REQUEST_CHOOSER:
                    Uri uri;
                    if (data != null) {
                        uri = data.getData();
                    } else {
                        // m_uri is the fallback when the picker returns no Intent.
                        uri = m_uri;
                    }
                    if (uri != null) {
                        Intent intent = new Intent(EventEdit.this, TrimmingActivity.class);
                        intent.putExtra("uri", uri.toString());
                        startActivityForResult(intent, REQUEST_TRIMMING);
                    }
                    break;
                case REQUEST_LOCATION:
                    locationButton.setText("位置を指定し直す");
                    // 0 is used if the result carries no coordinate under that key.
                    lat = data.getDoubleExtra("lat", 0);
                    lng = data.getDoubleExtra("lng", 0);
                    Log.i("位置情報lng", String.valueOf(lng));
                    Log.i("位置情報lat", String.valueOf(lat));
                    // The theme brand marks the location as set, matching the button state that
                    // setEditInfo applies for a stored location.
                    locationButton.setBootstrapBrand(CustomBootstrapStyle.APPTHEME);
                    break;
            }
        }
    }

    private Uri m_uri;
    /**
     * The menu list starts with one blank row. Both buttons first copy the typed text into the row
     * objects, because notifyDataSetChanged makes getView rewrite every field from those objects.
     */
    void setMenuGroup() {
        menuAdapter = new MenuAdapter(this);
        menuAdapter.add(new EditMenu());
        listView.setAdapter(menuAdapter);

        addMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTypedMenus();
                menuAdapter.add(new EditMenu());
                menuAdapter.notifyDataSetChanged();
            }
        });

        removeMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTypedMenus();
                if (menuAdapter.getCount() > 0) {
                    // Removes the last row; with zero rows the click only refreshes the list.
                    menuAdapter.remove(menuAdapter.getItem(menuAdapter.getCount() -1));
                }
                menuAdapter.notifyDataSetChanged();
            }
        });
    }

    // 打ち込まれたメニューの名前と値段を行のデータに残す
    void saveTypedMenus() {
        // Pairs child view i with item i, which holds while every row has a child view. An empty
        // price field keeps the row's previous price, and non-numeric price text makes parseInt
        // throw NumberFormatException.
        for(int i=0; i < menuAdapter.getCount(); i++) {
            View convertView = listView.getChildAt(i);

            EditText menuName = (EditText)convertView.findViewById(R.id.menu_name);
            EditText menuPrice = (EditText)convertView.findViewById(R.id.menu_price);
            EditMenu menu = menuAdapter.getItem(i);
            menu.name = menuName.getText().toString();
            if(!menuPrice.getText().toString().equals("")) {
                menu.price = Integer.parseInt(menuPrice.getText().toString());
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow closes the screen through the overridden finish, so it gets the same
            // slide animation.
            case android.R.id.home: // Button back action bar
                finish();
                return true;
            default:// If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);

        }
    }
    /**
     * Loads the stored event by id and fills every part of the form from the response. A null
     * response shows a failure toast and closes the screen. Optional keys whose value is JSON null
     * are skipped, so those fields keep whatever they already held.
     */
    public void setEditInfo() {
        AsyncGetJson task = new AsyncGetJson(USER_TOKEN, ACCESS_TOKEN) {
            @Override
            protected void onPostExecute(JSONObject json) {
                if (json == null) {
                    Toast.makeText(context, "失敗しました。", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                try {
                    eventName.setText(json.getString("name"));

                    if (!json.isNull("open_time")) {
                        openTime.setText(json.getString("open_time"));
                    }
                    if (!json.isNull("close_time")) {
                        closeTime.setText(json.getString("close_time"));
                    }
                    if (!json.isNull("comment")) {
                        eventComment.setText(json.getString("comment"));
                    }


                    if (!json.isNull("link")) {
                        eventLink.setText(json.getString("link"));
                    }

                    // Picasso loads the picture URL into the icon asynchronously and does not set
                    // postBitmap, so a save re-uploads a picture only when a new one is cropped.
                    if (json.has("picture")) {
                        Picasso.with(activity).load(json.getString("picture")).into(eventIcon);
                    }

                    if (!json.isNull("tag_string")) {
                        // Tags are added only when the box is empty, so loading does not stack on
                        // tags already entered. The string is split on single spaces and empty
                        // pieces are dropped, so "a  b" yields a and b.
                        if (completionView.length() == 0) {
                            String tag_string = json.getString("tag_string");
                            String[] tags = tag_string.split(" ");
                            for (int i = 0; i < tags.length; i++) {
                                if (tags[i].length() > 0) {
                                    completionView.addObject(new Tag(tags[i]));
                                }
                            }
                        }
                    }
                    if (!json.isNull("geo_location")) {
                        locationButton.setText("位置を指定し直す");
                        locationButton.setBootstrapBrand(CustomBootstrapStyle.APPTHEME);
                        JSONObject geo_location = json.getJSONObject("geo_location");
                        lat = geo_location.getDouble("lat");
                        lng = geo_location.getDouble("lng");
                    }
                    // category1 sets the checkboxes and menu visibility; a value matching neither
                    // word leaves them as they are.
                    JSONObject category = json.getJSONObject("category");
                    if (category.has("category1")) {
                        if (category.getString("category1").equals(foodWord)) {
                            food_checkbox.setChecked(true);
                            other_checkbox.setChecked(false);
                            menuGroup.setVisibility(View.VISIBLE);
                        } else if (category.getString("category1").equals(eventWord)) {
                            food_checkbox.setChecked(false);
                            other_checkbox.setChecked(true);
                            menuGroup.setVisibility(View.GONE);
                        }

                    }
                    if (category.has("category2")) {
                        category2Button.setText(category.getString("category2"));
                        category2Button.setBootstrapBrand(CustomBootstrapStyle.APPTHEME);
                    }
                    if (category.has("category3")) {
                        category3Button.setText(category.getString("category3"));
                        category3Button.setBootstrapBrand(CustomBootstrapStyle.APPTHEME);
                    }
                    if (category.has("category4")) {
                        category4Button.setText(category.getString("category4"));
                        category4Button.setBootstrapBrand(CustomBootstrapStyle.APPTHEME);
                    }
                    // Runs after the buttons are labelled, so the refreshed lists are checked
                    // against the loaded level-3 and level-4 names and level 4 is narrowed to the
                    // loaded level 3.
                    updateCategoryList(1);
                    JSONArray menus = json.getJSONArray("menus");
                    // The initial blank row is dropped only when the event has menus; otherwise it
                    // stays.
                    if (menus.length() > 0) {
                        menuAdapter.clear();
                    }
                    for(int i=0; i < menus.length(); i++) {
                        JSONObject menu = menus.getJSONObject(i);
                        EditMenu editMenu = new EditMenu();
                        editMenu.name = menu.getString("name");
                        editMenu.price = menu.getInt("price");
                        menuAdapter.add(editMenu);
                    }
                    menuAdapter.notifyDataSetChanged();
                    // Only a parse that gets this far reveals the delete button. A JSONException
                    // partway through leaves the fields filled up to that point and the button
                    // hidden.
                    deleteButton.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onPostExecute(json);
            }
        };
        task.execute("https://" + API_DOMAIN + "/api/v0/circles/events/" + EVENT_ID);

    }
    /**
     * Fills all three option lists from one request built with the user token alone, and ends
     * level 4 with the new-category sentinel. A null response leaves the lists empty.
     */
    public void setCategoryList(){
        AsyncGetJson category_task = new AsyncGetJson(USER_TOKEN){
            @Override
            protected void onPostExecute(JSONObject json) {
                if (json != null) {
                    try {
                        JSONArray category2 = json.getJSONArray("category2");
                        JSONArray category3 = json.getJSONArray("category3");
                        JSONArray category4 = json.getJSONArray("category4");
                        for (int i = 0; i < category2.length(); i++){
                            JSONObject j = category2.getJSONObject(i);
                            category2List.add(j.getString("name"));
                        }
                        for (int i = 0; i < category3.length(); i++) {
                            JSONObject j = category3.getJSONObject(i);
                            category3List.add(j.getString("name"));
                        }

                        for (int i = 0; i < category4.length(); i++){
                            JSONObject j = category4.getJSONObject(i);
                            category4List.add(j.getString("name"));
                        }
                        // Appended after the server names, so the sentinel is always the last
                        // option.
                        category4List.add(newCategoryText);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                super.onPostExecute(json);
            }
        };
        category_task.execute("https://" + API_DOMAIN + "/api/v0/categories");
    }

    /**
     * kind 1 reloads levels 3 and 4 for the checked top word, using both children and
     * grandchildren. kind 3 reloads level 4 from the children of the current level-3 label. Any
     * button whose label is no longer in its refreshed list falls back to the placeholder. Any
     * other kind sends nothing.
     */
    void updateCategoryList(final int kind) {
        AsyncGetJson categoryChildTask = new AsyncGetJson(USER_TOKEN) {
            @Override
            protected void onPostExecute(JSONObject json) {
                if (json != null) {
                    try {
                        JSONArray children = json.getJSONArray("children");
                        JSONArray grandchildren = json.getJSONArray("grandchildren");

                        if (kind == 1) {
                            category3List.clear();
                            category4List.clear();
                            for (int i = 0; i < children.length(); i++) {
                                JSONObject j = children.getJSONObject(i);
                                category3List.add(j.getString("name"));
                            }

                            for (int i = 0; i < grandchildren.length(); i++) {
                                JSONObject j = grandchildren.getJSONObject(i);
                                category4List.add(j.getString("name"));
                            }
                            category4List.add(newCategoryText);
                            // If the level-3 choice survives, a kind-3 request follows so that
                            // level 4 narrows to that choice, replacing the grandchildren list
                            // filled just above.
                            if (!category3List.contains(category3Button.getText())) {
                                category3Button.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
                                category3Button.setText(beforeSelectCategory);
                                category3Button.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
                            }
                            if (!category4List.contains(category4Button.getText())) {
                                category4Button.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
                                category4Button.setText(beforeSelectCategory);
                                category4Button.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
                            }
                            if (!category3Button.getText().toString().equals(beforeSelectCategory)) {
                                updateCategoryList(3);
                            }
                        } else if (kind == 3) {
                            category4List.clear();
                            for (int i = 0; i < children.length(); i++) {
                                JSONObject j = children.getJSONObject(i);
                                category4List.add(j.getString("name"));

                            }
                            category4List.add(newCategoryText);
                            if (!category4List.contains(category4Button.getText())) {
                                category4Button.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
                                category4Button.setText(beforeSelectCategory);
                                category4Button.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                super.onPostExecute(json);
            }
        };

        if (kind == 1) {
            if (food_checkbox.isChecked()) {
                categoryChildTask.execute("https://" + API_DOMAIN + "/api/v0/categories/children?category=" + foodWord);
            } else {
                categoryChildTask.execute("https://" + API_DOMAIN + "/api/v0/categories/children?category=" + eventWord);
            }
        } else if (kind == 3) {
            // The level-3 label is URL-encoded because it can contain non-ASCII text; the two top
            // words are appended as they are.
            categoryChildTask.execute("https://" + API_DOMAIN + "/api/v0/categories/children?category=" + Uri.encode(category3Button.getText().toString()));
        }
    }

    /**
     * Binds a button to a picker dialog over items. The adapter is rebuilt on each click, so the
     * dialog shows the list's current contents. A pick closes the dialog, relabels the button in
     * the app theme brand and then acts according to kind.
     */
    public void setCategory(final List<String> items, final String title, final BootstrapButton category_text, final int kind) {
        category_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListView category_list = new ListView(activity);
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items);
                category_list.setDivider(null);
                category_list.setAdapter(arrayAdapter);

                final AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setView(category_list)
                        .create();
                dialog.show();
                category_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        dialog.dismiss();
                        String item = items.get(position);
                        category_text.setBootstrapBrand(CustomBootstrapStyle.APPTHEME);
                        category_text.setText(item);
                        // A level-3 pick reloads level 4 for that pick; a level-2 pick triggers
                        // nothing further.
                        if (kind == 3) {
                            updateCategoryList(3);
                        } else if (kind == 4) {
                            if (item.equals(newCategoryText)){
                                newCategoryLayout.setVisibility(View.VISIBLE);
                            } else {
                                newCategoryLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        });
    }

    // Escapes a value for use inside a JSON string literal.
    private static String jsonEscape(CharSequence value) {
        // a"b is quoted to "a\"b", and keeping characters 1 through length-1 leaves a\"b, ready to
        // sit between the quotes that the caller adds.
        String quoted = JSONObject.quote(value.toString());
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Runs every check so all problems are marked at once: empty menu names when food is checked,
     * category buttons still on the placeholder (turned red), and an empty comment or name. The
     * body is built and sent only if every check passes; otherwise a toast reports missing fields.
     */
    void attemptPost() {
        boolean cancel = false;
        if(food_checkbox.isChecked()) {
            for (int i = 0; i < menuAdapter.getCount(); i++) {
                View convertView = listView.getChildAt(i);
                EditText menuName = (EditText)convertView.findViewById(R.id.menu_name);
                if (TextUtils.isEmpty(menuName.getText())) {

                    menuName.setError(getString(R.string.error_field_required));
                    cancel = true;
                }
            }
        }
        if(category4Button.getText().equals(getString(R.string.before_select_category))) {
            category4Button.setBootstrapBrand(DefaultBootstrapBrand.DANGER);
            cancel = true;
        }
        if(category3Button.getText().equals(getString(R.string.before_select_category))) {
            category3Button.setBootstrapBrand(DefaultBootstrapBrand.DANGER);
            cancel = true;
        }
        if(category2Button.getText().equals(getString(R.string.before_select_category))) {
            category2Button.setBootstrapBrand(DefaultBootstrapBrand.DANGER);
            cancel = true;
        }

        if (TextUtils.isEmpty(eventComment.getText())) {
            eventComment.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (TextUtils.isEmpty(eventName.getText().toString())) {
            eventName.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (!cancel) {
            // Each field is appended with a trailing comma, and the last one is trimmed before
            // closing, giving {"event":{"name":"...",...,"lat":"0.0","lng":"0.0"}}.
            String postData = "{\"event\":{";
            postData = postData + "\"name\":\"" + jsonEscape(eventName.getText()) + "\",";

            postData = postData + "\"comment\":\"" + jsonEscape(eventComment.getText()) + "\",";

            postData = postData + "\"open_time\":\"" + jsonEscape(openTime.getText()) + "\",";

            postData = postData + "\"close_time\":\"" + jsonEscape(closeTime.getText()) + "\",";

            postData = postData + "\"link\":\"" + jsonEscape(eventLink.getText()) + "\",";

            if (food_checkbox.isChecked()) {
                // The top-category words come from string resources and are inserted without
                // escaping.
                postData = postData + "\"category1\":\"" + foodWord + "\",";
            } else {
                postData = postData + "\"category1\":\"" + eventWord + "\",";
            }

            postData = postData + "\"category2\":\"" + jsonEscape(category2Button.getText()) + "\",";
            postData = postData + "\"category3\":\"" + jsonEscape(category3Button.getText()) + "\",";
            // When the sentinel is chosen, the typed new category name is sent as level 4 in place
            // of the button label.
            if (category4Button.getText().equals(newCategoryText)) {
                postData = postData + "\"category4\":\"" + jsonEscape(newCategory.getText()) + "\",";
            } else {
                postData = postData + "\"category4\":\"" + jsonEscape(category4Button.getText()) + "\",";
            }
            String tag = "";
            List<Tag> tags = completionView.getObjects();
            // Joins each tag's string form with a space and then trims the trailing space: tags a
            // and b give "a b " and then "a b". No tags give "".
            for (int i=0;i<tags.size();i++){
                tag = tag + tags.get(i) + " ";
            }
            if (tag.length() != 0) {
                tag = tag.substring(0, tag.length() - 1);
            }
            postData = postData + "\"tags\":\"" + jsonEscape(tag) + "\",";
            postData = postData + "\"tag_string\":\"" + jsonEscape(tag) + "\",";

            //メニュー情報追加
            if (food_checkbox.isChecked()&&menuAdapter.getCount() > 0){
                // Menus are read from the row views, and prices go as strings taken from the field
                // text. Each object ends with a comma and the last comma is cut before "]", so two
                // rows give [{...},{...}], followed by the field comma.
                postData = postData + "\"menus\":[";
                for(int i=0; i < menuAdapter.getCount(); i++) {
                    View convertView = listView.getChildAt(i);
                    EditText menuName = (EditText)convertView.findViewById(R.id.menu_name);
                    EditText menuPrice = (EditText)convertView.findViewById(R.id.menu_price);
                    postData = postData + "{\"name\":\"" + jsonEscape(menuName.getText()) + "\",";
                    postData = postData + "\"price\":\"" + jsonEscape(menuPrice.getText()) + "\"},";
                }
                postData = postData.substring(0, postData.length()-1) + "],";
            }

            //位置情報を追加
            postData = postData + "\"lat\":\"" + lat + "\",";
            // lat and lng are sent as quoted decimal strings, such as "35.5".
            postData = postData + "\"lng\":\"" + lng + "\",";

            // Removes the comma after lng and closes both the event object and the outer object.
            postData = postData.substring(0, postData.length()-1) + "}}";
            // Any raw line feed, and then any raw carriage return, is replaced with the
            // two-character escape \n.
            postData = postData.replaceAll("[\n]", "\\\\n");
            postData = postData.replaceAll("[\r\n]", "\\\\n");
            // Declared as UTF-8 JSON so that non-ASCII names and categories are sent as UTF-8.
            final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, postData);

            // The sentinel id selects a POST to the collection for a new event, and a PUT to the
            // event's own URL otherwise. Both show the spinner first and hand the reply to
            // afterJSonPost.
            if (EVENT_ID == Integer.MAX_VALUE) {
                AsyncTask<String, Void, JSONObject> task = new AsyncPostTask(body, USER_TOKEN,ACCESS_TOKEN){
                    @Override
                    protected void onPreExecute() {
                        showProgress(true);
                        super.onPreExecute();
                    }
                    @Override
                    protected void onPostExecute(JSONObject jsonObject) {
                        afterJSonPost(jsonObject);
                        super.onPostExecute(jsonObject);
                    }
                };
                task.execute("https://" + API_DOMAIN + "/api/v0/circles/events/");

            } else {
                AsyncTask<String, Void, JSONObject> task = new AsyncPutTask(body, USER_TOKEN, ACCESS_TOKEN){
                    @Override
                    protected void onPreExecute() {
                        showProgress(true);
                        super.onPreExecute();
                    }
                    @Override
                    protected void onPostExecute(JSONObject jsonObject) {
                        afterJSonPost(jsonObject);
                        super.onPostExecute(jsonObject);
                    }
                };
                task.execute("https://" + API_DOMAIN + "/api/v0/circles/events/" + EVENT_ID);
            }
        }else {
            Toast.makeText(activity, "記入漏れがあります。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the save reply. A reply with an id counts as success: a new event's id is stored so
     * a later onCreate loads it for editing, then the picture is uploaded if one was cropped, and
     * the screen closes. A reply carrying only a message shows it and closes; a null reply shows a
     * failure toast and closes.
     */
    void afterJSonPost(JSONObject json) {

        try{
            if(json != null){
                if(json.has("id")){
                    if(EVENT_ID == Integer.MAX_VALUE){
                        SharedPreferences data = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = data.edit();
                        editor.putInt("EVENT_ID", json.getInt("id"));
                        editor.apply();
                    }
                    if (postBitmap != null) {
                        final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // Quality 100 is the highest JPEG setting, and the whole encoded image is
                        // held in memory before sending.
                        postBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                        // Sent as the multipart form field event[picture] with a file name of
                        // "event", the getNowDate stamp and ".jpg".
                        RequestBody body = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("event[picture]", "event" + getNowDate() + ".jpg",
                                        RequestBody.create(MEDIA_TYPE_JPEG, bos.toByteArray()))
                                .build();
                        AsyncTask<String, Void, JSONObject> picture_task = new AsyncPostTask(body, USER_TOKEN, ACCESS_TOKEN){
                            @Override
                            protected void onPostExecute(final JSONObject json) {
                                super.onPostExecute(json);
                                try{
                                    if(json != null){

                                        // id and message are checked separately, so a reply
                                        // containing both shows both toasts.
                                        if(json.has("id")){

                                            setResult(RESULT_OK);
                                            Toast.makeText(context, "成功しました。", Toast.LENGTH_LONG).show();
                                            showProgress(false);

                                        }
                                        if(json.has("message")){
                                            Toast.makeText(context, json.getString("message"), Toast.LENGTH_LONG).show();
                                            showProgress(false);

                                        }
                                    }else{
                                        Toast.makeText(context, "失敗しました。", Toast.LENGTH_LONG).show();
                                        showProgress(false);


                                    }
                                    // The screen closes after the upload reply whether it
                                    // succeeded or failed, unless getString throws a JSONException
                                    // first.
                                    finish();
                                }catch(JSONException e){
                                    e.printStackTrace();
                                }
                            }
                        };
                        // The upload goes to the id returned by the save, so the same path serves
                        // both new and existing events.
                        picture_task.execute("https://" + API_DOMAIN + "/api/v0/circles/events/" + json.getString("id") + "/picture");
                    } else {
                        setResult(RESULT_OK);
                        Toast.makeText(context, "成功しました。", Toast.LENGTH_LONG).show();
                        showProgress(false);
                        finish();
                    }


                } else if(json.has("message")){
                    Toast.makeText(context, json.getString("message"), Toast.LENGTH_LONG).show();
                    showProgress(false);
                    finish();
                }

            }else{
                Toast.makeText(context, "失敗しました。", Toast.LENGTH_LONG).show();
                showProgress(false);
                finish();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Local-time stamp in year-month-day_hour.minute.second form; it uses dots instead of colons,
     * which keeps it valid inside a file name.
     */
    public static String getNowDate(){
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
        final Date date = new Date(System.currentTimeMillis());
        return df.format(date);
    }

    /**
     * Data for one menu row; a new row has an empty name and price 0.
     */
    class EditMenu {
        String name;
        int price;
        EditMenu() {
            name = "";
            price = 0;
        }
    }

    /**
     * Inflates cell_edit_menu rows, reusing convertView when one is given, and writes each row's
     * name and price from its EditMenu. Price 0 is shown as "0", so a fresh row's price field is
     * not empty.
     */
    class MenuAdapter extends ArrayAdapter<EditMenu> {
        LayoutInflater mInflater;
        PackageManager pm;

        public MenuAdapter(final Context context) {
            super(context, 0);
            this.mInflater = LayoutInflater.from(context);
            this.pm = context.getPackageManager();
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_edit_menu,parent, false);
            }
            EditMenu menu = getItem(position);
            EditText menuName = (EditText)convertView.findViewById(R.id.menu_name);
            EditText menuPrice = (EditText)convertView.findViewById(R.id.menu_price);
            menuName.setText(menu.name);
            menuPrice.setText("" + menu.price);
            return convertView;
        }
    }

    /**
     * Every close, including the Up-arrow close, uses the left-in/right-out slide.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_left, R.anim.out_right);
    }

    /**
     * Sends a DELETE for the current id. A null reply keeps the screen open and shows a failure
     * toast. Any other reply removes the stored id, reports success and closes the screen.
     */
    private void deleteEvent() {
        AsyncTask<String, Void, JSONObject> task = new AsyncDeleteTask(USER_TOKEN,ACCESS_TOKEN){
            @Override
            protected void onPreExecute() {
                showProgress(true);
                super.onPreExecute();
            }
            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                if (jsonObject == null) {
                    Toast.makeText(context, "失敗しました。", Toast.LENGTH_LONG).show();
                    showProgress(false);
                    return;
                }
                // Removing the key makes the next onCreate see Integer.MAX_VALUE and start a new
                // event.
                getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().remove("EVENT_ID").apply();
                Toast.makeText(context, "イベントを削除しました。", Toast.LENGTH_LONG).show();
                showProgress(false);
                setResult(RESULT_OK);
                finish();
            }
        };
        task.execute("https://" + API_DOMAIN + "/api/v0/circles/events/" + EVENT_ID);

    }
}
