/*
 * Holds shared constants: two ad unit identifiers and the file-name suffixes, in lower and upper
 * case, that count as openable documents.
 */
package com.telnodex.pdfreader.common;

public class AIConfig {
    public static final String AD_BANNER_UNIT = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    public static final String AD_INTERTITIALS_UNIT = "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY";
    public static final String[] PDF_PATTERN = new String[]{".pdf", ".epub",".PDF", ".EPUB"};
}
