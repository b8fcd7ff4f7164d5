/*
 * Posts one text comment for the event given by the event_id extra and returns the server's
 * message to the caller. The post button builds a form body with the content, and the task field
 * acts as a guard: a click while a request is running, or with blank text, does nothing. A failed
 * request clears the guard so the user can retry, while success closes the activity with
 * RESULT_OK.
 */
package sysatec.nfapplication;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapEditText;

import okhttp3.FormBody;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import sysatec.nfapplication.async_task.AsyncPostTask;

public class EditCommentActivity extends Activity{

    String PREFERENCE_NAME;
    String USER_TOKEN;
    String API_DOMAIN;

    BootstrapEditText editText;
    /**
     * Non-null while a post is in flight or after it succeeded; the click handler starts no new
     * task until it is reset to null.
     */
    AsyncPostTask task;
    String event_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_comment);
        editText = (BootstrapEditText) findViewById(R.id.edit_text_comment);

        API_DOMAIN = getString(R.string.api_domain);
        PREFERENCE_NAME = getString(R.string.preferenced_name);
        SharedPreferences sp = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        USER_TOKEN = sp.getString("USER-TOKEN", "");

        // Kept as a string and inserted into the comments URL unchanged.
        event_id = getIntent().getStringExtra("event_id");

        final ProgressBar progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        BootstrapButton postButton = (BootstrapButton) findViewById(R.id.edit_text_post_button);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FormBody.Builder formBodyBuilder = new FormBody.Builder();
                formBodyBuilder.add("content",editText.getText().toString());
                // StringUtils.isNotBlank rejects empty or whitespace-only text, so such a comment
                // is never sent.
                if(task == null && StringUtils.isNotBlank(editText.getText().toString())){
                    task = new AsyncPostTask(formBodyBuilder.build(),USER_TOKEN) {
                        @Override
                        protected void onPreExecute() {
                            progressBar.setVisibility(View.VISIBLE);
                            super.onPreExecute();
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            // A null reply means the request failed: hide the spinner, report
                            // failure and release the guard for another attempt.
                            if (jsonObject == null) {
                                progressBar.setVisibility(View.INVISIBLE);
                                Toast.makeText(getApplication(), "失敗しました。", Toast.LENGTH_SHORT).show();
                                task = null;
                                return;
                            }
                            try {
                                progressBar.setVisibility(View.INVISIBLE);
                                Toast.makeText(getApplication(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                final Intent data = new Intent();
                                // The message is also returned under "key" for the calling
                                // activity; a reply without "message" throws, leaving the screen
                                // open with the guard reset.
                                data.putExtra("key", jsonObject.getString("message"));
                                setResult(RESULT_OK, data);
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                task = null;
                            }
                            super.onPostExecute(jsonObject);
                        }
                    };
                    task.execute("https://" + API_DOMAIN + "/api/v0/events/" + event_id + "/comments");
                }
            }
        });
        // Keeps the soft keyboard open as soon as the screen appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

}
