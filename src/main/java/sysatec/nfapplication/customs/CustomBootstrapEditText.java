/*
 * Edit text that, when the back key is released before the input method handles it, hides the soft
 * keyboard and moves focus to its parent view so this field loses focus. Each constructor keeps
 * the context for the input method lookup.
 */
package sysatec.nfapplication.customs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.beardedhen.androidbootstrap.BootstrapEditText;

public class CustomBootstrapEditText extends BootstrapEditText {

    /**
     * Set by whichever constructor ran and read in onKeyPreIme to get the input method service.
     */
    Context context;

    public CustomBootstrapEditText(Context context) {
        super(context);
        this.context = context;
    }

    public CustomBootstrapEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CustomBootstrapEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }


    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Only the key-up of back is handled, so one press acts once. The super call still runs on
        // every key, so normal back handling continues.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            View view = (View) getParent();
            InputMethodManager inputMethodManager =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
            // The parent must be made focusable, including in touch mode, or requestFocus could
            // not take focus away from this field. The cast assumes the parent is a View.
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.requestFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
