package tools;

import org.apache.log4j.PatternLayout;

/**
 * A PatternLayout that starts each log file with the broker's version, Java version, OS and time zone.
 * log4j_broker.properties names it as the layout of its file appenders.
 */
public class OpenLMPatternLayout extends PatternLayout {

    private static String header;

    /**
     * @param headerValues broker version, Java version, OS name, time zone
     */
    public static void init(String[] headerValues) {
        header = String.format("OpenLM Broker version: %s, Java: %s, OS: %s, Time zone: %s%n", (Object[]) headerValues);
    }

    @Override
    public String getHeader() {
        return header;
    }
}
