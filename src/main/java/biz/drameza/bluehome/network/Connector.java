/*
 * Contract for a network connection: opening and closing, posting outbound messages, switching
 * offline mode, counting group writes, and keeping listeners that are added, looked up and removed
 * by their id.
 */
package biz.drameza.bluehome.network;

public interface Connector {
    public void open();

    public void close();
    public void postMessage(NetworkMessage msg);
    public void setOfflineMode(boolean offline);
    public boolean inOfflineMode();
    public int getNrWRTs();
    
    public void resetNrWRTs();

    public void addListener(ConnectionListener listener);
    public boolean removeListener(String id);
    public boolean listenerAttached(String id);
    public ConnectionListener getListener(String id);
    public void onSettingsChanged();

    public void clearListeners();
    public boolean isConnected();
    
    public boolean postMessageNonQueued(NetworkMessage msg);
    public void testConnection();
    public void pingState();
}
