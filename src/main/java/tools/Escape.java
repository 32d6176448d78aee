package tools;

import org.apache.commons.lang3.StringEscapeUtils;

public class Escape {

    /**
     * @return the text with the XML special characters escaped and the characters XML 1.0 can't hold removed
     */
    public static String escapeXmlChars(String text) {
        return StringEscapeUtils.escapeXml10(text);
    }
}
