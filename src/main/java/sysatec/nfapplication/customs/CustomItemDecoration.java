package sysatec.nfapplication.customs;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spacing around the cells of a RecyclerView: side on the left and right, vertical between cells.
 */
public class CustomItemDecoration extends RecyclerView.ItemDecoration {
    int side;
    int vertical;

    public CustomItemDecoration(int side, int vertical) {
        this.side = side;
        this.vertical = vertical;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // 先頭のセルだけ上にも余白を付ける
        int top = parent.getChildAdapterPosition(view) == 0 ? vertical : 0;
        outRect.set(side, top, side, vertical);
    }
}
