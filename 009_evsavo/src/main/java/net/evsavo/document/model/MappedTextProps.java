/*
 * Text properties plus a raw Map with its name, index, count, length and two boolean flags.
 */
package net.evsavo.document.model;

import java.util.Map;

public class MappedTextProps extends TextPropsBase {
    public Integer mapIndex;
    public Integer mapCount;
    public Integer mapLength;
    public Boolean mapFlag;
    public Map map;
    public String mapName;
    public Boolean mapEnabled;
}
