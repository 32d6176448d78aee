package project.configXml;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.regex.Pattern;

/**
 * The port's rewrite of its data_inquiry and status output: each match of pattern (multi-line) is replaced.
 */
@XStreamAlias("result_transformer")
public class CommandResultTransformer {

    @XStreamAsAttribute
    private String pattern;
    @XStreamAsAttribute
    private String replacement = "";

    public String transform(String output) {
        return Pattern.compile(pattern, Pattern.MULTILINE).matcher(output).replaceAll(replacement);
    }
}
