package biz.drameza.bluehome.network;

import android.os.Handler;
import android.os.Looper;

import biz.drameza.FixedSizeList;
import biz.drameza.Utils;
import biz.drameza.bluehome.datapoint.KNXMessage;
import biz.drameza.bluehome.db.DatabaseHelper;
import biz.drameza.bluehome.db.LogDatabaseConnector;
import biz.drameza.log.Log;

/**
 * Handles KNX_IP_GRP_WRT and KNX_IP_GRP_RESP. Every message is written to the log database; it is shown in the list
 * right away, or buffered while paused.
 */
public class BusMonitorListener implements ConnectionListener {

    public final static String LISTENERID = "BusMonitorListener";
    /**
     * Capacity used for both the shown log and the pause buffer.
     */
    private final static int SIZE=100;

    private FixedSizeList<KNXMessage> mLog = new FixedSizeList<KNXMessage>(SIZE);
	private FixedSizeList<KNXMessage> mBufferLog = new FixedSizeList<KNXMessage>(SIZE);

    private boolean onHold;    
	private BusMonitorInterface mBusMonitorInterface;


    @Override
    public void handleMessage(NetworkMessage msg){
        
        switch(msg.getId()){
        
        case NetworkMessage.KNX_IP_GRP_WRT:
            // The database entry is written even while paused.
            final KNXMessage knxMsg= new KNXMessage(msg.getProcessEvent());
           
            new Handler(Looper.getMainLooper()).post(new Runnable(){

                @Override
                public void run() {
                    LogDatabaseConnector.insertLogEntry(Utils.getTimeStamp(), knxMsg.getDestination().toString(), knxMsg.getDatapointType(), knxMsg.getStringValue(), "WRT " + knxMsg.getSourceAddr(), DatabaseHelper.DB_TYPE_RECEIVING);
                }
                
            });
            
            if (!onHold){
				
				new Handler(Looper.getMainLooper()).post(new Runnable(){ //gui will run on main thread . if this handler posts on the networkthread we get an exception

                    @Override
                    public void run() {
						// mLog is only changed on the main thread.
						mLog.add(knxMsg);
						if (mBusMonitorInterface!=null)
							mBusMonitorInterface.receiveMsg(knxMsg);
                    }
					
				});
				
            }
            else{
				synchronized(mBufferLog){ //the listener iterates over this log so we want to prevent concurrent modification errors
					mBufferLog.add(knxMsg);//the logs will be updated as soon as we call resume
					Log.i("busmonitorlistener","added wrt in buffer");
				}
            }
        
            break;
          
        case NetworkMessage.KNX_IP_GRP_RESP:
            final KNXMessage respMsg= new KNXMessage(msg.getProcessEvent());
            
            new Handler(Looper.getMainLooper()).post(new Runnable(){
                
                @Override
                public void run() {
                    LogDatabaseConnector.insertLogEntry(Utils.getTimeStamp(), respMsg.getDestination().toString(), respMsg.getDatapointType(), respMsg.getStringValue(), "RESP " + respMsg.getSourceAddr(), DatabaseHelper.DB_TYPE_RECEIVING);
                }
                
            });
            
            if (!onHold){
				new Handler(Looper.getMainLooper()).post(new Runnable(){

					@Override
					public void run() {
						mLog.add(respMsg);
						if (mBusMonitorInterface!=null)
							mBusMonitorInterface.receiveMsg(respMsg);
					}
					
				});
            }
            else{
				synchronized(mBufferLog){
					mBufferLog.add(respMsg);
					Log.i("busmonitorlistener","added resp in buffer");
				}
            }
			
			break;
        }

    }
	
	//stops listener from updating the list
	public void pause(){
		// Incoming messages go to mBufferLog until resume() is called.
		onHold = true;
	}
	
	//updates the list and continues adding new entries as they come in
	public void resume(){
		// The drain is posted before onHold is cleared. Main-thread posts run in order, so
		// buffered entries reach mLog before messages that arrive after resume.
		emptyBuffer();
		onHold = false;
		new Handler(Looper.getMainLooper()).post(new Runnable(){

			@Override
			public void run() {
				if (mBusMonitorInterface!=null)
					mBusMonitorInterface.receiveMsg(null);
			}
				
		});		
	}
	
	//adds the buffered messages to the logs list and updates the adapter
	private void emptyBuffer(){
		new Handler(Looper.getMainLooper()).post(new Runnable(){

			@Override
			public void run() {
				synchronized(mBufferLog){ //the network thread adds to this buffer meanwhile
					// Walks the buffer from its last index down to 0.
					for (int i=mBufferLog.size()-1;i>=0;i--){
						KNXMessage tempMsg = mBufferLog.get(i);
						mLog.add(tempMsg);
					}
					if (mBusMonitorInterface!=null)
						mBusMonitorInterface.receiveMsg(null);
					// Cleared only after its entries have been copied.
					mBufferLog.clear();
				}
			}
				
		});
	}

    public void setBusMonitorInterface(BusMonitorInterface bm){
        this.mBusMonitorInterface = bm;
    }
    
	public void clearBusMonitorInterface(){
		mBusMonitorInterface=null;
	}
    
    public interface BusMonitorInterface{
        public void receiveMsg(KNXMessage msg);
    }

	/**
	 * Returns the live list; it is changed on the main thread.
	 */
	public FixedSizeList<KNXMessage> getLog(){
		return mLog;
	}

    @Override
    public String getListenerId() {
        return LISTENERID;
    }
}
