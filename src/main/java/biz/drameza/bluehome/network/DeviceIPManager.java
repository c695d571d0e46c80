/*
 * Lists the device's local IP addresses in order of which address pattern they match. Patterns
 * stored in the IP profile database come first, then three default patterns. Each address is taken
 * by the first pattern it matches and then dropped from the pool, so later patterns only see
 * addresses still unmatched.
 */
package biz.drameza.bluehome.network;

import biz.drameza.Utils;
import biz.drameza.bluehome.db.IPProfileDatabaseConnector;
import biz.drameza.log.Log;

import java.util.ArrayList;

public class DeviceIPManager {
    private static DeviceIPManager instance=null;
    
    private DeviceIPManager(){
       
    }
    
    public static DeviceIPManager getInstance(){
        if(instance==null){
            instance=new DeviceIPManager();
        }
        return instance;
    }
    
    public ArrayList<String> getCandidatesAsList(){
        ArrayList<String> ips = Utils.getLocalIpAddressesAsList(true);
        ArrayList<String> ipfrompatterns;
        ArrayList<String> removethese;
        ArrayList<String> candidates=new ArrayList<String>();
        
        ipfrompatterns = IPProfileDatabaseConnector.getDeviceIPAddresses();
        //add defaultpatterns
        ipfrompatterns.add("192.168.*.*");
        ipfrompatterns.add("10.*.*.*");
        ipfrompatterns.add("*.*.*.*");
        
        for (String pattern : ipfrompatterns) {
            // Matches are removed only after the inner loop, because removing from ips while
            // iterating over it would throw ConcurrentModificationException.
            removethese=new ArrayList<String>();//clear after every pattern
            for (String addr : ips){
                if(this.match(addr, pattern)){
                    candidates.add(addr);
                    removethese.add(addr); //will be removed from ips 
                }
            }
            for (String addrtoremove : removethese) {
                ips.remove(addrtoremove);
            }
            
        }
        
        return candidates;
    }
    
    public String[] getCandidates(){
        ArrayList<String> candidates=getCandidatesAsList();
        return candidates.toArray(new String[candidates.size()]);
    }
    
    private boolean match(String addr, String pattern){
        String[] addrs=addr.split("\\.");
        String[] patterns=pattern.split("\\.");
        boolean res=true;
        for (int i = 0; i < 4; i++) {
            String addrPart=addrs[i].trim();
            String patternPart=patterns[i].trim();
            // Once res turns false it stays false for the remaining parts.
            if(!( res && (addrPart.equalsIgnoreCase(patternPart) || addrPart.equalsIgnoreCase("*") || patternPart.equalsIgnoreCase("*")))){
                res=false;
            }
        }
        if(res)
         Log.i(DeviceIPManager.class.getName(), addr + " matches " + pattern );
        return res;
    }
    
    

}
