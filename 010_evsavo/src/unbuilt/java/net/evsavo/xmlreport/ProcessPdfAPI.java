/*
 * Declares the pdf-only settings layered on the common report API: font level, compression, owner
 * and user passwords, permission flags, key length, PDF/A mode and version. It also defines the
 * constants callers pass to those setters.
 */
package net.evsavo.xmlreport;

public interface ProcessPdfAPI extends ProcessReportAPI {
    /**
     * With FONT_INTERNAL (0), ProcessPdf.loadFonts returns at once and registers no font files.
     */
    static final int FONT_INTERNAL = 0;
    static final int FONT_NO_EMBED = 1;
    static final int FONT_EMBEDED = 2;
    static final int COMP_NONE = 0;
    static final int COMP_FAST = 1;
    static final int COMP_MAX = 2;
    /**
     * Each ALLOW_ value is a single bit from 1 to 256, and ALLOW_NONE is bit 1, not zero.
     * setSecurity rejects any mode with a bit outside these nine. ALLOW_ALL, 511, is all nine ORed
     * together.
     */
    static final int ALLOW_NONE = 1;
    static final int ALLOW_ASSEMBLY = 2;
    static final int ALLOW_COPY = 4;
    static final int ALLOW_DEGRADED_PRINTING = 8;
    static final int ALLOW_FILL_IN = 16;
    static final int ALLOW_MOD_ANNOTATIONS = 32;
    static final int ALLOW_MOD_CONTENTS = 64;
    static final int ALLOW_PRINTING = 128;
    static final int ALLOW_SCREEN_READERS = 256;
    static final int ALLOW_ALL = 511;
    /**
     * setPdfVersion accepts any string that ends with one of these, so "1.4" and "PDF-1.4" both
     * pass. A null or empty version is stored as VERSION_1_4.
     */
    static final String VERSION_1_2 = "1.2";
    static final String VERSION_1_3 = "1.3";
    static final String VERSION_1_4 = "1.4";
    static final String VERSION_1_5 = "1.5";
    static final String VERSION_1_6 = "1.6";
    static final String VERSION_1_7 = "1.7";

    @Override
    int getReportType();

    void setFontLevel(int level);

    int getFontLevel();

    void setCompressionLevel(int level);

    int getCompressionLevel();

    void setOwnerPassword(String password);

    String getOwnerPassword();

    void setUserPassword(String password);

    String getUserPassword();

    void setSecurity(int mode);

    int getSecurity();

    void setKeyLength(int len);

    int getKeyLength();

    boolean isPdfA();

    void setPdfA(boolean pdfaMode);

    String getPdfVersion();

    void setPdfVersion(String version);
}
