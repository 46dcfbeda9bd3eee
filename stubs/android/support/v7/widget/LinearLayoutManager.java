// Stand-in for the support library's LinearLayoutManager: it keeps the position its list was
// scrolled to and answers it as the first fully shown row.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    private int firstPosition;

    public LinearLayoutManager(Context context) {
    }

    public int findFirstCompletelyVisibleItemPosition() {
        int count = (recyclerView == null) ? 0 : recyclerView.getItemCount();
        return (count == 0) ? RecyclerView.NO_POSITION : Math.min(firstPosition, count - 1);
    }

    public void scrollToPosition(int position) {
        firstPosition = Math.max(position, 0);
    }
}
