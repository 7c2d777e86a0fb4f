package net.evsavo.document;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 이 클래스는 미리 저장된 색상의 맵을 위한 베이스 클래스 입니다.
 *
 */
public abstract class ColorMap implements Serializable {
    /**
     * 색상명과 RGB 색상의 map.
     */
    final static Map<String, RgbColor> colorsByName = new HashMap<String, RgbColor>();

    /**
     * 주어진 색상 값에 대한 색상 이름을 검색합니다.
     *
     * @param color 찾을 색상입니다.
     * @return 색상의 이름입니다. 없으면 null 입니다.
     */
    public String nameOf(RgbColor color) {
        // Linear scan with no key normalization. If several names map to equal colors, which name
        // is returned depends on HashMap iteration order.
        for (Map.Entry<String, RgbColor> e : colorsByName.entrySet()) {
            RgbColor color1 = e.getValue();
            if (color1.equals(color))
                return e.getKey();
        }
        return null;
    }

    /**
     * 지정된 색상명 항목이 Color map 에 존재하면 true 를 반환합니다.
     *
     * @param name the color name.
     * @return true if the named RGB value exists in this color map.
     */
    public boolean containsName(String name) {
        // Keys are looked up only after normalizeKey, so entries must be stored in normalized
        // form. The map is static and shared by every subclass.
        return colorsByName.containsKey(normalizeKey(name));
    }

    /**
     * 지정된 색상명을 가지는 RGB 색상을 반환합니다.
     *
     * @param name the color name.
     * @return the named RGB value, or null if unknown.
     */
    public RgbColor getColor(String name) {
        return ColorMap.colorsByName.get(normalizeKey(name));
    }

    /**
     * 색상명을 이 맵에서 사용하는 키 형태로 변환합니다.
     *
     * @param name 색상명.
     * @return 변경된 색상명.
     */
    abstract String normalizeKey(String name);
}
