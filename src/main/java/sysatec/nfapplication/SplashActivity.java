/*
 * Startup screen that makes sure a user token exists before opening MainActivity. If no USER-TOKEN
 * is stored, it posts an empty form to the users endpoint, saves the returned token and id in
 * shared preferences, then continues. If a token exists, it shows the launching URI's "message"
 * parameter, if there is one, and continues at once. MainActivity opens three seconds later and
 * the splash finishes; when the request returns no JSON, an error toast appears and the splash
 * closes.
 */
package sysatec.nfapplication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    String USER_TOKEN;
    String ACCESS_TOKEN;
    String API_DOMAIN;
    String URL_SCHEMA;
    String PREFERENCE_NAME;

    Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        API_DOMAIN = getString(R.string.api_domain);
        URL_SCHEMA = getString(R.string.url_schema);

        PREFERENCE_NAME = getString(R.string.preferenced_name);

        SharedPreferences data = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        USER_TOKEN = data.getString("USER-TOKEN", "");
        ACCESS_TOKEN = data.getString("ACCESS-TOKEN", "");

        // An empty string is the default for a missing key, so a first launch takes this branch.
        if(USER_TOKEN.equals("")) {
            Log.d("Splash", "task start");
            // ユーザーデータの取得
            UserTask task = new UserTask();
            task.execute();

            // Shown at once, while the registration request is still running in the background.
            Toast.makeText(this, "ようこそ！", Toast.LENGTH_LONG).show();
        } else {
            Intent newIntent = getIntent();

            if(newIntent != null) {
                Uri urlSchema = newIntent.getData();

                if(urlSchema != null) {
                    // Reached when the app is opened through a URI, for example from the
                    // url_schema link.
                    String message = urlSchema.getQueryParameter("message");

                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            }

            startMainActivity();
        }

        new Map();
    }

    /**
     * Posts the switch on the main-thread Handler with a 3000 ms delay. FLAG_ACTIVITY_CLEAR_TOP
     * opens MainActivity with main_page set to 2.
     */
    void startMainActivity() {
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                Intent intent = new Intent(getApplication(), MainActivity.class);
                intent.putExtra("main_page", 2);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
            }
        }, 3000);
    }

    /**
     * Registers a new user; doInBackground returns null on any network, I/O or JSON parse error,
     * and onPostExecute treats null as failure.
     */
    public class UserTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            String url;

            // The POST carries an empty form body with no fields.
            RequestBody body = new FormBody.Builder()
                    .build();
            JSONObject json = null;

            try{
                url = "https://" + API_DOMAIN + "/api/v0/users/";

                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();

                // Allows 10 s to connect and write and 30 s to read the reply.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();

                Response response = client.newCall(request).execute();
                // Reads the whole body as a string, and it is parsed whatever the HTTP status.
                String result = response.body().string();

                json = new JSONObject(result);
            } catch(MalformedURLException e) {
                e.printStackTrace();
            } catch(IOException e) {
                e.printStackTrace();
            } catch(JSONException e) {
                e.printStackTrace();
                Log.d("JsonArrayError", "json");
            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            if(json != null) {
                try {
                    // Both "token" and "id" must be present; if either is missing, the
                    // JSONException below is caught and no navigation happens.
                    String user_token = json.getString("token");
                    int user_id = json.getInt("id");

                    SharedPreferences data = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = data.edit();

                    editor.putString("USER-TOKEN", user_token);
                    editor.putInt("USER_ID", user_id);

                    // apply writes to disk in the background, but the in-memory preferences show
                    // the new token at once.
                    editor.apply();

                    startMainActivity();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(activity, "失敗しました。", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
