// Stand-in for the support library's LinearLayoutManager: positions the stand-in RecyclerView's
// vertical list.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.list.setSelection(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            ListView list = recyclerView.list;
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                // Measures against the full list height, padding included, where the library uses
                // the bounds inside the padding.
                if (child.getTop() >= 0 && child.getBottom() <= list.getHeight()) {
                    return list.getFirstVisiblePosition() + i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
