package biz.drameza.bluehome;

import android.os.Bundle;

import biz.drameza.bluehome.fragments.RoomPagerFragment;
import biz.drameza.bluehome.network.NetworkMessage;
import biz.drameza.log.Log;

/**
 * Displays the smart home configuration represented as pages of controls
 * 
 *
 */

public class RoomActivity  extends BasicConnectionActivity
	implements RoomPagerFragment.OnViewCreatedListener {
    public static final String ROOMID = "roomindex";

    private RoomPagerFragment mRoomPagerFragment;
    int mRoomIndex = 0;
	/**
	 * -1 is not a status id, so the first status message always counts as a change.
	 */
	private int lastConnectorState = -1;
    /**
     * Becomes true only in onSaveInstanceState; until then, status changes do not refresh the
     * pages.
     */
    boolean shouldRefreshOnStatusChange = false;
    
    
/**
 * Creates fragments that display the controls for the current room
 */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shouldRefreshOnStatusChange = false;
        // On three-pane layouts this screen closes right away without creating a fragment.
        if (getResources().getBoolean(R.bool.has_three_panes)) {
        	// RoomActivity is only used on phones and small tablets
        	Log.i("Finished because using in three panes");
        	finish();
        	return;
        }
        // first we load the room to be displayed into the activity
        mRoomIndex=getIntent().getExtras().getInt(ROOMID, 0);
        
        // if we call this activity with saved instance, that overrides the room
        if (savedInstanceState != null && savedInstanceState.getInt(ROOMID) > 0) {
        	// Only a saved index above 0 replaces the one from the extras; a saved 0 matches the
        	// default anyway.
        	mRoomIndex = savedInstanceState.getInt(ROOMID);
        }
        
    	if(savedInstanceState != null) {
    		// the fragment was restored together with the activity
            mRoomPagerFragment = (RoomPagerFragment) getSupportFragmentManager().findFragmentByTag("roompagerfragment");
            mRoomPagerFragment.setOnViewCreatedListener(this);
            Log.i("Re-used old fragment in onCreate");
    	} else {
    	    mRoomPagerFragment = new RoomPagerFragment();
            mRoomPagerFragment.setOnViewCreatedListener(this);
            // add the room fragment to our view
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mRoomPagerFragment, "roompagerfragment").commit();
    	}
    }
    
    
    
    @Override
    public void onResume(){
    	Log.i("onResume");
    	super.onResume();
    }
       
  
    @Override
    public void onPause(){
    	Log.i("onPause");
    	super.onPause();
    }
 
    @Override
    public void onDestroy(){
    	Log.i("onDestroy");
    	if (mRoomPagerFragment != null) {
    		// Unhooks the fragment so it does not call back into a destroyed activity.
    		mRoomPagerFragment.clearOnViewCreatedListener();
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	Log.i("onSaveInstanceState");
    	// we only save the room index so that we can come back to the same room once we display in single-pane mode
    	savedInstanceState.putInt(ROOMID, mRoomIndex);
	    shouldRefreshOnStatusChange = true;
     }

    
    /*
     * Refreshes the pages when the connection status changes
     * or on CONNECTED and LINK_CLOSED messages.
     */

	@Override
	public void handleMessage(NetworkMessage message) {
		super.handleMessage(message);
		
		int messageId =  message.getId();
		// Status messages refresh only when the state differs from the last one seen and the flag
		// is set; CONNECTED and LINK_CLOSED always refresh.
		if (NetworkMessage.isNetworkStatus(messageId) && lastConnectorState != messageId && shouldRefreshOnStatusChange) {
			lastConnectorState = messageId;
			refreshRoomPane();
		} else if (messageId == NetworkMessage.CONNECTED){
			refreshRoomPane();
		} else if (message.getId() == NetworkMessage.LINK_CLOSED) {
			refreshRoomPane();
		}
	}
   
	private void refreshRoomPane(){
		mRoomPagerFragment.refreshPages();
		Log.e("Refreshed pages");
	}

	@Override
	public void onViewCreated() {
		Log.i("onViewCreated");
		// The room can only be shown once the pager fragment's view exists, so this waits for that
		// callback.
		mRoomPagerFragment.displayRoom(mRoomIndex);
	}


}
