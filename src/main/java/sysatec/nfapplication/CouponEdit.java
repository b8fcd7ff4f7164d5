/*
 * Lets the user create, edit or delete the coupon for one event, identified by the EVENT_ID stored
 * in shared preferences, through a REST endpoint under API_DOMAIN. onCreate reads tokens and
 * intent flags and wires the buttons, and when has_coupon is set it calls setData to fill the form
 * from a GET of the same coupon URL. Picking a picture goes through the storage permission check,
 * the document chooser and onActivityResult, which leaves the bitmap in postImage. attemptPost
 * validates the form, builds a multipart body and sends it as PUT or POST depending on hasCoupon;
 * postExe handles the JSON reply and swaps the spinner back for the form.
 */
package sysatec.nfapplication;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TimePicker;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import sysatec.nfapplication.async_task.AsyncDeleteTask;
import sysatec.nfapplication.async_task.AsyncGetJson;
import sysatec.nfapplication.async_task.AsyncPostTask;
import sysatec.nfapplication.async_task.AsyncPutTask;
import sysatec.nfapplication.images.BitmapUtils;

public class CouponEdit extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult in showGallery; onActivityResult accepts a
     * picked image only when this code comes back with RESULT_OK.
     */
    private static final int REQUEST_CHOOSER = 1000;
    /**
     * Request code for the storage permission prompt, matched in onRequestPermissionsResult to
     * open the chooser once access is granted.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1234;
    String PREFERENCE_NAME;
    String USER_TOKEN;
    String ACCESS_TOKEN;
    String API_DOMAIN;
    /**
     * Event whose coupon this screen edits; every request URL embeds it, and it falls back to
     * Integer.MAX_VALUE when the preference was never stored.
     */
    int EVENT_ID;

    EditText listPrice;
    EditText discountPrice;
    EditText couponTitle;
    EditText couponStartTime;
    EditText couponEndTime;
    EditText couponContent;
    BootstrapButton couponPictureButton;
    ImageView couponPicture;
    ImageView couponPictureDeleteButton;
    /**
     * True when the event already has a coupon: the delete button stays visible, existing values
     * are loaded, and saving uses PUT instead of POST.
     */
    boolean hasCoupon;
    /**
     * When set, finish plays the in_left/out_right transition on close.
     */
    boolean isMypage;

    View couponSaveButton;
    View couponDeleteButton;

    Uri m_uri;
    /**
     * Image to upload with the next save; null means no picture part is added to the request.
     */
    Bitmap postImage;

    Toolbar couponToolbar;

    LinearLayout couponForm;
    FrameLayout couponPictureGroup;
    ProgressBar couponProgressBar;

    /**
     * Both fields hold this activity so the anonymous listeners below can pass it where an
     * Activity or a Context is needed.
     */
    Activity activity = this;
    Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_edit);
        API_DOMAIN = getString(R.string.api_domain);
        PREFERENCE_NAME = getString(R.string.preferenced_name);
        SharedPreferences data = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        USER_TOKEN = data.getString("USER-TOKEN", "");
        ACCESS_TOKEN = data.getString("ACCESS-TOKEN", "");
        // Tokens default to empty strings when absent; both are passed to every request task on
        // this screen.
        EVENT_ID = data.getInt("EVENT_ID", Integer.MAX_VALUE);

        Intent intent = getIntent();
        hasCoupon = intent.getBooleanExtra("has_coupon", false);
        isMypage = intent.getBooleanExtra("is_mypage", false);

        couponToolbar = (Toolbar) findViewById(R.id.coupon_edit_toolbar);
        setSupportActionBar(couponToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        couponSaveButton = findViewById(R.id.coupon_edit_save);
        couponSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptPost();
            }
        });

        couponDeleteButton = findViewById(R.id.coupon_edit_delete);
        // Without an existing coupon there is nothing to delete, so the button is removed from the
        // layout.
        if (!hasCoupon) {
            couponDeleteButton.setVisibility(View.GONE);
        }
        couponDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation first; only the positive button sends the DELETE, and the
                // negative button just dismisses the dialog.
                new AlertDialog.Builder(activity)
                        .setTitle("クーポンを削除")
                        .setMessage("本当に削除しますか")
                        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                AsyncDeleteTask task = new AsyncDeleteTask(USER_TOKEN, ACCESS_TOKEN) {
                                    @Override
                                    protected void onPostExecute(JSONObject jsonObject) {
                                        super.onPostExecute(jsonObject);
                                        try {
                                            // The server's message is shown when present, and the
                                            // screen closes either way, including on a null reply;
                                            // only a JSONException keeps it open.
                                            if (jsonObject != null && jsonObject.has("message")) {
                                                Toast.makeText(activity, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                                            }
                                            finish();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                task.execute("https://" + API_DOMAIN + "/api/v0/circles/events/" + EVENT_ID + "/coupons");
                            }
                        })
                        .setNegativeButton("いいえ", null)
                        .show();
            }
        });

        couponProgressBar = (ProgressBar) findViewById(R.id.coupon_edit_progress);
        listPrice = (EditText) findViewById(R.id.coupon_edit_list_price);
        discountPrice = (EditText) findViewById(R.id.coupon_edit_discount_price);
        couponForm = (LinearLayout) findViewById(R.id.coupon_edit_form);
        couponTitle = (EditText) findViewById(R.id.coupon_title);
        couponStartTime = (EditText) findViewById(R.id.coupon_edit_start_time);
        couponEndTime = (EditText) findViewById(R.id.coupon_edit_end_time);
        // Both time fields open a 24-hour picker on click.
        setTimePicker(couponStartTime);
        setTimePicker(couponEndTime);
        couponContent = (EditText) findViewById(R.id.coupon_content);
        couponPictureButton = (BootstrapButton) findViewById(R.id.coupon_picture_button);
        couponPictureGroup = (FrameLayout) findViewById(R.id.coupon_picture_group);
        couponPicture = (ImageView) findViewById(R.id.coupon_picture);
        couponPictureDeleteButton  = (ImageView) findViewById(R.id.coupon_picture_delete);

        setPicture();

        // Only an existing coupon is fetched; a new one starts from an empty form.
        if (hasCoupon)
            setData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes through the overridden finish, so the mypage transition also
        // applies; other items go to the default handler.
        boolean ret = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Fetches the current coupon and copies its fields into the form. Prices and times are skipped
     * when JSON null, so those fields keep their empty text. A missing title or content throws
     * JSONException, which stops filling the fields after it. A picture key makes Picasso load
     * that URL into the image view and swaps the pick button for the picture group.
     */
    void setData() {
        AsyncGetJson task = new AsyncGetJson(USER_TOKEN, ACCESS_TOKEN) {
            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                if (jsonObject != null) {
                    Log.d("CouponEdit", jsonObject.toString());
                    try {
                        couponTitle.setText(jsonObject.getString("title"));
                        if (jsonObject.isNull("list_price") == false)
                            listPrice.setText(jsonObject.getString("list_price"));
                        if (jsonObject.isNull("discounted_price") == false)
                            discountPrice.setText(jsonObject.getString("discounted_price"));
                        couponContent.setText(jsonObject.getString("content"));
                        if (jsonObject.isNull("start_time") == false)
                            couponStartTime.setText(jsonObject.getString("start_time"));
                        if (jsonObject.isNull("end_time") == false)
                            couponEndTime.setText(jsonObject.getString("end_time"));
                        if (jsonObject.has("picture")) {
                            Picasso.with(activity).load(jsonObject.getString("picture")).into(couponPicture);
                            setPictureVisible(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                super.onPostExecute(jsonObject);
            }
        };
        task.execute("https://" + API_DOMAIN + "/api/v0/circles/events/" + EVENT_ID + "/coupons");
    }

    /**
     * Attaches a click handler that opens a 24-hour TimePickerDialog seeded from the field's
     * current text and writes the chosen time back as HH:mm.
     */
    void setTimePicker(final EditText editText) {
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hour = 0;
                int minute = 0;
                String oldTime = editText.getText().toString();
                // Existing text is read as HH:mm: for "09:30", substring(0, 2) gives 9 and
                // substring(3) gives 30. An empty field starts the picker at 00:00.
                if (oldTime.length() != 0) {
                    hour = Integer.parseInt(oldTime.substring(0, 2));
                    minute = Integer.parseInt(oldTime.substring(3));
                }
                TimePickerDialog dlg = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Zero padding keeps the HH:mm shape the parser above relies on, e.g. hour
                        // 7 and minute 5 become "07:05".
                        editText.setText(String.format("%02d:%02d", hourOfDay, minute));
                    }
                }, hour, minute, true);
                dlg.show();
            }
        });
    }

    /**
     * Opens the system document picker limited to openable images; the result arrives in
     * onActivityResult under REQUEST_CHOOSER.
     */
    private void showGallery() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CHOOSER);
    }

    void setPicture() {
        couponPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without read storage permission the prompt is shown first, and the chooser opens
                // from onRequestPermissionsResult only after the user grants it.
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                } else {
                    showGallery();
                }
            }
        });

        couponPictureDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing postImage drops the picture part from the next save, and the pick
                // button reappears in place of the image.
                postImage = null;
                setPictureVisible(false);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // An empty grantResults array or a denial leaves the screen unchanged; the user
                // must tap the button again.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showGallery();
                }
                break;
            }
        }
    }

    /**
     * The picture group and the pick button are mutually exclusive: exactly one of them is
     * visible.
     */
    void setPictureVisible(boolean isShow) {
        couponPictureGroup.setVisibility(isShow ? View.VISIBLE : View.GONE);
        couponPictureButton.setVisibility(isShow ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 選択された画像を受け取る
        if ((requestCode == REQUEST_CHOOSER) &&
                (resultCode == Activity.RESULT_OK)) {
            // Takes the URI from the returned intent, falling back to m_uri when the intent is
            // null; a null URI leaves everything unchanged.
            Uri uri = (data != null) ? data.getData() : m_uri;
            if (uri != null) {

                // ギャラリーを更新
                MediaScannerConnection.scanFile(this, new String[]{uri.getPath()},
                        new String[]{"image/jpeg"}, null);


                // ビットマップの作成
                Bitmap bmp = BitmapUtils.zip(this, uri);


                // ImageViewにbitmapをセットする
                postImage = bmp;
                setPictureVisible(true);
                couponPicture.setImageBitmap(bmp);
            }
        }
    }

    /**
     * Validates list price, discount price and title, marking every empty one instead of stopping
     * at the first, and sends nothing if any failed. Content and both times are optional and sent
     * as typed, possibly empty.
     */
    void attemptPost() {

        // Clears a stale title error before the fields are checked again.
        couponTitle.setError(null);

        boolean cancel = false;

        if (TextUtils.isEmpty(listPrice.getText())) {
            listPrice.setError(getString(R.string.error_field_required));
            cancel = true;
        }

        if (TextUtils.isEmpty(discountPrice.getText())) {
            discountPrice.setError(getString(R.string.error_field_required));
            cancel = true;
        }

        if (TextUtils.isEmpty(couponTitle.getText())) {
            couponTitle.setError(getString(R.string.error_field_required));
            cancel = true;
        }

        if (!cancel) {
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("coupon[title]", couponTitle.getText().toString())
                    .addFormDataPart("coupon[list_price]", listPrice.getText().toString())
                    .addFormDataPart("coupon[discounted_price]", discountPrice.getText().toString())
                    .addFormDataPart("coupon[content]", couponContent.getText().toString())
                    .addFormDataPart("coupon[start_time]", couponStartTime.getText().toString())
                    .addFormDataPart("coupon[end_time]", couponEndTime.getText().toString());

            // A new picture is encoded as JPEG at quality 100 and sent as the coupon[picture] file
            // part, named coupon plus getNowDate() plus .jpg, so uploads in different seconds get
            // different file names.
            if (postImage != null) {
                final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                postImage.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bodyBuilder.addFormDataPart("coupon[picture]", "coupon" + getNowDate() + ".jpg",
                        RequestBody.create(MEDIA_TYPE_JPEG, bos.toByteArray())
                );
            }

            RequestBody requestBody = bodyBuilder.build();

            // Both branches use the same URL: an existing coupon is updated with PUT, a new one
            // created with POST. Each task shows the spinner before sending and hands the reply to
            // postExe.
            if (hasCoupon) {
                AsyncPutTask task = new AsyncPutTask(requestBody, USER_TOKEN, ACCESS_TOKEN) {
                    @Override
                    protected void onPreExecute() {
                        showProgress(true);
                        super.onPreExecute();
                    }

                    @Override
                    protected void onPostExecute(JSONObject jsonObject) {
                        postExe(jsonObject);
                        super.onPostExecute(jsonObject);
                    }
                };
                task.execute("https://" + API_DOMAIN + "/api/v0/circles/events/" + EVENT_ID + "/coupons");
            } else {
                AsyncPostTask task = new AsyncPostTask(requestBody,USER_TOKEN, ACCESS_TOKEN) {
                    @Override
                    protected void onPreExecute() {
                        showProgress(true);
                        super.onPreExecute();
                    }

                    @Override
                    protected void onPostExecute(JSONObject jsonObject) {
                        postExe(jsonObject);
                        super.onPostExecute(jsonObject);
                    }
                };
                task.execute("https://" + API_DOMAIN + "/api/v0/circles/events/" + EVENT_ID + "/coupons");
            }

        }
    }

    /**
     * Interprets a save reply: an id means success, so the result is set and the screen closes;
     * otherwise the server's message or a generic failure toast appears and the form stays open
     * for another try. The spinner is hidden in every branch, including after a JSONException.
     */
    void postExe(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                if (jsonObject.has("id")) {
                    // setResult must come before finish so the calling activity receives
                    // RESULT_OK.
                    setResult(RESULT_OK);
                    Toast.makeText(context, "保存しました。", Toast.LENGTH_LONG).show();
                    finish();
                } else if (jsonObject.has("message")) {
                    Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "失敗しました。", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(context, "失敗しました。", Toast.LENGTH_LONG).show();
        }
        showProgress(false);
    }

    /**
     * Swaps the form and the spinner. On API 13 and above each view's visibility is set at once
     * and again when its fade ends, so the final state holds even if an earlier animation finishes
     * late.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            couponForm.setVisibility(show ? View.GONE : View.VISIBLE);
            couponForm.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    couponForm.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            couponProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            couponProgressBar.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    couponProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            couponProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            couponForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Formats the current local time as yyyy-MM-dd_HH.mm.ss, using dots and an underscore so the
     * result fits into a file name.
     */
    public static String getNowDate(){
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
        final Date date = new Date(System.currentTimeMillis());
        return df.format(date);
    }


    /**
     * Runs for every close path here (up button, delete, successful save), so the slide-back
     * transition applies whenever the screen was opened from mypage.
     */
    @Override
    public void finish() {
        super.finish();
        if(isMypage){
            overridePendingTransition(R.anim.in_left,R.anim.out_right);
        }
    }

}
