/*
 * Implements TagHandler with a processTag that returns null, plus a per-instance map that stores
 * and fetches objects by string id.
 */
package net.evsavo.xmlreport;

import java.util.HashMap;
import java.util.Map;

public class EvsavoEventHandler implements TagHandler {
       /**
        * Storing under an existing id replaces the earlier object; an unknown id reads as null.
        */
       HashMap data=new HashMap();
       //intentionally returns null
        @Override
        public Map processTag(int type, Map tagLevelVars){return null;}

       final public void setData(String id,Object o)
       {data.put(id,o);}

        final public Object getData(String id)
        {return data.get(id);}

        final public Double testVal()
       {
        return 42.543;
       }
}
