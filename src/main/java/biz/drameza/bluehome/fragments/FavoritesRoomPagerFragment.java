/*
 * Shows the pages of the favorites room with the pager, adapter and indicator inherited from
 * RoomPagerFragment, and adds an options menu to add or remove those pages. After each change to
 * the page count the indicator is refreshed.
 */
package biz.drameza.bluehome.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import biz.drameza.MyApplication;
import biz.drameza.bluehome.R;
import biz.drameza.bluehome.model.Room;
import biz.drameza.bluehome.model.RoomCollection;
import biz.drameza.log.Log;

public class FavoritesRoomPagerFragment extends RoomPagerFragment {
	/**
	 * Counts constructions across all instances for the log; it is never decremented.
	 */
	private static int instanceCount = 0;
	public FavoritesRoomPagerFragment() {
		instanceCount++;
		Log.i("total instances: " + instanceCount);
	}
	
	/**
	 * Loads the favorites room once the view has been created.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		displayFavsRoom();
	}
	
	public void displayFavsRoom() {
		// If there is no favorites room, the error is only logged and the pager stays unbound.
		Room favsRoom = RoomCollection.getCollection().getFavsRoom();
		if (favsRoom == null) {
			Log.e("Error loading favorites room");
		} else {
			favsRoom.loadPages();
			Log.i("Loading favorites room");
			mAdapter.setRoom(favsRoom);
			// The adapter is attached to the pager only once; later calls only change the room
			// held by mAdapter.
			if (mPager.getAdapter() == null) {
				mPager.setAdapter(mAdapter);
				mIndicator.setViewPager(mPager);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// page options specific to the favorites room
		inflater.inflate(R.menu.favs_pages, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add_favs_page:
			addPage();
			mIndicator.notifyDataSetChanged();
			return true;
		case R.id.remove_favs_page:
			// The last page is kept: with 1 page a toast is shown, and with 3 pages the page shown
			// now is removed.
			if (mAdapter.getCount() > 1) {
				removePage(mPager.getCurrentItem());
				mIndicator.notifyDataSetChanged();
			} else {
				Toast.makeText(MyApplication.getAppContext(), R.string.you_cannot_remove_the_last_page_of_a_room, Toast.LENGTH_SHORT).show();
			}
			return true;
		default:
			// Other menu items go to RoomPagerFragment.
			return super.onOptionsItemSelected(item);
		}
	}
}
