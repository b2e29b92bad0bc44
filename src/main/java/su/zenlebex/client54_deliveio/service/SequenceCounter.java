/*
 * Hands out per-key sequence numbers as strings, starting at "0" the first time a key is seen and
 * rising by one on each later call.
 */
package su.zenlebex.client54_deliveio.service;

import java.util.HashMap;
import java.util.Map;

public class SequenceCounter {
    private Map counters=new HashMap();

    public String next(String key){
        if(!counters.containsKey(key)){
            counters.put(key,0);
            return "0";
        }else{
            Integer current=(Integer) counters.get(key);
            Integer next=current+1;
            counters.put(key,next);
            return String.valueOf(next);
        }
    }
}
