/*
 * Tests EventEdit, the screen where a logged-in circle creates, edits or deletes its event.
 * Widgets are filled directly, and the result is read back through savedEvent. savedEvent fetches
 * the event whose id the app stored under EVENT_ID, using the stored user and access tokens, so it
 * shows what the save actually sent. Steps that go through other activities (map picker, gallery,
 * trimming) are replayed the same way: take the started intent from the shadow, build that
 * activity from it, and hand its result back with receiveResult. Many steps first wait for the
 * form's lists or fields to fill, because category options and a saved event arrive after setup.
 */
package sysatec.nfapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EventEditTest extends AppTestBase {

    // ボタンを押して出たダイアログの一覧から項目を選ぶ
    static void pick(View button, String item) {
        button.performClick();
        pick(item);
    }

    static void menuRow(EventEdit edit, int row, String name, String price) {
        // Waits until row has a child view, because the test types into the attached row views and
        // not into the adapter.
        waitUntil(() -> edit.listView.getChildCount() > row);
        View cell = edit.listView.getChildAt(row);
        ((EditText) cell.findViewById(R.id.menu_name)).setText(name);
        ((EditText) cell.findViewById(R.id.menu_price)).setText(price);
    }

    JSONObject savedEvent() throws Exception {
        return api("GET", "circles/events/" + prefs.getInt("EVENT_ID", 0), null,
                prefs.getString("USER-TOKEN", ""), prefs.getString("ACCESS-TOKEN", ""));
    }

    @Test
    public void createsEventWithTagsNewGenreAndMenus() throws Exception {
        signUp();
        loginCircle(CIRCLE);
        EventEdit edit = Robolectric.buildActivity(EventEdit.class).setup().get();
        // A non-empty category2List shows that the category options have loaded.
        waitUntil(() -> !edit.category2List.isEmpty());

        edit.eventName.setText("焼き鳥屋");
        edit.eventComment.setText("炭火で\n焼きます");
        pickTime(edit.openTime, 10, 0);
        pickTime(edit.closeTime, 16, 30);
        edit.eventLink.setText("http://example.com");
        // 打った文字で候補が絞り込まれてから、区切りの空白でタグになる
        edit.completionView.append("つくね");
        // A count of 0 means no suggestion matches "つくね", so the space then turns the typed text
        // into a tag, which is saved as tag_string "つくね".
        waitUntil(() -> edit.completionView.getAdapter().getCount() == 0);
        edit.completionView.append(" ");
        pick(edit.category2Button, "中庭");
        pick(edit.category3Button, "食べ物");
        // Choosing 食べ物 replaces the category4 options; wait until たこ焼き is present and コーヒー is
        // gone.
        waitUntil(() -> edit.category4List.contains("たこ焼き") && !edit.category4List.contains("コーヒー"));
        // This option reveals newCategoryLayout; the name typed into it is saved as category4 and,
        // per the last assertion, registered as a child of 食べ物.
        pick(edit.category4Button, "新たに作成する");
        assertEquals(View.VISIBLE, edit.newCategoryLayout.getVisibility());
        edit.newCategory.setText("手羽先");
        menuRow(edit, 0, "もも", "120");
        // One row exists at start. Two clicks give three rows, row 1 gets 皮, and the remove click
        // drops the empty third row, so exactly もも and 皮 are saved.
        edit.addMenuButton.performClick();
        waitUntil(() -> edit.listView.getChildCount() == 2);
        edit.addMenuButton.performClick();
        menuRow(edit, 1, "皮", "100");
        // 行を減らしても、打ったばかりのメニューは残る
        edit.removeMenuButton.performClick();
        idleFor(100);

        edit.saveButton.performClick();
        waitUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        JSONObject event = savedEvent();
        assertEquals("焼き鳥屋", event.getString("name"));
        assertEquals("炭火で\n焼きます", event.getString("comment"));
        assertEquals("10:00", event.getString("open_time"));
        assertEquals("16:30", event.getString("close_time"));
        assertEquals("http://example.com", event.getString("link"));
        assertEquals("つくね", event.getString("tag_string"));
        // category1 is never picked in this test, so 店 comes from the form's initial state.
        assertEquals("{\"category1\":\"店\",\"category2\":\"中庭\",\"category3\":\"食べ物\",\"category4\":\"手羽先\"}",
                event.getJSONObject("category").toString());
        // Typed prices are saved as numbers: "120" becomes 120.
        assertEquals("[{\"name\":\"もも\",\"price\":120},{\"name\":\"皮\",\"price\":100}]", event.getJSONArray("menus").toString());
        assertTrue(api("GET", "categories/children?category=食べ物", null, null, null).toString().contains("手羽先"));
    }

    @Test
    public void placePickedOnMapGoesIntoGeoLocation() throws Exception {
        signUp();
        loginCircle(CIRCLE);
        createEvent("ライブ", "イベント", "", "0", "0");
        EventEdit edit = Robolectric.buildActivity(EventEdit.class).setup().get();
        // A non-empty name shows that the existing event has loaded into the form.
        waitUntil(() -> edit.eventName.length() > 0);

        edit.locationButton.performClick();
        ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
        MapSelecetActivity select = Robolectric.buildActivity(MapSelecetActivity.class, request.intent).setup().get();
        MapView map = select.findViewById(R.id.map_selecet_map);
        long now = SystemClock.uptimeMillis();
        // A down/up pair at the same pixel, 50 ms apart, makes a tap; the idle lets the map handle
        // it.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 150, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 150, 0));
        idleFor(500);
        // The expected point comes from the same projection and pixel, so the check does not
        // depend on the map's zoom or centre.
        IGeoPoint tapped = map.getProjection().fromPixels(100, 150);
        select.findViewById(R.id.map_selecet_button).performClick();
        assertTrue(select.isFinishing());
        shadowOf(edit).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        edit.saveButton.performClick();
        waitUntil(edit::isFinishing);
        JSONObject geo = savedEvent().getJSONObject("geo_location");
        assertEquals(tapped.getLatitude(), geo.getDouble("lat"), 1e-9);
        assertEquals(tapped.getLongitude(), geo.getDouble("lng"), 1e-9);
    }

    @Test
    public void iconIsSquarePartOfGalleryPictureAndUploaded() throws Exception {
        signUp();
        loginCircle(CIRCLE);
        createEvent("ライブ", "イベント", "", "0", "0");
        File file = new File(app.getCacheDir(), "picture.png");
        // The image is 300x200: red for x 0..49, green for x 50..249, blue for x 250..299. A
        // 200x200 crop that is green at both (0,0) and (199,199) must be x 50..249, the centred
        // square.
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 200; y++) {
                image.setRGB(x, y, x < 50 ? 0xff0000 : x < 250 ? 0x00ff00 : 0x0000ff);
            }
        }
        ImageIO.write(image, "png", file);
        // Grants read access, so the picked file can be opened.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        EventEdit edit = Robolectric.buildActivity(EventEdit.class).setup().get();
        waitUntil(() -> edit.eventName.length() > 0);
        edit.eventIcon.performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.intent.getAction());
        shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        ShadowActivity.IntentForResult trimming = shadowOf(edit).getNextStartedActivityForResult();
        // A first trimming run is cancelled to check RESULT_CANCELED, and its result is never
        // delivered. A second run from the same intent is confirmed, and its result is fed back.
        TrimmingActivity cancelled = Robolectric.buildActivity(TrimmingActivity.class, trimming.intent).setup().get();
        cancelled.cancelButton.performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        TrimmingActivity trim = Robolectric.buildActivity(TrimmingActivity.class, trimming.intent).setup().get();
        trim.okButton.performClick();
        shadowOf(edit).receiveResult(trimming.intent, shadowOf(trim).getResultCode(), shadowOf(trim).getResultIntent());

        Bitmap icon = edit.postBitmap;
        assertEquals(200, icon.getWidth());
        assertEquals(200, icon.getHeight());
        assertEquals(Color.GREEN, icon.getPixel(0, 0));
        assertEquals(Color.GREEN, icon.getPixel(199, 199));

        edit.saveButton.performClick();
        waitUntil(edit::isFinishing);
        String picture = savedEvent().getString("picture");
        // The saved picture field is a URL; the image downloaded from it must still be 200 wide.
        BufferedImage uploaded = ImageIO.read(new java.net.URL(picture));
        assertEquals(200, uploaded.getWidth());
    }

    @Test
    public void editLoadsSavedEventAndAfterDeleteANewOneCanBeMade() throws Exception {
        signUp();
        loginCircle(CIRCLE);
        int id = createEvent("ライブ", "イベント", "歌 ダンス", "35.5", "139.25");
        EventEdit edit = Robolectric.buildActivity(EventEdit.class).setup().get();
        // The delete button shows that an event has loaded, and the category4 options end with the
        // create-new entry.
        waitUntil(() -> edit.deleteButton.getVisibility() == View.VISIBLE && edit.category4List.equals(List.of("ライブ", "ダンス", "演劇", "新たに作成する")));
        assertEquals("ライブ", edit.eventName.getText().toString());
        // "歌 ダンス" yields two tag objects.
        assertEquals(2, edit.completionView.getObjects().size());
        // The event was created with kind イベント, so the food box is off and category3 shows
        // ステージ&ショー.
        assertFalse(edit.food_checkbox.isChecked());
        assertEquals("ステージ&ショー", edit.category3Button.getText().toString());
        assertEquals("ライブ", edit.category4Button.getText().toString());

        edit.eventName.setText("夜のライブ");
        pick(edit.category2Button, "体育館");
        edit.saveButton.performClick();
        waitUntil(edit::isFinishing);
        JSONObject event = savedEvent();
        assertEquals("夜のライブ", event.getString("name"));
        // Only the name and category2 change; tags, category4 and the location must keep their
        // loaded values.
        assertEquals("歌 ダンス", event.getString("tag_string"));
        assertEquals("体育館", event.getJSONObject("category").getString("category2"));
        assertEquals("ライブ", event.getJSONObject("category").getString("category4"));
        assertEquals(35.5, event.getJSONObject("geo_location").getDouble("lat"), 1e-9);

        EventEdit again = Robolectric.buildActivity(EventEdit.class).setup().get();
        waitUntil(() -> again.deleteButton.getVisibility() == View.VISIBLE);
        // Delete asks for confirmation in an AlertDialog, and its positive button confirms.
        again.deleteButton.performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(again::isFinishing);
        assertEquals("イベントが見つかりません。", api("GET", "events/" + id, null, null, null).getString("message"));
        EventEdit next = Robolectric.buildActivity(EventEdit.class).setup().get();
        waitUntil(() -> !next.category2List.isEmpty());
        // With no event left, a fresh screen hides the delete button.
        assertEquals(View.GONE, next.deleteButton.getVisibility());
    }

    @Test
    public void switchingKindClearsItsCategoriesAndIncompleteFormIsRefused() throws Exception {
        signUp();
        loginCircle(CIRCLE);
        EventEdit edit = Robolectric.buildActivity(EventEdit.class).setup().get();
        waitUntil(() -> !edit.category2List.isEmpty());
        pick(edit.category2Button, "中庭");
        pick(edit.category3Button, "食べ物");
        waitUntil(() -> edit.category4List.contains("焼き鳥"));
        pick(edit.category4Button, "焼き鳥");

        // Switching kind reloads category3 for that kind, resets category3 and category4 to the
        // unselected text, and hides the menu group.
        edit.other_checkbox.performClick();
        waitUntil(() -> edit.category3List.contains("ステージ&ショー") && !edit.category3List.contains("食べ物"));
        String unselected = app.getString(R.string.before_select_category);
        assertEquals(unselected, edit.category3Button.getText().toString());
        assertEquals(unselected, edit.category4Button.getText().toString());
        assertEquals(View.GONE, edit.menuGroup.getVisibility());

        // With no name the save is refused: a toast appears, the name field gets an error, the
        // screen stays open and the circle still has no event on the server.
        edit.saveButton.performClick();
        assertEquals("記入漏れがあります。", ShadowToast.getTextOfLatestToast());
        assertNotNull(edit.eventName.getError());
        assertFalse(edit.isFinishing());
        assertFalse(api("GET", "circles", null, prefs.getString("USER-TOKEN", ""), prefs.getString("ACCESS-TOKEN", "")).has("event"));
    }

    @Test
    public void failedDeleteOrLoadIsReportedAndNotTakenForDone() throws Exception {
        signUp();
        loginCircle(CIRCLE);
        createEvent("ライブ", "イベント", "", "0", "0");
        EventEdit edit = Robolectric.buildActivity(EventEdit.class).setup().get();
        waitUntil(() -> edit.deleteButton.getVisibility() == View.VISIBLE);

        // Stopping the server makes the delete request fail: a toast appears, the screen stays
        // open and EVENT_ID is kept.
        server.stop();
        edit.deleteButton.performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "失敗しました。".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
        assertTrue(prefs.contains("EVENT_ID"));

        // When the stored event cannot be loaded, a fresh screen finishes instead of showing an
        // empty form.
        EventEdit offline = Robolectric.buildActivity(EventEdit.class).setup().get();
        waitUntil(offline::isFinishing);
    }
}
