package biz.drameza.bluehome.network;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import biz.drameza.log.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Two HandlerThreads: KNX_IP_GRP_REQ messages go to the "request" thread, all other outbound messages
 * and every inbound message go to the "write" thread. Each thread handles its queue one message at
 * a time.
 */
public abstract class BasicConnector implements Connector {
    
    //networkthreads and handler
    private HandlerThread standardThread=null;
    private CustomHandler standardHandler=null;
    private HandlerThread requestThread=null;
    private CustomHandler requestHandler=null;
    
    private final HashMap<String,ConnectionListener> listeners=new HashMap<String,ConnectionListener>();
    
    //keep track of online or offline mode
    boolean offlineMode=false;
    
    /**
     * Counts outbound KNX_IP_GRP_WRT messages. It is incremented on the handler threads when the
     * message is handled, not when it is posted.
     */
    private final AtomicInteger nrWRTs=new AtomicInteger();
    
    //requesthandler tells handlerthread what kind of work he has to do
    private static final int IN_MSG=0;
    /**
     * Values for Message.what.
     */
    private static final int OUT_MSG=1;
    
    public BasicConnector(){
        startQueues();
    }
    
    private void startQueues(){
        startStandardThread();
        startRequestThread();
    }
    
    /**
     * Rebuilds the thread and its handler if the old thread has died, so later posts reach a
     * running looper.
     */
    private void startStandardThread(){
        if(standardThread==null || !standardThread.isAlive()){
            //creating thread and handler
            standardThread =  new HandlerThread("write"); 
            standardThread.setDaemon(true);
            standardThread.start();
            standardHandler = new CustomHandler(standardThread.getLooper(), this);
        }
    }
    
    private void startRequestThread(){
        if(requestThread==null || !requestThread.isAlive()){
            //creating thread and handler
            requestThread =  new HandlerThread("request"); 
            requestThread.setDaemon(true);
            requestThread.start();
            requestHandler = new CustomHandler(requestThread.getLooper(), this);
        }
    }
    
    /* (non-Javadoc)
     * @see biz.drameza.bluehome.network.Connector#open()
     */
    @Override
    public void open(){
        // In offline mode nothing is opened and queued writes are kept.
        if(inOfflineMode())
            return;
        //stop writes
        getNetworkHandler().removeMessages(OUT_MSG);
        
        //open connection in new thread
        new Thread(new Runnable(){
            public void run() {
                doOpen();
            }
        }).start();
        // doOpen() runs on its own thread, so this logs before the connection is actually open.
        Log.i("Opened connection");
    }
    
    /* (non-Javadoc)
     * @see biz.drameza.bluehome.network.Connector#close()
     */
    @Override
    public void close(){
        //stop writes
        getNetworkHandler().removeMessages(OUT_MSG);
        //close in new thread
        new Thread(new Runnable(){
            public void run() {
                doClose();
            }
        }).start();
        // Logged before doClose() has finished, for the same reason as in open().
        Log.i("Closed connection");
    }
    
    /**
     * Each call runs on a fresh plain thread, not on a handler thread.
     */
    protected abstract void doOpen();
    protected abstract void doClose();
    
    /* (non-Javadoc)
     * @see biz.drameza.bluehome.network.Connector#postMessage(biz.drameza.bluehome.network.NetworkMessage)
     */
    @Override
    public void postMessage(NetworkMessage msg){
        // Offline messages are dropped without any notice to the caller.
        if(inOfflineMode()){
            return;
        }
        // Restarts whichever handler thread has died.
        this.startQueues();
        //make sure the handler is there
        while(standardHandler==null){};
        while(requestHandler==null){};
        
        // A group read request has its own queue, so it does not wait behind other outbound or inbound messages
        // on the write thread.
        if(msg.getId()==NetworkMessage.KNX_IP_GRP_REQ) //requests go over their own thread
            requestHandler.sendMessage(requestHandler.obtainMessage(OUT_MSG, msg));
        else 
            standardHandler.sendMessage(standardHandler.obtainMessage(OUT_MSG, msg));
    }
    
    /**
     * Called on a handler thread, one message at a time per thread. The handler ignores the return
     * value.
     */
    protected abstract boolean sendMessage(NetworkMessage msg);
    
    /**
     * Inbound messages share the write thread, so dispatch waits behind any queued writes, each of
     * which holds the thread for 100 ms.
     */
    public void queueInboud(NetworkMessage msg){
        if (msg.getProcessEvent()!=null){
            Log.i("Received message from network: "+ msg.getProcessEvent().getDestination());
        }

        //send it to the inbound queue
        if(!standardHandler.sendMessage(standardHandler.obtainMessage(IN_MSG, msg)))
        {
           Log.e("Handler not ready");
        }
    };
    

    /**
     * Holds the connector weakly so the Looper does not keep it alive. Once the connector is gone,
     * inbound messages log an error and outbound ones are dropped.
     */
    private static class CustomHandler extends Handler {
        /**
         * countDown() is never called, so await() always runs to its full timeout and acts as a
         * fixed pause.
         */
        private CountDownLatch wait=new CountDownLatch(1);
        private final WeakReference<BasicConnector> mConnector;
 
        public CustomHandler(Looper mLooper, BasicConnector connector) {
            super(mLooper);
            mConnector = new WeakReference<BasicConnector>(connector);
 
        }
        @Override
        public void handleMessage(Message msg) {
            BasicConnector connector = mConnector.get();
            switch (msg.what) {
                //inbound
                case IN_MSG:
                    if (connector != null)
                        connector.dispatch((NetworkMessage) msg.obj);
                    else {
                        Log.e("Connector is null");
                    }
                    break;
                //outbound
                case OUT_MSG:
                    if (connector != null){
                        // Counted before sending, so a failed send still increments the count.
                        if(((NetworkMessage) msg.obj).getId()==NetworkMessage.KNX_IP_GRP_WRT)
                            connector.nrWRTs.incrementAndGet();
                        connector.sendMessage((NetworkMessage)msg.obj);
                        try {
                            //maximum of 10 writes per second  100 ms wait
                            wait.await(100, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                       
                    }
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Iterates a copy taken under the lock, so listeners can add or remove listeners while being
     * notified. A listener added during a dispatch first sees the next message.
     */
    private void dispatch(NetworkMessage msg){
        HashMap<String,ConnectionListener> notifylisteners;
        synchronized (listeners) {
           notifylisteners=(HashMap<String, ConnectionListener>) listeners.clone();
        }
        for (ConnectionListener listener : notifylisteners.values()) {
            try{
                listener.handleMessage(msg);
            }catch(Exception e){
                
                //in case something goes wrong
                //dont crash the all dispatcher because one listener can't handle a message
                Log.e("One of the listeners for incoming messages could not handle a message.");
                e.printStackTrace();
                         
            }
        }
    }
    
    
    /**
     * Starts the write thread if needed, and blocks until its handler exists.
     */
    public Handler getNetworkHandler(){
        startStandardThread();
        while(this.standardHandler==null); //make sure the handler exists
        return this.standardHandler;
    }

    /* (non-Javadoc)
     * @see biz.drameza.bluehome.network.Connector#setOfflineMode(boolean)
     */
    @Override
    public void setOfflineMode(boolean offline){
        // OFFLINE_MODE_SET or ONLINE_MODE_SET is queued to listeners on every call, even when the
        // state does not change.
        this.offlineMode=offline;
        if(offlineMode && this.isConnected())
            close();    //the connection will be closed above the application, close at the lowest level
        if(offlineMode)
            queueInboud(new NetworkMessage(NetworkMessage.OFFLINE_MODE_SET));
        else
            queueInboud(new NetworkMessage(NetworkMessage.ONLINE_MODE_SET));
    }


    /* (non-Javadoc)
     * @see biz.drameza.bluehome.network.Connector#inOfflineMode()
     */
    @Override
    public boolean inOfflineMode(){
        return this.offlineMode;
    }
    
    /* (non-Javadoc)
     * @see biz.drameza.bluehome.network.Connector#getNrWRTs()
     */
    @Override
    public int getNrWRTs(){
        return this.nrWRTs.get();
    }
    
    /* (non-Javadoc)
     * @see biz.drameza.bluehome.network.Connector#resetNrWRTs()
     */
    @Override
    public void resetNrWRTs(){
        this.nrWRTs.set(0);
    }

    /* (non-Javadoc)
     * @see biz.drameza.bluehome.network.Connector#addListener(biz.drameza.bluehome.network.ConnectionListener)
     */
    @Override
    public void addListener(ConnectionListener listener){
        if(listener==null)
            return;
        synchronized (listeners) {
            // Duplicates are detected by listener value. A different listener with an existing id
            // replaces the old entry.
            if(!listeners.containsValue(listener)){
                listeners.put(listener.getListenerId(), listener);
                Log.i("Added listener " + listener.getListenerId()); 
            }else{
               Log.i("Trying to add duplicate listener " + listener.getListenerId());
            }
            
        }
    }
    
    /* (non-Javadoc)
     * @see biz.drameza.bluehome.network.Connector#removeListener(java.lang.String)
     */
    @Override
    public boolean removeListener(String id){
        if(id==null)
            return false;

        ConnectionListener removed;
        synchronized (listeners) {
            // Logged whether or not the id was present.
            Log.i("Removed listener " + id); 
            removed=listeners.remove(id);
            
        }
        
        if (removed!=null)
            return true;
        else
            return false;
        
    }
    
    /* (non-Javadoc)
     * @see biz.drameza.bluehome.network.Connector#listenerAttached(java.lang.String)
     */
    @Override
    public boolean listenerAttached(String id){
        // Null ids are never stored, so they are never attached.
        if(id==null)
            return false;
        synchronized (listeners) {
            return (listeners.get(id)!=null?true:false);
        }
    }
    
    /* (non-Javadoc)
     * @see biz.drameza.bluehome.network.Connector#getListener(java.lang.String)
     */
    @Override
    public ConnectionListener getListener(String id){
        if(id==null)
            return null;
        synchronized (listeners) {
            return listeners.get(id);
        }
    }

    /* (non-Javadoc)
     * @see biz.drameza.bluehome.network.Connector#onSettingsChanged()
     */
    @Override
    public void onSettingsChanged(){
    }
    
    /* (non-Javadoc)
     * @see biz.drameza.bluehome.network.Connector#clearListeners()
     */
    @Override
    public void clearListeners(){
        synchronized (listeners) {
            Log.i("listeners cleared");
            listeners.clear();
            
        }
    }

}
