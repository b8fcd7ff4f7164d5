package sysatec.nfapplication.customs;

import android.content.Context;

/**
 * A divider line under each row of a vertical list.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context) {
        super(context, VERTICAL);
    }
}
