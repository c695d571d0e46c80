package biz.drameza.bluehome.network;

import biz.drameza.bluehome.config.Config;
import biz.drameza.log.Log;

/**
 * 
 * abstract factory
 * singleton
 *
 */
public class ConnectorProvider {
    /**
     * The class must implement Connector and have a public no-argument constructor. Host and port
     * are only set when the name equals KnxIPConnector.
     */
    private static final String connectorClass="biz.drameza.bluehome.network.KnxIPConnector"; //switch here to change the connector
    private static final String LOGTAG = "ConnectorProvider";
    
    private static Connector connector;
    
    public static Connector getConnector(){
        if(connector==null){
            try {
                // On reflection failure the error is printed and null is returned. The next call
                // tries again.
                connector=(Connector) Class.forName(connectorClass).newInstance();
                refreshConnector();
                Log.i("Created new connector");
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return connector;
        
    }
    
    /**
     * This connector retrieves its settings from config
     * Call this method when settings change.
     */
    public static void refreshConnector(){
        //reload settings and set offlinemode
        connector.setOfflineMode(Config.checkIPGatewayInOfflineMode());
        if(connectorClass.equalsIgnoreCase("biz.drameza.bluehome.network.KnxIPConnector")){
            ((KnxIPConnector)connector).setHostIP(Config.getIPGatewayAddress());
            ((KnxIPConnector)connector).setHostPort(Config.getIPGatewayPort());
        }
        //close the connection if active
        if(connector.isConnected()){
            // Closing after the host and port are set means the next open() uses the new settings.
            connector.close();
            Log.i("Connector was connected. closed.");
            
        }
    }
    
}
