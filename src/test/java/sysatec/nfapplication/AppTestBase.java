package sysatec.nfapplication;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;

/* テストの土台: テストごとに新しいスタブAPIサーバーを立て、データの準備と待ち合わせを助ける */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String CIRCLE = "circle@example.com";
    static final String PENDING = "pending@example.com";

    ApiServer server;
    Application app;
    SharedPreferences prefs;

    @Before
    public void startServer() throws IOException {
        server = ApiServer.start(3000);
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getString(R.string.preferenced_name), 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // 非同期処理の結果を待つ: 条件が満たされるまでメインルーパーを回す
    static void waitUntil(BooleanSupplier done) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // APIを直接呼ぶ(テストデータの準備と確認用)
    static JSONObject api(String method, String path, String json, String userToken, String accessToken) throws Exception {
        Request.Builder request = new Request.Builder().url("http://localhost:3000/api/v0/" + path)
                .method(method, json == null ? null : RequestBody.create(MediaType.parse("application/json"), json));
        if (userToken != null) {
            request.addHeader("USER-TOKEN", userToken);
        }
        if (accessToken != null) {
            request.addHeader("ACCESS-TOKEN", accessToken);
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            String body = response.body().string();
            return new JSONObject(body.startsWith("[") ? "{\"list\":" + body + "}" : body);
        }
    }

    // 新しい訪問者を登録し、アプリと同じ名前で設定に保存する
    String signUp() throws Exception {
        JSONObject user = api("POST", "users/", "{}", null, null);
        prefs.edit().putString("USER-TOKEN", user.getString("token")).putInt("USER_ID", user.getInt("id")).commit();
        return user.getString("token");
    }

    // サークルとしてログインし、アクセストークンを設定に保存する
    String loginCircle(String email) throws Exception {
        Request request = new Request.Builder().url("http://localhost:3000/api/v0/circle_sessions/")
                .post(new okhttp3.FormBody.Builder().add("email", email).add("password", "password").build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            String token = new JSONObject(response.body().string()).getString("access_token");
            prefs.edit().putString("ACCESS-TOKEN", token).commit();
            return token;
        }
    }

    // ログイン中のサークルのイベントを作る(EventEditが送るのと同じ形のJSON)
    int createEvent(String name, String category1, String tags, String lat, String lng) throws Exception {
        boolean food = category1.equals("店");
        String json = new JSONObject().put("event", new JSONObject().put("name", name).put("comment", name + "の説明")
                .put("open_time", "10:00").put("close_time", "16:00").put("link", "")
                .put("category1", category1).put("category2", "中庭")
                .put("category3", food ? "食べ物" : "ステージ").put("category4", food ? "焼き鳥" : "ライブ")
                .put("tags", tags).put("tag_string", tags).put("lat", lat).put("lng", lng)).toString();
        int id = api("POST", "circles/events/", json, prefs.getString("USER-TOKEN", ""), prefs.getString("ACCESS-TOKEN", "")).getInt("id");
        prefs.edit().putInt("EVENT_ID", id).commit();
        return id;
    }
}
