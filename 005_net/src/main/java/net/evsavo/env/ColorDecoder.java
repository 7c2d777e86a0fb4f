package net.evsavo.env;

import java.awt.Color;
import java.awt.color.ICC_Profile;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class to convert colors encoded in a String (command line or JavaScript) into a java.awt.Color object.
 */
public class ColorDecoder extends Color {

    /**
     * Default core CTOR that takes the RGB color values.
     *
     * @param r red color component (0-255).
     * @param g green color component (0-255).
     * @param b blue color component (0-255).
     */
    public ColorDecoder(int r, int g, int b) {
        super(r, g, b);
    }

    /**
     * Decodes a number into a Color using java.awt.Color.decode().
     *
     * @param nm Color encoded as a decimal, octal or hex number (e.g. "0xFF0000" or "#FF0000").
     * @return the color as a ColorDecoder.
     */
    static public ColorDecoder decodeColor(String nm) {
        // Color.decode accepts "0x", "#" or a leading-zero octal form and throws
        // NumberFormatException on bad text. For example, "#FF0000" gives red 255, green 0, blue
        // 0.
        Color col = Color.decode(nm);
        // This is rebuilt from the three components, so the result is always fully opaque.
        return new ColorDecoder(col.getRed(), col.getGreen(), col.getBlue());

    }

    /**
     * Read an ICC color profile from a stream.
     * @param input the opened stream of data of the ICC color profile.
     * @return the actual ICC profile.
     * @throws IOException on an error.
     */
    static public ICC_Profile readIccProfile(InputStream input) throws IOException {
        // The stream is read but not closed here, so the caller still owns it. Data that is not a
        // valid ICC profile raises IllegalArgumentException.
        return  ICC_Profile.getInstance(input);
    }

}
