/*
 * Shows the pages of one room in a ViewPager with a circle indicator, and lets the user add or
 * remove pages from the options menu. onCreateView builds the adapter, pager and indicator, then
 * calls the OnViewCreatedListener, so the listener can call displayRoom at once. displayRoom loads
 * the room's pages into the adapter and binds the adapter to the pager only the first time. The
 * menu handler refreshes the indicator after addPage or removePage, and refreshPages posts an
 * adapter refresh to the main thread.
 */
package biz.drameza.bluehome.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import biz.drameza.MyApplication;
import biz.drameza.bluehome.R;
import biz.drameza.bluehome.adapter.PageFragmentAdapter;
import biz.drameza.bluehome.model.Room;
import biz.drameza.bluehome.model.RoomCollection;
import biz.drameza.log.Log;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class RoomPagerFragment extends Fragment
{
	/**
	 * Created anew in each onCreateView and cleared in onDestroyView.
	 */
	PageFragmentAdapter mAdapter;
	ViewPager mPager;
	PageIndicator mIndicator;
	
	/* notified once the view of this fragment has been created */
	OnViewCreatedListener mOnViewCreatedListener;

	public interface OnViewCreatedListener
	{
		void onViewCreated();
	}
	
	@Override
	public void onStart() {
	    Log.i("onStart");
	    super.onStart();
	}
	
	@Override
	public void onResume() {
	    Log.i("onResume");
	    super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i("onCreate");
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i("onCreateView");
		if(savedInstanceState != null)
			Log.i("recoverd page id: "+ savedInstanceState.getInt("viewpagerpos", 0));
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.themed_circles, container, false);
		
		// The child fragment manager is used because the page fragments live inside this fragment.
		mAdapter = new PageFragmentAdapter(getChildFragmentManager());
		
		mPager = (ViewPager)layout.findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator)layout.findViewById(R.id.indicator);
		
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int state){}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}
			
			@Override
			public void onPageSelected(int position){}
		});
		
		// Runs after mAdapter, mPager and mIndicator are assigned, so the listener can call
		// displayRoom safely before the view is returned.
		if(mOnViewCreatedListener != null)
		{
			mOnViewCreatedListener.onViewCreated();
		}
		return layout;
	}
	
	public void displayRoom(int position)
	{
		Room room = RoomCollection.getCollection().getRoom(position);
		// An unknown position is logged and nothing changes.
		if(room == null)
		{
			Log.e("Error loading room: " + position);
		}
		else
		{
			displayRoom(room);
		}
	}
	
	private void displayRoom(Room room)
	{
		if(room == null) return;
		
		Log.i("Loading room: " + room.getLabel());
		// Pages are loaded before the room is handed to the adapter.
		room.loadPages();
		mAdapter.setRoom(room);
		// The adapter and indicator are bound once; later rooms only replace the room through
		// setRoom.
		if(mPager.getAdapter() == null)
		{
			mPager.setAdapter(mAdapter);
			mIndicator.setViewPager(mPager);
		}
	}
	
	public void setOnViewCreatedListener(OnViewCreatedListener listener)
	{
		mOnViewCreatedListener = listener;
	}
	
	public void clearOnViewCreatedListener()
	{
		mOnViewCreatedListener = null;
	}
	
	@Override
	public void onPause() {
	    Log.i("onPause");
	    super.onPause();
	}
	
	@Override
	public void onDestroyView() {
	    Log.i("onDestroyView");
	    if(mAdapter != null) {
	    	// mAdapter is null if onCreateView never ran.
	    	mAdapter.clear();
	    }
	    super.onDestroyView();
	}
	

	@Override
	public void onDestroy() {
	    Log.i("onDestroy");
	    super.onDestroy();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		Log.e("onSaveInstanceState");
        outState.putInt("viewpagerpos", mPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }
	
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
        inflater.inflate(R.menu.pages, menu);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        switch ( item.getItemId() )
        {
	        case R.id.remove_page:
			    // The last page of a room is kept: with one page a toast is shown instead.
			    if(mAdapter.getCount() > 1)
			    {
			    	removePage(mPager.getCurrentItem());
			    	mIndicator.notifyDataSetChanged();
			    }
			    else
			    {
			    	Toast.makeText(MyApplication.getAppContext(), R.string.you_cannot_remove_the_last_page_of_a_room, Toast.LENGTH_SHORT).show();
			    }
	            return true;
	        case R.id.add_page:
	        	addPage();
	        	mIndicator.notifyDataSetChanged();
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }
	
	/* removing a page */
	public void removePage(int position)
	{
		int pos = position;
		int size = mAdapter.getCount();
		// Out-of-range positions, or a room with fewer than two pages, leave everything unchanged.
		if(pos < 0 || pos >= size || size < 2) return; 
		mAdapter.removeItem(pos);
		// Trace with three pages: removing the current page 2 moves to page 1, removing the
		// current page 0 moves to page 1, and removing the current page 1 moves nothing.
		if(pos == mPager.getCurrentItem())
		{
			if(pos == size-1)
			{
				mPager.setCurrentItem(pos-1, true);
			}
			else if(pos == 0)
			{
				mPager.setCurrentItem(1, true);
			}
		}
	}
	
	public void addPage()
	{
		mAdapter.addItem();
		// The new page is last, so the pager scrolls to it.
		mPager.setCurrentItem(mAdapter.getCount()-1, true);
	}
	
	public void refreshPages()
	{
		// Posting to the main looper lets refreshPages be called from any thread while the adapter
		// is refreshed on the UI thread.
		Handler h = new Handler(MyApplication.getAppContext().getMainLooper());
		h.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Any exception during the refresh is logged and dropped.
				try
				{
					mAdapter.notifyDataSetChanged();
					Log.d("pages refreshed");
				}
				catch(Exception e)
				{
					Log.e("Weird error because of screen rotation.");
				}
			}
		});
	}
}
