/*
 * Screen for writing a latest-info post with text and an optional picture, sent as a multipart
 * form to the stored event's endpoint. onCreate reads the tokens and event id from shared
 * preferences. The camera button opens an image picker once read-storage permission is held,
 * asking for it first if needed. The picked image is scaled by BitmapUtils and kept in postImage
 * until it is posted or deleted. attemptPost sends through at most one AsyncPostTask at a time:
 * success closes the screen, and failure clears the task so the user can try again.
 */
package sysatec.nfapplication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

import sysatec.nfapplication.async_task.AsyncPostTask;
import sysatec.nfapplication.images.BitmapUtils;

public class LatestInfoEditActivity extends AppCompatActivity {
    Toolbar toolbar;
    EditText latestInfoText;
    ImageView latestInfoPicture;
    ImageView latestInfoPictureButton;
    BootstrapButton latestInfoPostButton;

    String PREFERENCE_NAME;
    String API_DOMAIN;
    String USER_TOKEN;
    String ACCESS_TOKEN;
    /**
     * Falls back to Integer.MAX_VALUE when no event id is stored, and is put into the post URL as
     * is.
     */
    int EVENT_ID;

    /**
     * Set from the "is_mypage" extra; only decides the exit animation in finish.
     */
    boolean isMypage;

    ImageView pictureDelete;

    /**
     * Request code that onActivityResult matches to know the picker returned.
     */
    private static final int REQUEST_CHOOSER = 1000;
    /**
     * Fallback image URI, used when the picker result carries no Intent.
     */
    private Uri m_uri;
    /**
     * The scaled image waiting to be uploaded; null means the post sends text only.
     */
    private Bitmap postImage;
    AsyncPostTask task;
    /**
     * Alias so the anonymous listeners and the task can pass this activity as a Context.
     */
    Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_latest_info_edit);

        API_DOMAIN = getString(R.string.api_domain);
        PREFERENCE_NAME = getString(R.string.preferenced_name);
        SharedPreferences data = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        USER_TOKEN = data.getString("USER-TOKEN", "");
        ACCESS_TOKEN = data.getString("ACCESS-TOKEN", "");
        EVENT_ID = data.getInt("EVENT_ID", Integer.MAX_VALUE);

        isMypage = getIntent().getBooleanExtra("is_mypage", false);

        toolbar = (Toolbar) findViewById(R.id.latest_info_toolbar);
        latestInfoText = (EditText) findViewById(R.id.latest_info_text);
        latestInfoPicture = (ImageView) findViewById(R.id.latest_info_picture);
        latestInfoPictureButton = (ImageView) findViewById(R.id.latest_info_picture_button);
        latestInfoPostButton = (BootstrapButton) findViewById(R.id.latest_info_post);

        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // カメラボタンクリックリスナ
        latestInfoPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the permission the picker is not opened here; onRequestPermissionsResult
                // opens it once the user grants it.
                if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                            activity,
                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE
                    );
                } else {
                    showGallery();
                }
            }
        });

        pictureDelete = (ImageView) findViewById(R.id.latest_info_picture_delete);
        pictureDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the view, hiding the delete button and dropping postImage together make
                // the next post text only.
                latestInfoPicture.setImageDrawable(null);
                pictureDelete.setVisibility(View.GONE);
                postImage = null;

            }
        });

        latestInfoPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptPost();
            }
        });
    }

    /**
     * Request code matched in onRequestPermissionsResult; being static, it can be used in onCreate
     * above its declaration.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1234;
    // ギャラリー表示・選択
    private void showGallery() {
        // ギャラリー呼び出し
        // ギャラリー（フォト）起動

        Intent intent;

        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CHOOSER);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the picker result is handled; a cancelled pick leaves the current image untouched.
        switch (requestCode) {
            case REQUEST_CHOOSER:
                if (resultCode == RESULT_OK) {
                    // ギャラリーから選択
                    Uri resultUri = (data != null ? data.getData() : m_uri);
                    // The path and the "image/jpeg" type are passed to the media scanner with no
                    // completion callback.
                    if (resultUri != null) {
                        // ギャラリーへスキャンを促す
                        MediaScannerConnection.scanFile(this, new String[]{
                                        resultUri.getPath()},
                                new String[]{"image/jpeg"}, null);

                        // 画像のサイズ変更
                        Bitmap bitmap = BitmapUtils.zip(this, resultUri);
                        // 表示
                        postImage = bitmap;
                        // The preview and postImage hold the same scaled bitmap, so what is shown
                        // is what is uploaded.
                        latestInfoPicture.setImageBitmap(bitmap);
                        pictureDelete.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }

    /**
     * Builds the form from the text field and the optional picture, then posts it with the stored
     * tokens.
     */
    private void attemptPost() {
        MultipartBody.Builder builder = new  MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("info[content]", latestInfoText.getText().toString());

        if(postImage != null) {
            final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Re-encodes the bitmap as JPEG at quality 100 into memory; the bytes become the
            // "info[picture]" part.
            postImage.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            // The file name is "latest_info", then the getNowDate stamp, then ".jpg".
            builder.addFormDataPart("info[picture]", "latest_info" + getNowDate() + ".jpg", RequestBody.create(MEDIA_TYPE_JPEG, bos.toByteArray()));
        }

        RequestBody body = builder.build();

        // While a post is in flight, more taps still build a body but send nothing, which stops
        // duplicate posts.
        if(task == null) {
            task = new AsyncPostTask(body, USER_TOKEN, ACCESS_TOKEN) {
                @Override
                protected void onPostExecute(JSONObject jsonObject) {
                    super.onPostExecute(jsonObject);

                    // Success is judged only by an "id" key in the response; a null result (the
                    // request failed) or any other JSON counts as failure.
                    if(jsonObject != null && jsonObject.has("id")) {
                        Toast.makeText(activity, "作成しました。", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(activity, "失敗しました。", Toast.LENGTH_LONG).show();
                        // Dropping the task lets the next tap start a new post.
                        task = null;
                    }
                }
            };
            // The event id stored in preferences picks which event the info is posted to.
            task.execute("https://" + API_DOMAIN + "/api/v0/circles/events/" + EVENT_ID + "/latest_info");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only a granted first entry opens the picker; a denial does nothing.
                    showGallery();
                }
                return;
            }
        }
    }

    public static String getNowDate(){
        // Formats the current local time as year-month-day, an underscore, then hours, minutes and
        // seconds separated by dots, which keeps colons out of file names.
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
        final Date date = new Date(System.currentTimeMillis());
        return df.format(date);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // 戻るボタン（上矢印）
            case android.R.id.home:
                // finishAfterTransition leads to finish, so the override below still applies its
                // animation.
                finishAfterTransition();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void finish() {
        super.finish();
        // When opened from the my-page flow, the screen leaves with a left-in, right-out slide.
        if(isMypage) {
            overridePendingTransition(R.anim.in_left, R.anim.out_right);
        }
    }
}
