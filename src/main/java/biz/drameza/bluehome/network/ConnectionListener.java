/*
 * Receives inbound network messages from a connector; each listener is registered under its
 * getListenerId.
 */
package biz.drameza.bluehome.network;

public interface ConnectionListener {

    public String getListenerId();
    
    public void handleMessage(NetworkMessage msg);
}
