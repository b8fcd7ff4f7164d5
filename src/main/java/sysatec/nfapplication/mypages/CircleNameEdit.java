/*
 * Screen for renaming the user's circle. In onCreate it reads the API host and the user and access
 * tokens, then loads the current circle name into the text field with AsyncGetJson. On save it
 * sends the new name as form field circle[name] through AsyncPutTask to the same circles endpoint.
 * A reply with a name sets RESULT_OK and shows a saved toast, a reply with a message shows that
 * message, and the screen then closes with a slide animation.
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

public class CircleNameEdit extends AppCompatActivity {

    String PREFERENCE_NAME;
    String API_DOMAIN;

    int USER_ID;
    String ACCESS_TOKEN;
    String USER_TOKEN;

    Toolbar toolbar;
    EditText editText;
    TextView saveButton;

    /**
     * Kept so the anonymous task callbacks can pass the activity as the Toast context.
     */
    Activity activity = this;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mypage_edit);


        API_DOMAIN = getString(R.string.api_domain);
        PREFERENCE_NAME = getString(R.string.preferenced_name);
        final SharedPreferences data = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);

        // Read once here. A missing key gives 0 or an empty string, and that value is passed to
        // the tasks unchanged.
        USER_ID = data.getInt("USER_ID", 0);
        USER_TOKEN = data.getString("USER-TOKEN", "");
        ACCESS_TOKEN = data.getString("ACCESS-TOKEN", "");

        toolbar = (Toolbar)findViewById(R.id.mypage_edit_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        editText = (EditText)findViewById(R.id.mypage_edit_text);
        AsyncGetJson circleTask = new AsyncGetJson(USER_TOKEN, ACCESS_TOKEN) {
            @Override
            protected void onPostExecute(JSONObject json) {
                // A null reply leaves the field empty and skips the super call.
                if (json == null) {
                    return;
                }
                try{
                    Log.d("CircleTask", json.toString());
                    // getString throws when name is absent. The exception is only logged, so the
                    // field keeps its current text.
                    editText.setText(json.getString("name"));
                }
                catch (JSONException e){
                    e.printStackTrace();
                }
                super.onPostExecute(json);
            }
        };
        circleTask.execute("https://"+API_DOMAIN+"/api/v0/circles");

        saveButton = (TextView) findViewById(R.id.mypage_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String     newName = editText.getText().toString();
                // An empty name gets a field error and sends no request. A name of only spaces is
                // not empty to this check, so it is sent.
                if (!TextUtils.isEmpty(newName)){

                    RequestBody requestBody = new FormBody.Builder()
                            .add("circle[name]", newName)
                            .build();
                    // This local circleTask shadows the one that loads the name; the two are
                    // separate task objects.
                    AsyncPutTask circleTask = new AsyncPutTask(requestBody, USER_TOKEN, ACCESS_TOKEN) {
                        @Override
                        protected void onPostExecute(JSONObject json) {
                            try{
                                // A reply with neither name nor message shows no toast but still
                                // closes the screen.
                                if (json != null){
                                    if (json.has("name")){
                                        // Only this branch sets a result. On other outcomes the
                                        // activity keeps the default RESULT_CANCELED.
                                        setResult(RESULT_OK);
                                        Toast.makeText(activity, "保存しました。", Toast.LENGTH_SHORT).show();
                                    }
                                    else if (json.has("message")){
                                        String text = json.getString("message");
                                        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else{
                                    Toast.makeText(activity, "保存に失敗しました。", Toast.LENGTH_LONG).show();
                                }
                            }
                            catch (JSONException e){
                                e.printStackTrace();
                            }
                            // The screen closes after every reply, including a failed save.
                            finish();
                            super.onPostExecute(json);
                        }
                    };
                    circleTask.execute("https://"+API_DOMAIN+"/api/v0/circles");
                }
                else {
                    editText.setError(getString(R.string.error_field_required));
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        switch (item.getItemId()){
            // The toolbar up arrow ends the activity through its transition. Other items go to the
            // default handling.
            case android.R.id.home:
                finishAfterTransition();
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    @Override
    public void finish() {
        super.finish();
        // Applied right after super.finish, so every finish call, including the one after saving,
        // uses the left-in, right-out slide.
        overridePendingTransition(R.anim.in_left, R.anim.out_right);
    }
}
