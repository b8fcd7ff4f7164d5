/*
 * Lets the user change their name. On creation it fetches the user record from the API and puts
 * the current name in the text field. The save button sends the edited name back with a PUT to the
 * same user URL. Both requests use the user token and user id read from shared preferences. When
 * the save response arrives, the screen reports the outcome in a toast, sets RESULT_OK only if the
 * reply contains a name, and then closes.
 */
package sysatec.nfapplication.mypages;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import sysatec.nfapplication.R;
import sysatec.nfapplication.async_task.AsyncGetJson;
import sysatec.nfapplication.async_task.AsyncPutTask;

public class UserNameEdit extends AppCompatActivity {

  /**
   * Kept so the toasts inside the anonymous task classes can use the activity as their context,
   * since this there refers to the task.
   */
  Activity activity = this;

  EditText editText;
  TextView saveButton;
  Toolbar toolbar;

  String PREFERENCE_NAME;
  String API_DOMAIN;
  String USER_TOKEN;
  int USER_ID;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_mypage_edit);

    API_DOMAIN = getString(R.string.api_domain);
    PREFERENCE_NAME = getString(R.string.preferenced_name);
    SharedPreferences data = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
    // Defaults to 0 when no id is stored, in which case both requests go to /users/0.
    USER_ID = data.getInt("USER_ID", 0);
    USER_TOKEN = data.getString("USER-TOKEN", "");

    toolbar = (Toolbar) findViewById(R.id.mypage_edit_toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);

    editText = (EditText) findViewById(R.id.mypage_edit_text);

    AsyncGetJson userTask = new AsyncGetJson(USER_TOKEN){
      @Override
      protected void onPostExecute(JSONObject json){
        // On a null result the field stays empty and super.onPostExecute is skipped.
        if (json == null) {
          return;
        }
        try {
          Log.d("UserTask", json.toString());
          editText.setText(json.getString("name"));
        } catch (JSONException e) {
          e.printStackTrace();
        }
        super.onPostExecute(json);
      }
    };
    userTask.execute("https://" + API_DOMAIN + "/api/v0/users/" + USER_ID);

    saveButton = (TextView) findViewById(R.id.mypage_save_button);
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String newName = editText.getText().toString();
        // Only a zero-length string is rejected with the required-field error; input made only of
        // spaces is sent unchanged.
        if (!TextUtils.isEmpty(newName)) {
          // Form-encoded body using the nested key user[name].
          RequestBody body = new FormBody.Builder()
            .add("user[name]", newName)
            .build();
          AsyncPutTask userTask = new AsyncPutTask(body, USER_TOKEN) {
            @Override
            protected void onPostExecute(JSONObject json) {
              try {
                if (json != null) {
                  // A reply carrying name counts as success and sets RESULT_OK for the caller. A
                  // reply with only message shows that text, and a reply with neither shows no
                  // toast.
                  if (json.has("name")) {
                    setResult(RESULT_OK);
                    Toast.makeText(activity, "保存しました。", Toast.LENGTH_SHORT).show();
                  } else if (json.has("message")) {
                    Toast.makeText(activity, json.getString("message"), Toast.LENGTH_LONG).show();
                  }
                } else {
                  Toast.makeText(activity, "保存に失敗しました。", Toast.LENGTH_LONG).show();
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }
              // Closes the screen after every save response, success or not, including when
              // reading message throws.
              finish();
              super.onPostExecute(json);
            }
          };
          userTask.execute("https://" + API_DOMAIN + "/api/v0/users/" + USER_ID);
        } else editText.setError(getString(R.string.error_field_required));
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finishAfterTransition();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void finish() {
    // The slide animation pair is applied on every finish, including the one after saving.
    super.finish();
    overridePendingTransition(R.anim.in_left, R.anim.out_right);
  }
}
