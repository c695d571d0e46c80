/*
 * Applies incoming group writes and read responses to each datapoint registered for the event's
 * destination, in both the main and the temporary collection. It also clears every up-to-date flag
 * when the link closes. Value updates are posted to the Android main thread.
 */
package biz.drameza.bluehome.network;

import android.os.Handler;
import android.os.Looper;

import biz.drameza.bluehome.datapoint.DatapointCollection;
import biz.drameza.bluehome.datapoint.JKnxDatapoint;
import biz.drameza.log.Log;

import java.util.ArrayList;

import tuwien.auto.calimero.process.ProcessEvent;

public class StatusListener implements ConnectionListener
{
	public final static String LISTENERID = "StatusListener";
	
	public StatusListener()
	{
		Log.e(LISTENERID, "Listener created");
	}
	
	@Override
	public void handleMessage(NetworkMessage msg)
	{
		
		switch(msg.getId())
		{
			case NetworkMessage.KNX_IP_GRP_WRT:
			{
				processWRTorRESP(msg);
				break;
			}
			case NetworkMessage.KNX_IP_GRP_RESP:
			{
				processWRTorRESP(msg);
				break;
			}
				
			case NetworkMessage.LINK_CLOSED:
			{
				// Falls through into default, which only breaks.
				DatapointCollection.getCollection().clearAllUpToDateFlags();
			}
			default:
				break;
		}
	}
	
	private void processWRTorRESP(NetworkMessage msg)
	{
		// Messages handled here must have been built with a ProcessEvent, as
		// KnxIPConnector.Listener does; otherwise e is null.
		ProcessEvent e = msg.getProcessEvent();
		
		// Merges both collections; a datapoint registered in both is updated twice.
		ArrayList<JKnxDatapoint> dpList = new ArrayList<JKnxDatapoint>();
		
		ArrayList<JKnxDatapoint> l = DatapointCollection.getCollection().getListeners(e.getDestination());
		ArrayList<JKnxDatapoint> t = DatapointCollection.getTempCollection().getListeners(e.getDestination());
		if( l != null )
			dpList.addAll(l);
		if( t != null )
			dpList.addAll(t);
		
		for(final JKnxDatapoint dpt : dpList)
		{
			(new Handler(Looper.getMainLooper())).post(new Runnable() {
				@Override
				public void run() {
					// Passes the raw data unit bytes of the event.
					dpt.updateValue(e.getASDU(), 0L);
					Log.i("Updated: " + dpt.toString());
				}
			});
		}
	}
	

	@Override
	public String getListenerId()
	{
		return LISTENERID;
	}
}
