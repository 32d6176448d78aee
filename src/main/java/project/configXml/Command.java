package project.configXml;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import norveDex.lum.LumDenialFilterFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import tools.SystemTools;

/**
 * A command line of a port, run by the system shell. A periodic command runs every time_interval seconds.
 */
@XStreamAlias("command")
public class Command {

    private static final Logger logger = Logger.getLogger(Command.class);
    private static final int DEFAULT_TIMEOUT_MS = 120 * 1000;
    // time left to read what a finished command printed
    private static final int OUTPUT_WAIT_MS = 1000;
    /**
     * A word matching this is passed to the shell unchanged; any other character in a word makes
     * handleCommandData quote that word.
     */
    private static final Pattern PLAIN_ARGUMENT = Pattern.compile("[\\w.,:/@=+-]+");

    @XStreamAsAttribute
    private COMMAND_KEY key;
    @XStreamAsAttribute
    private COMMAND_EXECUTION_TYPE type = COMMAND_EXECUTION_TYPE.ON_DEMAND;
    @XStreamAsAttribute
    private boolean enabled = true;
    @XStreamAsAttribute
    @XStreamAlias("time_interval")
    private int timeInterval = 60;
    @XStreamAsAttribute
    private String format = "";
    @XStreamAsAttribute
    @XStreamAlias("command_line")
    private String commandLine;

    private transient String lastExecuted;
    /**
     * Timeout in milliseconds. The default 120 * 1000 is two minutes.
     */
    private transient int commandTimeout = DEFAULT_TIMEOUT_MS;
    private transient LumDenialFilterFactory filterFactory;
    private transient CommandResultTransformer resultTransformer;

    private Command() {
    }

    public Command(COMMAND_KEY key, COMMAND_EXECUTION_TYPE type, String commandLine) {
        this.key = key;
        this.type = type;
        this.commandLine = commandLine;
    }

    /**
     * Copies the settings of broker.xml; the output filter and result transformer stay with the original.
     */
    public Command(Command other) {
        this(other.key, other.type, other.commandLine);
        this.enabled = other.enabled;
        this.timeInterval = other.timeInterval;
        this.format = other.format;
    }

    /**
     * Runs the command line and waits for it, at most the command timeout.
     *
     * @return what it printed, through the output filter and the result transformer
     * @throws CommandExecutionException when it could not run, ended with an exit code other than 0 or timed out
     */
    public String executeCommandLine(String[] envp, Charset charset) throws CommandExecutionException {
        // This is set before any check, so getLastExecuted also names a blank line or a line that
        // failed at once.
        lastExecuted = commandLine;
        if (StringUtils.isBlank(commandLine)) {
            throw new CommandExecutionException(String.format("Command %s has no command line", key), "");
        }
        logger.debug(String.format("Executing command %s: %s", key, commandLine));
        // Running through cmd /c or /bin/sh -c lets the line use the shell's pipes, redirections
        // and variables. Merging stderr into stdout means one reader drains both streams, and
        // error text ends up in the output.
        ProcessBuilder builder = new ProcessBuilder(SystemTools.isWindows()
                ? new String[]{"cmd", "/c", commandLine}
                : new String[]{"/bin/sh", "-c", commandLine}).redirectErrorStream(true);
        if (envp != null) {
            // Each entry is NAME=value and is split at the first = only, so the value may contain
            // =. An entry without = sets the variable to "". Entries are added to the inherited
            // environment rather than replacing it.
            for (String variable : envp) {
                String[] nameValue = variable.split("=", 2);
                builder.environment().put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Process process = null;
        try {
            process = builder.start();
            InputStream processOutput = process.getInputStream();
            // The output is drained on its own thread, so a process that prints more than the pipe
            // holds cannot stall while waitFor runs. As a daemon thread, a reader stuck on the
            // pipe does not keep the JVM alive.
            Thread reader = new Thread(() -> {
                try (InputStream in = processOutput) {
                    in.transferTo(bytes);
                } catch (IOException e) {
                    logger.debug("Output of " + commandLine + " closed: " + e.getMessage());
                }
            }, "Command-Output-" + key);
            reader.setDaemon(true);
            reader.start();
            if (!process.waitFor(commandTimeout, TimeUnit.MILLISECONDS)) {
                // Descendants are killed first: behind the shell wrapper the real command is a
                // child, and killing only the shell could leave it running.
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
                throw new CommandExecutionException(String.format("Command [%s] timed out after %s ms", commandLine, commandTimeout),
                        bytes.toString(charset));
            }
            // A background child that inherited the pipe can keep it open after the shell exits.
            // The join is bounded, and whatever has been read by then is used.
            reader.join(OUTPUT_WAIT_MS);
            String output = bytes.toString(charset);
            // A nonzero exit throws before the filter and transformer run, so the exception
            // carries the raw output.
            if (process.exitValue() != 0) {
                throw new CommandExecutionException(String.format("Command [%s] failed with exit code %s: %s",
                        commandLine, process.exitValue(), output.trim()), output);
            }
            if (filterFactory != null) {
                // A new filter is made for each run and applied line by line. Lines are rejoined
                // with the platform separator, which drops the trailing newline: "a\nb\n" becomes
                // "a" + separator + "b".
                output = output.lines().filter(filterFactory.createFilter()).collect(Collectors.joining(System.lineSeparator()));
            }
            return resultTransformer == null ? output : resultTransformer.transform(output);
        } catch (IOException e) {
            throw new CommandExecutionException(String.format("Command [%s] could not be run: %s", commandLine, e.getMessage()), "");
        } catch (InterruptedException e) {
            // process is never null here, because only waitFor and join throw InterruptedException
            // and both run after start. Restoring the interrupt flag lets callers further up still
            // see it.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new CommandExecutionException(String.format("Command [%s] was interrupted", commandLine), bytes.toString(charset));
        }
    }

    /**
     * Adds the data of a server command to the end of the command line, each word of it one argument: a word that holds
     * other characters than letters, digits and _.,:/@=+- is quoted for the shell.
     */
    public void handleCommandData(String commandData) {
        if (StringUtils.isNotBlank(commandData)) {
            // Runs of whitespace become one space. On Unix, "a b&c" becomes a 'b&c' and it's
            // becomes 'it'\''s'. On Windows, b&c becomes b^&c.
            String arguments = Arrays.stream(commandData.trim().split("\\s+"))
                    .map(word -> PLAIN_ARGUMENT.matcher(word).matches() ? word : SystemTools.isWindows()
                            ? word.replaceAll("([\\^&|<>()%!\"])", "^$1") : "'" + word.replace("'", "'\\''") + "'")
                    .collect(Collectors.joining(" "));
            commandLine = StringUtils.isBlank(commandLine) ? commandData : commandLine + " " + arguments;
        }
    }

    /**
     * Applies the same blank-line rule that executeCommandLine enforces when it runs.
     */
    public void validate() throws InvalidCommandException {
        if (StringUtils.isBlank(commandLine)) {
            throw new InvalidCommandException(String.format("Command %s has no command line", key));
        }
    }

    public COMMAND_KEY getKey() {
        return key;
    }

    public COMMAND_EXECUTION_TYPE getType() {
        return type;
    }

    public void setType(COMMAND_EXECUTION_TYPE type) {
        this.type = type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    /**
     * @return the format of the output, named to the receiver
     */
    public String getFormat() {
        return format;
    }

    public String getCommandLine() {
        return commandLine;
    }

    public void setCommandLine(String commandLine) {
        this.commandLine = commandLine;
    }

    public String getLastExecuted() {
        return lastExecuted;
    }

    public void setCommandTimeout(int timeoutMs) {
        this.commandTimeout = timeoutMs;
    }

    public void setFilterFactory(LumDenialFilterFactory filterFactory) {
        this.filterFactory = filterFactory;
    }

    public void setResultTransformer(CommandResultTransformer transformer) {
        this.resultTransformer = transformer;
    }
}
