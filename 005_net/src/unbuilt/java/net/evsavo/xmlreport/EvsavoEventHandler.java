package net.evsavo.xmlreport;

import java.util.HashMap;
import java.util.Map;

/*
 * A marker handler that does nothing on tags and holds keyed data.
 */
public class EvsavoEventHandler implements ReportMarker
{
    HashMap data = new HashMap();
    
    public Map processTag(int direction, Map tagAttrs)
    {
        // Returns null for every tag and direction; this handler only stores data.
        return null;
    }
 
    public final void setData(String key, Object val)
    {
        // A key that is already present is replaced.
        data.put(key, val);
    }
      
    public final Object getData(String key)
    {
        // Returns null for a key that was never set.
        return data.get(key);
    }
    
    public final Double testVal()
    {
        return new Double (42.543);
    }    

}
