/*
 * Turns the text output of an external command into a CommandResult status and message.
 * parseCommandOutput routes each COMMAND_KEY to an overridable hook. start, stop and reread share
 * one default handling, while status writes a SERVER_STATUS as the message. Every hook ends in
 * parseOutputImpl, which gets a regex from the subclass through getPattern, searches the output
 * once and tells a MatcherCallback whether it matched. Subclasses supply the patterns and may
 * override the hooks or parseStatusMatching.
 */
package project.externalcommands.resultParsing;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import project.configXml.COMMAND_KEY;
import project.externalcommands.CommandResult;
import project.externalcommands.EXECUTION_STATUS;
import project.portStatus.SERVER_STATUS;

public abstract class BaseCommandResultParser {
    private static Logger logger = Logger.getLogger(BaseCommandResultParser.class);

    public abstract String getPattern(COMMAND_KEY commandKey);

    public void parseCommandOutput(COMMAND_KEY commandKey, String output, CommandResult cmdResult) {


        // A key with no case here leaves cmdResult unchanged.
        switch (commandKey) {
            case status:
                status(output, cmdResult);
                break;

            case start:
                start(output, cmdResult);
                break;

            case stop:
                stop(output, cmdResult);
                break;

            case reread:
                rereadLicense(output, cmdResult);
                break;
        }
    }

    protected void start(String output, CommandResult cmdResult) {
        parseOutputWithDefaultHandling(output, cmdResult, COMMAND_KEY.start);
    }

    protected void stop(String output, CommandResult cmdResult) {
        parseOutputWithDefaultHandling(output, cmdResult, COMMAND_KEY.stop);
    }

    protected void rereadLicense(String output, CommandResult cmdResult) {
        parseOutputWithDefaultHandling(output, cmdResult, COMMAND_KEY.reread);
    }

    protected void status(String output, CommandResult cmdResult) {
        parseOutputImpl(output, cmdResult, COMMAND_KEY.status, new MatcherCallback() {
            @Override
            public void matched(Matcher matcher) {
                // Delegates to parseStatusMatching so a subclass can read the text around the
                // match; the base version returns UP for any match.
                SERVER_STATUS srvStatus = BaseCommandResultParser.this.parseStatusMatching(output, matcher);
                cmdResult.setMessage(srvStatus.toString());
                cmdResult.setExecutionStatus(EXECUTION_STATUS.OK);
            }

            @Override
            public void noMatches() {
                // For status, a missing pattern counts as a successful run that found the server
                // DOWN, not as an error.
                cmdResult.setMessage(SERVER_STATUS.DOWN.toString());
                cmdResult.setExecutionStatus(EXECUTION_STATUS.OK);
            }
        });
    }

    public SERVER_STATUS parseStatusMatching(String output, Matcher matcher) {
        return SERVER_STATUS.UP;
    }

    private void parseOutputWithDefaultHandling(String output, CommandResult cmdResult, COMMAND_KEY commandKey) {
        MatcherCallback defaultHandler = new MatcherCallback() {
            @Override
            public void matched(Matcher matcher) {
                cmdResult.setExecutionStatus(EXECUTION_STATUS.OK);
            }

            @Override
            public void noMatches() {
                // For start, stop and reread, a missing pattern is reported as an error that
                // includes the full output.
                String message = "Search pattern could not be found in command output: " + output;
                logger.error(message);
                cmdResult.setError(message);
            }
        };

        parseOutputImpl(output, cmdResult, commandKey, defaultHandler);
    }

    private void parseOutputImpl(String output, CommandResult cmdResult, COMMAND_KEY commandKey,
                                 MatcherCallback callback) {
        String pattern = getPattern(commandKey);

        // A null or blank pattern means the output cannot be checked. The result is marked OK
        // unless a status was already set, no callback runs, and the message stays as it was.
        if (StringUtils.isBlank(pattern)) {
            if (cmdResult.getExecutionStatus() == null)
                cmdResult.setExecutionStatus(EXECUTION_STATUS.OK);

            return;
        }

        logger.debug("Search pattern is: " + pattern);

        // The pattern is compiled on every call and treated as a regex, so its metacharacters take
        // effect and an invalid pattern throws PatternSyntaxException.
        Pattern searchPattern = Pattern.compile(pattern);
        Matcher matcher = searchPattern.matcher(output);

        // find looks anywhere in the output, and only the first match is passed to the callback.
        if (matcher.find()) {
            logger.debug(String.format("Found match for [%s] ", searchPattern));
            callback.matched(matcher);
        } else {
            logger.error(String.format("search pattern [%s] could not be found in command output= [%s]", searchPattern, output));
            callback.noMatches();
        }
    }

    interface MatcherCallback {
        void matched(Matcher matcher);

        void noMatches();
    }
}
