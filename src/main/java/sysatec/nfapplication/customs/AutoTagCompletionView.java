/*
 * Shows each selected Tag inside the token-completion text field as its own inflated text view,
 * and turns typed text that matches no suggestion into a new Tag. The token superclass calls
 * getViewForObject to draw a token and defaultObject when it must build an object from raw
 * completion text.
 */
package sysatec.nfapplication.customs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import sysatec.nfapplication.R;

/**
 * Displays tags as token views.
 */
public class AutoTagCompletionView extends TokenCompleteTextView<Tag> {

    public AutoTagCompletionView(Context context) {
        super(context);
    }

    public AutoTagCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoTagCompletionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View getViewForObject(Tag tag) {

        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the parent with attachToRoot false lets the layout params resolve against it
        // without adding the view to it. The cast assumes the layout root is a TextView.
        TextView view = (TextView) l.inflate(R.layout.tag_comp, (ViewGroup) getParent(), false);
        view.setText(tag.getTag());

        return view;
    }

    @Override
    protected Tag defaultObject(String completionText) {

        // Completion text goes into the Tag unchanged, with no trimming or validation here.
        return new Tag(completionText);

    }
}
