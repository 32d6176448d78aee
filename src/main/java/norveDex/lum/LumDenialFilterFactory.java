package norveDex.lum;

import java.util.function.Predicate;
import java.util.regex.Pattern;

import project.configXml.COMMAND_KEY;
import project.configXml.Port;

/**
 * Filters the output of a LUM port's denial command down to the lines of its output filter.
 */
public class LumDenialFilterFactory {

    private final Port port;

    public LumDenialFilterFactory(Port port) {
        this.port = port;
    }

    /**
     * @return true for the output lines to keep
     */
    public Predicate<String> createFilter() {
        return Pattern.compile(port.getCommandSettings(COMMAND_KEY.denial).getOutputFilter()).asPredicate();
    }
}
