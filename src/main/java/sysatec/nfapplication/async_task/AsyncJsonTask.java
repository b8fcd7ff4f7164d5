/*
 * Base of the request tasks. Each subclass fixes the HTTP method, the body and the JSON type it
 * expects. doInBackground sends params[0] through the shared OkHttpClient, parses the response
 * body with JSONTokener, and returns the value only when it is an instance of type. Network and
 * parse errors are printed and give null, which is what onPostExecute receives.
 */
package sysatec.nfapplication.async_task;

import android.os.AsyncTask;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONTokener;

/* API通信の共通処理
 * execute(url) で通信し、返ってきたJSONを onPostExecute に渡す（失敗したときは null）
 */
abstract class AsyncJsonTask<T> extends AsyncTask<String, Void, T> {
    /**
     * One client shared by every task instance.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final Class<T> type;
    private final String method;
    private final RequestBody body;
    private final String userToken;
    private final String accessToken;

    AsyncJsonTask(Class<T> type, String method, RequestBody body, String userToken, String accessToken) {
        this.type = type;
        this.method = method;
        this.body = body;
        this.userToken = userToken;
        this.accessToken = accessToken;
    }

    @Override
    protected T doInBackground(String... params) {
        Request.Builder builder = new Request.Builder()
                .url(params[0])
                .addHeader("USER-TOKEN", userToken)
                .method(method, body);
        if (accessToken != null) {
            builder.addHeader("ACCESS-TOKEN", accessToken);
        }

        try {
            // The status code is not checked, so an error reply with a JSON object body is
            // returned like a success; that is how the login screen gets its message field.
            Response response = client.newCall(builder.build()).execute();
            // nextValue reads only the first JSON value of the body.
            Object json = new JSONTokener(response.body().string()).nextValue();
            // 期待した型（JSONObject / JSONArray）でなければ失敗とする
            return type.isInstance(json) ? type.cast(json) : null;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
