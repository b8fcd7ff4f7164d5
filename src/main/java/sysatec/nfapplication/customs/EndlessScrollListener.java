/*
 * On every scroll it compares the adapter's item count with the last count it saw, to keep a page
 * counter. It then calls onLoadMore with the page after that counter when the last visible
 * position is within VISIBLE_THRESHOLD of the end. A shrinking count resets the counter to 1, and
 * a growing count after the first nonzero one advances it.
 */
package sysatec.nfapplication.customs;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore whenever the list shows one of its last cells; callers skip the call while a
 * page is still loading.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    // 末尾からこの件数以内が見えたら次を読み込む
    private static final int VISIBLE_THRESHOLD = 5;

    LinearLayoutManager layoutManager;
    int currentPage = 1;
    int previousTotalItemCount = 0;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        if (totalItemCount < previousTotalItemCount) {
            // リストが初期化された
            currentPage = 1;
        } else if (totalItemCount > previousTotalItemCount && previousTotalItemCount > 0) {
            // For example, counts 20 then 40 give currentPage 1 then 2, so onLoadMore asks for
            // page 2 and then page 3.
            currentPage++;
        }
        previousTotalItemCount = totalItemCount;

        // For example, with 20 items and last visible position 15, 15+5 >= 20 fires. It fires
        // again on every scroll until more items arrive.
        if (layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= totalItemCount) {
            onLoadMore(currentPage + 1, totalItemCount);
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
