/*
 * Wraps the list view that ListFragment builds in a pull-to-refresh layout, so subclasses get a
 * swipe-down refresh gesture around their list. The inner layout checks whether the list can still
 * scroll up before it lets the gesture start a refresh. The layout is created in onCreateView, so
 * setOnRefreshListener, setRefreshing and isRefreshing need the view to exist first; until then
 * the field is null.
 */
package app.diary.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class BaseListFragment extends ListFragment
{

	private SwipeRefreshLayout swipeRefresh;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// The default ListFragment view becomes the only child of the refresh layout, and both
		// fill their parent.
		View list = super.onCreateView(inflater, container, savedInstanceState);

		swipeRefresh = new ListSwipeLayout(container.getContext());
		swipeRefresh.addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		swipeRefresh.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return swipeRefresh;
	}

	/**
	 * Allows a subclass to set an OnRefreshListener on the SwipeRefreshLayout.
	 */
	protected void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener onRefreshListener)
	{

		swipeRefresh.setOnRefreshListener(onRefreshListener);
	}

	public void setRefreshing(boolean refreshing)
	{

		swipeRefresh.setRefreshing(refreshing);
	}

	public boolean isRefreshing()
	{
		return swipeRefresh.isRefreshing();
	}

	private class ListSwipeLayout extends SwipeRefreshLayout
	{

		public ListSwipeLayout(Context context)
		{
			super(context);
		}

		@Override
		public boolean canChildScrollUp()
		{
			final ListView listView = BaseListFragment.this.getListView();
			// When the list is not visible, returning false lets the pull gesture start a refresh
			// whatever the list's scroll state is.
			if (listView.getVisibility() == View.VISIBLE)
			{
				return canScrollUp(listView);
			}

			return false;
		}
	}

	public static boolean canScrollUp(ListView listView)
	{
		return canListScrollUp(listView);
	}

	// por debajo de API 14 se calcula con la posición del primer hijo visible
	public static boolean canListScrollUp(ListView listView)
	{

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// A direction of -1 asks whether the content can still move toward its top.
			return ViewCompat.canScrollVertically(listView, -1);
		}
		else
		{
			return listView.getChildCount() > 0
					&& (listView.getFirstVisiblePosition() > 0
					|| listView.getChildAt(0).getTop() < listView.getPaddingTop());
		}

	}

}
