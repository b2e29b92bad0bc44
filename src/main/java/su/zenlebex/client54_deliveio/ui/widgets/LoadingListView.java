/*
 * Shows either a loading indicator or an empty-list message inside the list's empty view,
 * depending on whether data has arrived. The empty view must contain LinearLayouts with ids
 * emptyListEmpty and emptyListLoading. The loading flag starts true and turns false on the first
 * data change the adapter reports.
 */
package su.zenlebex.client54_deliveio.ui.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import su.zenlebex.client54_deliveio.R;

public class LoadingListView extends ListView {

    /**
     * Only setLoading refreshes the two layouts, so until it runs their visibility is whatever the
     * empty view's layout declares.
     */
    private boolean loading = true;

    public LoadingListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing unless an empty view exists and both layouts are found; when they are, exactly
     * one of them is left visible.
     */
    private void updateEmptyViews() {
        View emptyView = getEmptyView();
        if (emptyView != null) {
            final LinearLayout emptyList = (LinearLayout) emptyView.findViewById(R.id.emptyListEmpty);
            final LinearLayout loadingList = (LinearLayout) emptyView.findViewById(R.id.emptyListLoading);
            if (emptyList != null && loadingList != null) {
                emptyList.setVisibility(loading ? View.GONE : View.VISIBLE);
                loadingList.setVisibility(!loading ? View.GONE : View.VISIBLE);
            }
        }
    }

    public void setLoading(final boolean loading) {
        this.loading = loading;
        updateEmptyViews();
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter == null) {
            return;
        }
        // A new observer is registered on each adapter passed in. Any onChanged call, such as one
        // from notifyDataSetChanged, ends the loading state; invalidation leaves it unchanged.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                setLoading(false);
            }

            @Override
            public void onInvalidated() {
            }
        });
    }
}
