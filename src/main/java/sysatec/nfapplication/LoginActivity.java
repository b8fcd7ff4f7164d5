/*
 * Shows an email and password form and, when both are filled, POSTs them as a form to the circle
 * session endpoint with an AsyncPostTask, sending the stored USER-TOKEN as a header. A JSON reply
 * with access_token is saved as ACCESS-TOKEN in the same preferences, and the screen closes with
 * RESULT_OK. A reply with message shows that text as a toast, and a null result (failed request or
 * non-object body) shows a generic failure toast. finish is overridden so that every exit, by
 * success or by the up arrow, plays the same slide animation.
 */
package sysatec.nfapplication;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import sysatec.nfapplication.async_task.AsyncPostTask;

/* サークルのログイン画面
 * 成功したらACCESS-TOKENを保存して呼び出し元へ戻る
 */
public class LoginActivity extends AppCompatActivity {

    String PREFERENCE_NAME;
    String API_DOMAIN;
    String USER_TOKEN;

    Toolbar toolbar;
    EditText emailText;
    EditText passwordText;
    Button loginButton;

    /**
     * Kept so the anonymous listener and task can reach the activity, where this would mean the
     * inner object.
     */
    Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        API_DOMAIN = getString(R.string.api_domain);
        PREFERENCE_NAME = getString(R.string.preferenced_name);
        // Final so the task's onPostExecute can write the token into this same preferences file.
        final SharedPreferences data = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        // Empty string when no USER-TOKEN has been stored; it is still sent as the header value.
        USER_TOKEN = data.getString("USER-TOKEN", "");

        toolbar = (Toolbar) findViewById(R.id.login_toolbar);
        toolbar.setTitle("ログイン");
        setSupportActionBar(toolbar);
        // Shows the up arrow, whose android.R.id.home selection is handled in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        emailText = (EditText) findViewById(R.id.login_email);
        passwordText = (EditText) findViewById(R.id.login_password);

        loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailText.getText().toString();
                String password = passwordText.getText().toString();

                // Each field is checked on its own, so one tap marks every empty field.
                if (TextUtils.isEmpty(email)) {
                    emailText.setError(getString(R.string.error_field_required));
                }
                if (TextUtils.isEmpty(password)) {
                    passwordText.setError(getString(R.string.error_field_required));
                }

                // A request is built only when both fields are filled; otherwise nothing is sent.
                if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
                    RequestBody requestBody = new FormBody.Builder()
                            .add("email", email)
                            .add("password", password)
                            .build();
                    AsyncPostTask loginTask = new AsyncPostTask(requestBody, USER_TOKEN) {
                        @Override
                        protected void onPostExecute(JSONObject json) {
                            try {
                                if (json != null) {
                                    if (json.has("access_token")) {
                                        // commit writes synchronously, so the token is stored
                                        // before RESULT_OK is set and the screen closes.
                                        data.edit().putString("ACCESS-TOKEN", json.getString("access_token")).commit();
                                        setResult(RESULT_OK);
                                        finish();
                                    } else if (json.has("message")) {
                                        Toast.makeText(activity, json.getString("message"), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(activity, "ログインに失敗しました。", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            super.onPostExecute(json);
                        }
                    };
                    loginTask.execute("https://" + API_DOMAIN + "/api/v0/circle_sessions/");
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        // Transition is set right after super.finish so that it applies to this exit.
        super.finish();
        overridePendingTransition(R.anim.in_left, R.anim.out_right);
    }
}
