/*
 * Tests the circle-side editors: posting news with an optional picture, and creating, loading,
 * changing and deleting an event's coupon. It also checks how each editor reacts to missing input,
 * a refused request or a stopped server. Each test starts as a visitor logged in as a circle that
 * owns one store event, and reads the results back from the stub API with the same tokens.
 */
package sysatec.nfapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CircleEditTest extends AppTestBase {

    /**
     * Set up in circleWithEvent. serverCoupon uses all three values.
     */
    String userToken, accessToken;
    int eventId;

    @Before
    public void circleWithEvent() throws Exception {
        // The order matters, because createEvent reads the two tokens that signUp and loginCircle
        // store.
        userToken = signUp();
        accessToken = loginCircle(CIRCLE);
        eventId = createEvent("焼き鳥屋", "店", "肉", "", "");
    }

    // ギャラリーを開き、選ばれた画像のファイルを結果として返す
    void pickPicture(Activity activity, View button) throws Exception {
        // The button must start a document picker for a result. The test then writes a real JPEG
        // into the cache directory and returns its file URI as the chosen document.
        button.performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.intent.getAction());
        File file = new File(app.getCacheDir(), "picked.jpg");
        Files.write(file.toPath(), jpeg());
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    JSONObject serverCoupon() throws Exception {
        // Reads the event's coupon through the circle endpoint. When there is no coupon, the reply
        // has a "message" field instead of coupon fields.
        return api("GET", "circles/events/" + eventId + "/coupons", null, userToken, accessToken);
    }

    @Test
    public void newsPostWithPictureReachesTheTimeline() throws Exception {
        LatestInfoEditActivity edit = Robolectric.buildActivity(LatestInfoEditActivity.class,
                new Intent().putExtra("is_mypage", true)).setup().get();
        edit.latestInfoText.setText("焼きたてです");

        // 読み出しの許可がまだなければ求め、許されたらギャラリーを開く
        edit.latestInfoPictureButton.performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(edit).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        edit.onRequestPermissionsResult(shadowOf(edit).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Now that permission is granted, the click inside pickPicture starts the picker, which
        // pickPicture asserts.
        pickPicture(edit, edit.latestInfoPictureButton);
        assertNotNull(edit.latestInfoPicture.getDrawable());
        // Once a picture is chosen, the control for removing it appears.
        assertEquals(View.VISIBLE, edit.pictureDelete.getVisibility());

        edit.latestInfoPostButton.performClick();
        waitUntil(edit::isFinishing);
        assertEquals("作成しました。", ShadowToast.getTextOfLatestToast());
        // The timeline is a top-level array, which api wraps as "list". It holds this one post,
        // linked to the circle's event.
        JSONObject news = api("GET", "time_line/", null, userToken, null).getJSONArray("list").getJSONObject(0);
        assertEquals("焼きたてです", news.getString("content"));
        assertEquals(eventId, news.getInt("event_id"));
        // The server stores the upload under a name ending in .jpg.
        assertTrue(news.getString("picture").endsWith(".jpg"));
    }

    @Test
    public void removedPictureIsNotSentAndEmptyNewsIsRefused() throws Exception {
        // Permission is granted up front, so the first click opens the picker directly.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LatestInfoEditActivity edit = Robolectric.buildActivity(LatestInfoEditActivity.class).setup().get();
        pickPicture(edit, edit.latestInfoPictureButton);
        edit.pictureDelete.performClick();
        // Removing the picture clears the preview, so nothing is attached to the post.
        assertNull(edit.latestInfoPicture.getDrawable());

        edit.latestInfoPostButton.performClick();
        // With the picture removed and no text, the post ends with 失敗しました, the screen stays open,
        // and the event's latest_info list on the server stays empty.
        waitUntil(() -> "失敗しました。".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
        assertEquals(0, api("GET", "events/" + eventId + "/latest_info", null, userToken, null).getJSONArray("list").length());
    }

    @Test
    public void couponIsCreatedWithTimesAndPicture() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        CouponEdit edit = Robolectric.buildActivity(CouponEdit.class,
                new Intent().putExtra("has_coupon", false).putExtra("is_mypage", true)).setup().get();
        // The intent says there is no coupon yet, so the delete button is hidden.
        assertEquals(View.GONE, edit.couponDeleteButton.getVisibility());
        edit.couponTitle.setText("焼き鳥券");
        edit.listPrice.setText("500");
        edit.discountPrice.setText("300");
        edit.couponContent.setText("一本おまけ");
        // For a new coupon the start time picker opens at 0:0. The end time is then shown
        // zero-padded, as 09:05.
        assertEquals("0:0", pickTime(edit.couponStartTime, 10, 30));
        pickTime(edit.couponEndTime, 9, 5);
        assertEquals("09:05", edit.couponEndTime.getText().toString());
        pickPicture(edit, edit.couponPictureButton);
        // After a picture is picked, the picture group takes the place of the picker button.
        assertEquals(View.VISIBLE, edit.couponPictureGroup.getVisibility());
        assertEquals(View.GONE, edit.couponPictureButton.getVisibility());

        edit.couponSaveButton.performClick();
        waitUntil(edit::isFinishing);
        // A RESULT_OK result tells the caller that the coupon changed.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("保存しました。", ShadowToast.getTextOfLatestToast());
        JSONObject coupon = serverCoupon();
        assertEquals("焼き鳥券", coupon.getString("title"));
        assertEquals(500, coupon.getInt("list_price"));
        assertEquals(300, coupon.getInt("discounted_price"));
        assertEquals("一本おまけ", coupon.getString("content"));
        assertEquals("10:30", coupon.getString("start_time"));
        assertTrue(coupon.getString("picture").endsWith(".jpg"));
    }

    @Test
    public void couponEditLoadsSavesAndDeletes() throws Exception {
        // Seeds a coupon with a picture and an empty end_time directly through the API.
        postForm("circles/events/" + eventId + "/coupons", userToken, accessToken, "coupon[picture]",
                "coupon[title]", "焼き鳥券", "coupon[list_price]", "500", "coupon[discounted_price]", "300",
                "coupon[content]", "一本おまけ", "coupon[start_time]", "10:30", "coupon[end_time]", "");
        CouponEdit edit = Robolectric.buildActivity(CouponEdit.class, new Intent().putExtra("has_coupon", true)).setup().get();
        // The form fills in after the coupon loads, so the test waits until the title appears.
        waitUntil(() -> edit.couponTitle.getText().length() > 0);
        assertEquals("500", edit.listPrice.getText().toString());
        assertEquals("10:30", edit.couponStartTime.getText().toString());
        // An empty end time from the server stays empty in the field.
        assertEquals("", edit.couponEndTime.getText().toString());
        assertEquals(View.VISIBLE, edit.couponPictureGroup.getVisibility());

        // 入っている時刻から選び始める
        assertEquals("10:30", pickTime(edit.couponStartTime, 11, 0));
        edit.couponTitle.setText("つくね券");
        edit.couponSaveButton.performClick();
        waitUntil(edit::isFinishing);
        assertEquals("つくね券", serverCoupon().getString("title"));
        assertEquals("11:00", serverCoupon().getString("start_time"));

        // A second editor for the coupon that now exists. Deleting asks for confirmation in an
        // AlertDialog before anything is sent.
        CouponEdit delete = Robolectric.buildActivity(CouponEdit.class, new Intent().putExtra("has_coupon", true)).setup().get();
        delete.couponDeleteButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(delete::isFinishing);
        assertEquals("クーポンを削除しました。", ShadowToast.getTextOfLatestToast());
        // After deletion, the coupon endpoint reports that there is no coupon.
        assertEquals("クーポンがありません。", serverCoupon().getString("message"));
    }

    @Test
    public void couponWithoutTitleOrPricesIsNotSent() throws Exception {
        CouponEdit edit = Robolectric.buildActivity(CouponEdit.class, new Intent().putExtra("has_coupon", false)).setup().get();
        edit.couponContent.setText("一本おまけ");
        edit.couponSaveButton.performClick();
        // The check happens in the app. The three empty required fields get the required error,
        // and nothing is sent, so the server still has no coupon.
        idleFor(500);
        String required = app.getString(R.string.error_field_required);
        assertEquals(required, edit.couponTitle.getError().toString());
        assertEquals(required, edit.listPrice.getError().toString());
        assertEquals(required, edit.discountPrice.getError().toString());
        assertFalse(edit.isFinishing());
        assertEquals("クーポンがありません。", serverCoupon().getString("message"));

        // サーバーが断ったときは入力を残したまま画面に戻る
        api("DELETE", "circle_sessions/", null, userToken, accessToken);
        edit.couponTitle.setText("焼き鳥券");
        edit.listPrice.setText("500");
        edit.discountPrice.setText("300");
        edit.couponSaveButton.performClick();
        waitUntil(() -> "サークルとしてログインしてください。".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
        // After the refusal the form is visible again and keeps what was typed.
        assertEquals(View.VISIBLE, edit.couponForm.getVisibility());
        assertEquals("焼き鳥券", edit.couponTitle.getText().toString());
    }

    @Test
    public void newsPostWithoutTheServerSaysItFailedAndKeepsTheText() throws Exception {
        LatestInfoEditActivity edit = Robolectric.buildActivity(LatestInfoEditActivity.class).setup().get();
        edit.latestInfoText.setText("焼きたてです");
        // The server is stopped after the screen is built, so only the post fails.
        server.stop();
        edit.latestInfoPostButton.performClick();
        waitUntil(() -> "失敗しました。".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
        assertEquals("焼きたてです", edit.latestInfoText.getText().toString());
        // The editor's task field is cleared once the failed post ends.
        assertNull(edit.task);
    }
}
