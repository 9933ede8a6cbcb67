/*
 * Counts task ids first seen within one scope. A scope change resets the seen set to the current
 * ids and returns 0.
 */
package com.melravo.driver;

import java.util.HashSet;
import java.util.Set;

final class JobTracker {
    private String scope="";
    private final Set<String> seen=new HashSet<>();

    int observe(String nextScope,Set<String> active){
        if(!scope.equals(nextScope)){scope=nextScope;seen.clear();seen.addAll(active);return 0;}
        int added=0;
        for(String id:active)if(seen.add(id))added++;
        return added;
    }

    void clear(){scope="";seen.clear();}
}
