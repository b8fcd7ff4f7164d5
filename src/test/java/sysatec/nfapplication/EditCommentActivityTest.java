/*
 * Tests posting a review (口コミ) on an event. The path runs from the button on the event detail
 * screen, through the comment editor, and back to the refreshed comment list. It also checks that
 * a blank comment is refused and that the editor stays open when sending fails. One visitor,
 * logged in as a circle, creates the event, then signUp runs again so the comment comes from a
 * different visitor.
 */
package sysatec.nfapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class EditCommentActivityTest extends AppTestBase {

    @Test
    public void commentFromEventDetailIsPostedAndListed() throws Exception {
        signUp();
        loginCircle(CIRCLE);
        // A store event with no tags at coordinates 0,0.
        int id = createEvent("焼き鳥屋", "店", "", "0", "0");
        // A new visitor, so the review isn't posted with the circle user's token.
        signUp();
        Intent intent = new Intent(app, EventDetailActivity.class).putExtra("event_id", id);
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        // The detail screen is usable once its pager has an adapter, which is set only after the
        // event loads.
        waitUntil(() -> ((ViewPager) detail.findViewById(R.id.event_detail_view_pager)).getAdapter() != null);

        detail.findViewById(R.id.fab_event_detail).performClick();
        // The floating button starts the editor for a result. The test builds the editor from that
        // same intent.
        ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
        EditCommentActivity edit = Robolectric.buildActivity(EditCommentActivity.class, request.intent).setup().get();
        ((EditText) edit.findViewById(R.id.edit_text_comment)).setText("おいしい");
        edit.findViewById(R.id.edit_text_post_button).performClick();
        waitUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("口コミを投稿しました。", ShadowToast.getTextOfLatestToast());
        // Hands the editor's result back to the detail screen as the platform would.
        shadowOf(detail).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());

        EventDetailComment comments = EventDetailActivityTest.fragment(detail, EventDetailComment.class);
        comments.onRefresh();
        // The new review appears only after the comment fragment refreshes.
        waitUntil(() -> comments.commentArray.size() == 1);
        assertEquals("おいしい", comments.commentArray.get(0).comment);
    }

    @Test
    public void blankCommentIsNotSent() throws Exception {
        signUp();
        loginCircle(CIRCLE);
        int id = createEvent("焼き鳥屋", "店", "", "0", "0");
        signUp();
        // This test builds the editor itself and gives it the event id as a String extra.
        Intent intent = new Intent(app, EditCommentActivity.class).putExtra("event_id", String.valueOf(id));
        EditCommentActivity edit = Robolectric.buildActivity(EditCommentActivity.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.edit_text_comment)).setText(" \n　");
        edit.findViewById(R.id.edit_text_post_button).performClick();
        idleFor(500);
        assertNull(edit.task);
        assertFalse(edit.isFinishing());
        // The comments endpoint returns a bare array, which api wraps as "list". "[]" means
        // nothing was stored.
        assertEquals("[]", api("GET", "events/" + id + "/comments", null, null, null).getJSONArray("list").toString());
    }

    @Test
    public void commentThatCouldNotBeSentCanBeSentAgain() throws Exception {
        signUp();
        // The id doesn't matter here, because the server is stopped before the post.
        Intent intent = new Intent(app, EditCommentActivity.class).putExtra("event_id", "1");
        EditCommentActivity edit = Robolectric.buildActivity(EditCommentActivity.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.edit_text_comment)).setText("おいしい");
        server.stop();
        edit.findViewById(R.id.edit_text_post_button).performClick();
        waitUntil(() -> "失敗しました。".equals(ShadowToast.getTextOfLatestToast()));
        // The task is cleared and the editor stays open, so the user can press post again.
        assertNull(edit.task);
        assertFalse(edit.isFinishing());
    }
}
