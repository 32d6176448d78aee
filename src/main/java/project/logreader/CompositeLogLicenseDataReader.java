/*
 * Combines license-server command output and log-file data into one XML document per run and
 * passes it to observers. Each added LogReader gets a replacement message builder, so its log
 * entries are stored per reader in logDataMap instead of being sent. run() decides whether to
 * execute the data inquiry. It then takes status output either from a pending background result or
 * by starting the status command on one background thread and waiting a bounded time. Finally it
 * builds the document with buildInfoXML, notifies observers and clears the collected log data,
 * while lastStatusOutput carries a late status result into the next run.
 */
package project.logreader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import project.AbstractSenderObject;
import project.BROKER_MESSAGE_TYPE;
import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.LicenseServer;
import project.configXml.LogFile;
import project.configXml.Port;
import project.configXml.detectSettings.flexNet.FlexNetSetting;

import tools.Escape;

/**
 * Reads one or many log files together with running the data command and if required running the status command
 * in the background.
 * Sends data as single observable message.
 */
public class CompositeLogLicenseDataReader extends AbstractSenderObject{

    final static private Logger logger = Logger.getLogger(CompositeLogLicenseDataReader.class);

    final Port port;
    final Command dataInquiry;
    final Command statusCommand;
    /**
     * Log entries gathered during one run, keyed by reader. The builder lambdas from addLogReader
     * fill it, buildInfoXML reads it, and the end of run empties it, so it holds one cycle's data.
     */
    final Map<LogReader, List<DateLogData>> logDataMap = new HashMap<>();

    final List<LogReader> delegates = new ArrayList<>();

    /**
     * A single thread means at most one status command executes at a time, and run checks
     * statusCommandIsRunning before submitting another.
     */
    final ExecutorService executor;

    /**
     * The background status task writes this when it finishes, and run reads it on another thread,
     * hence volatile. Non-null means a result not yet included in a message.
     */
    volatile String lastStatusOutput;
    volatile Future<String> statusFuture;

    public CompositeLogLicenseDataReader(BROKER_MESSAGE_TYPE type, Port port, Command dataInquiry, Command status) {
        super(type);
        this.port = port;
        this.dataInquiry = dataInquiry;
        this.statusCommand = status;

        // The server:port string is used both in log messages and in the status thread name, so
        // threads of different ports can be told apart.
        final String portId = port.getServerName()+":"+port.getPortNumber();

        logger.info("CompositeLogLicenseDataReader created for "+portId);

        executor = Executors.newSingleThreadExecutor( r-> {
            Thread thread = new Thread(r);
            thread.setName("Status-Command-"+portId);
            return thread;
        });

        // Only the status command gets this longer timeout; the data inquiry keeps its own
        // setting.
        if (statusCommand != null) statusCommand.setCommandTimeout(360*1000); // Wait 6 minutes for status commands
    }


    @Override
    public int getTimeInterval() {
        return dataInquiry.getTimeInterval();
    }

    public int getTimeIntervalMinutes() {
        // Treats the interval as seconds and converts with integer division, never returning less
        // than one: 300 gives 5, 90 gives 1, and 30 gives 0, raised to 1.
        return Math.max(1, dataInquiry.getTimeInterval()/60);
    }

    public void addLogReader( final LogReader logReader ){
        delegates.add(logReader);
        logReader.setRunImmediatellyCallback(logReader);
        // The replacement builder uses only info from its arguments. It appends a copy of the
        // reader's current log date together with info to this reader's list and returns null
        // instead of a document.
        logReader.setXmlMessageBuilder(
                (info, server, port, timeInterval, logType, vendor) -> {
                    // Copy data from logReader as changes while waiting to get sent
                    Date logDate = logReader.getLogDate();
                    List<DateLogData> dataList =
                            logDataMap.computeIfAbsent(logReader, k -> {
                                return new ArrayList<>();
                            });
                    dataList.add( new DateLogData(logDate, info) );
                    return null;
                }
        );
        logger.info("LogReader added to CompositeLogLicenseDataReader "+port.getServerName()+":"+port.getPortNumber());
    }

    @Override
    public synchronized void run() {
        logger.debug("Run LogReader delegates of CompositeLogLicenseDataReader:"+port.getPortAsNumber());

        /*
         * The configured LogReaders run their run methods as usual, but their data is collected here
         * instead of being sent by them.
         */
        delegates.forEach( LogReader::run );

        if (logDataMap.isEmpty()) logger.debug("No new data found in the log files");

        // Marked as changed here so that the notifyObservers call at the end passes the built
        // document to the observers.
        setChanged();

        final Date executionTime = new Date();
        // Stays null when the inquiry is skipped, and buildInfoXML then writes no data element
        // under license_output.
        String licenseData = null;

        /* Debug logs do not contain data for real time processing.
            Run data_inquiry unless only non realtime logs delivered new data
         */
        boolean realtime = delegates.isEmpty();
        for (LogReader logReader : logDataMap.keySet()) {
            realtime |= logReader.isRealtime();
        }

        // No delegates makes realtime start true, so the inquiry runs. Delegates without new data
        // leave the map empty, so it runs too. It is skipped only when all new data came from
        // readers whose isRealtime is false, for example one debug log with new lines and no
        // realtime reader.
        if (!realtime && !logDataMap.isEmpty()) {
            logger.info("Data inquiry skipped.");
            if (logger.isDebugEnabled()) {
                for (LogReader delegate : delegates) {
                    logger.debug(delegate.file.getName() + " last time: " + delegate.extractedDate);
                }
            }
        } else {
            logger.debug("Execute data_inquiry. Realtime = " + realtime);

            try {
                licenseData = dataInquiry.executeCommandLine(null, port.getCharset());
                if (logger.isTraceEnabled())
                    logger.trace("License output: " + licenseData);
            } catch (CommandExecutionException e) {
                logger.error("Data inquiry failed: " + e.getMessage(), e);
                // On failure, the output carried by the exception is reported in place of normal
                // output.
                licenseData = e.getOutput();
            }
        }

        /*
            Run or restart status collection and check for pending (interrupted) result data
         */
        String statusOutput = null;

        if (statusCommand != null ) {

            // Pending output is checked first, so a result that finished after an earlier timeout
            // is sent now without starting another command. While the task still runs, this
            // message carries no status. Only when neither holds is a new command started and
            // waited for.
            if (thereIsOutputPending()) {
                statusOutput = pullPendingOutput();
            } else if (statusCommandIsRunning()) {
                logger.info("Status command is still running from previous execution");
            } else {
                Future<String> future = runStatusCommandInBackground();
                statusOutput = waitForCommandResults(future);
            }
        }

        notifyObservers(buildInfoXML(licenseData, statusOutput,executionTime));
        // Cleared only after the document is built, because buildInfoXML reads the map.
        logDataMap.clear();
    }

    boolean statusCommandIsRunning() {
        // A task that threw also counts as done, so the next run starts a new command instead of
        // waiting forever.
        return statusFuture != null && !statusFuture.isDone();
    }

    String pullPendingOutput() {
        logger.debug("Use last status retrieved from background execution");
        // Taking and clearing the value together makes a late result appear in exactly one
        // message.
        String statusOutput =  lastStatusOutput;
        lastStatusOutput = null;
        return statusOutput;
    }

    boolean thereIsOutputPending() {
        return lastStatusOutput != null;
    }

    String waitForCommandResults( Future<String> future) {
        logger.debug("Wait for results");
        String statusData = null;
        try {
            // Waits at most the status command's interval in seconds. Clearing lastStatusOutput
            // after success keeps the value the task also stored from being sent again on the next
            // run.
            statusData = future.get(statusCommand.getTimeInterval(), TimeUnit.SECONDS);
            lastStatusOutput = null;
        } catch( ExecutionException e) {
            logger.error("Failed to execute status command", e);
            // Only a CommandExecutionException cause yields output; other failures, interrupts and
            // timeouts return null. After a timeout the task keeps running, and its later result
            // waits in lastStatusOutput.
            if (e.getCause() instanceof CommandExecutionException) {
                return ((CommandExecutionException) e.getCause()).getOutput();
            }
        } catch (InterruptedException e) {
            logger.error("Status command execution was interrupted", e);
        } catch (TimeoutException e) {
            logger.info("Status command timed out", e);
        }
        return statusData;
    }

    Future<String> runStatusCommandInBackground() {
        logger.debug("Submit background execution of status command");
        // The task stores its result in lastStatusOutput before returning, which is how a result
        // arriving after the wait timed out reaches a later run. If executeCommandLine throws,
        // nothing is stored and the future completes exceptionally.
        statusFuture = executor.submit( () -> {
            logger.debug("Execute status command");
            String statusData = statusCommand.executeCommandLine(
                    null, port.getCharset());
            logger.trace("License output: " + statusData);
            lastStatusOutput = statusData;
            return statusData;
        } );
        return statusFuture;
    }


    /**
     * Builds ULM/MESSAGE with server_info, license_output, an optional port_status and logs
     * children. It must run before logDataMap is cleared, since the logs section comes from that
     * map.
     */
    public Document buildInfoXML(String licenseData, String statusData,Date executionTime) {
        logger.debug("Build XML message");

        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            // A parser configuration failure is rethrown unchecked, so callers handle no checked
            // exception.
            throw new RuntimeException(e);
        }
        // root element
        Element root = document.createElement("ULM");
        document.appendChild(root);

        Element message = document.createElement("MESSAGE");
        // Demo ports use the fixed demo time here and for execution_local_date below instead of
        // the current time.
        if( port.isDemo)
            setXmlTime(message,port.demoExecutionTime);
        else
            setXmlTime(message);
        setXmlType(message);
        root.appendChild(message);

        Element serverInfo = document.createElement("server_info");
        serverInfo.setAttribute("server", port.getServerName());
        serverInfo.setAttribute("port", port.getPortNumber());
        serverInfo.setAttribute("lm", port.getReceiverProtocolName());
        // Prefer the Windows time zone ID, fall back to the Java ID
        final String tzID = TimeZone.getDefault().getID();
        final String winID = TimeZoneUtils.INSTANCE.javaToWindowsID(tzID);
        serverInfo.setAttribute("timezone", (winID != null)? winID : tzID );

        serverInfo.setAttribute("java_language",System.getProperty("user.language"));
        serverInfo.setAttribute("java_country",System.getProperty("user.country"));
        serverInfo.setAttribute("read_lic_file", String.valueOf(port.getIsWatchLicense()));

        // Host synonyms come from the status output when present, otherwise from the inquiry
        // output; with neither, none are added.
        if (statusData != null) {
            addHostSynonyms(serverInfo, statusData);
        } else if( licenseData != null){
            addHostSynonyms(serverInfo, licenseData);
        }

        message.appendChild(serverInfo);

        Element licenseOutput = document.createElement("license_output");
        message.appendChild(licenseOutput);

        Element header = document.createElement("header");
        header.setAttribute("command_key", dataInquiry.getKey().toString());
        header.setAttribute("command_line", dataInquiry.getLastExecuted());

        if(port.isDemo)
            executionTime = port.demoExecutionTime;

        setXmlTime(header, executionTime, "execution_local_date");
        header.setAttribute("output_format", dataInquiry.getFormat());
        header.setAttribute("read_interval", String.valueOf(getTimeInterval()));

        licenseOutput.appendChild(header);

        if (licenseData != null) {
            Element data = document.createElement("data");
            // Inquiry and status text are escaped before being wrapped in CDATA, while log entries
            // below are appended as stored.
            appendCDATA( Escape.escapeXmlChars(licenseData), data);
            licenseOutput.appendChild(data);
        }

        if (statusData != null) {
            Element portStatus = document.createElement("port_status");
            message.appendChild(portStatus);

            Element psHeader = document.createElement("header");
            portStatus.appendChild(psHeader);

            Element data = document.createElement("data");
            appendCDATA( Escape.escapeXmlChars(statusData), data);
            portStatus.appendChild(data);
        }

        Element logs = document.createElement("logs");
        // configured is true whenever any reader was added, even if none produced data. Readers
        // without new data get no debug_log element, because the loop walks only the map keys.
        logs.setAttribute("configured",String.valueOf(!delegates.isEmpty()));
        message.appendChild(logs);

        logger.debug("Collect log output from "+logDataMap.size()+" logs");

        for (LogReader logReader : logDataMap.keySet()) {

            Element debugLog = document.createElement("debug_log");
            logs.appendChild(debugLog);

            final String logType = logReader.getLogType();

            Element dlHeader = document.createElement("header");
            if( logType != null)
                dlHeader.setAttribute("log_type", logType.toUpperCase());
            dlHeader.setAttribute("vendor",logReader.getVendor());
            debugLog.appendChild(dlHeader);

            List<DateLogData> dataList = logDataMap.get(logReader);

            if( dataList !=  null ) {
                for (DateLogData dateLogData : dataList) {
                    Element dlData = document.createElement("data");
                    setXmlTime(dlData, dateLogData.date, "log_time");
                    appendCDATA(dateLogData.logData, dlData);
                    debugLog.appendChild(dlData);
                }
            } else {
                logger.debug("No log data for "+logReader.getServer());
            }
        }

        // optional, but recommended
        document.getDocumentElement().normalize();

        return document;
    }

    public Port getPort() {
        return this.port;
    }

    @Override
    public String toString() {
        return "CompositeLogLicenseDataReader{" +
                "port=" + port +
                '}';
    }

    class DateLogData {
        final Date date;
        final String logData;

        public DateLogData(Date date, String logData) {
            // The date is copied, so later changes to the reader's Date object do not alter stored
            // entries. A null date would throw here.
            this.date = new Date(date.getTime());
            this.logData = logData;
        }
    }

    // Test code to verify that status command is executed concurrently
    public static void main(String[] args) throws IOException{
        // Test entry point that needs one argument, the log path, and builds a port with a single
        // log reader.
        FlexNetSetting setting = new FlexNetSetting();
        String path = args[0];
        setting.debugLogPath = path;
        Port port = new Port(new LicenseServer(),"FLEXlm",null,null,null,"27000");
        LogFile logFileConfig = new LogFile(path,port);
        logFileConfig.setFileNamePattern(true);
        LogReader logReader = new LogReader("Server",0,logFileConfig);
        // The status command is passed only if the port treats it as periodic; otherwise null
        // turns off status collection.
        Command status = port.getCommandByKey(COMMAND_KEY.status);
        CompositeLogLicenseDataReader compositeLogLicenseDataReader = new CompositeLogLicenseDataReader(BROKER_MESSAGE_TYPE.CompositeLogLicenseDataReaderMessage,
                port,
                port.getCommandByKey(COMMAND_KEY.data_inquiry),
                port.isPeriodic(status)? status:null);
        compositeLogLicenseDataReader.addLogReader(logReader);
        compositeLogLicenseDataReader.addObserver((o, arg) -> {
            System.out.println(LogReader.getXMLString((Document)arg));
        });

        // Runs at once and then 10 seconds after each run ends. Exceptions are caught because an
        // uncaught one would stop all further scheduled runs.
        Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try{
                    compositeLogLicenseDataReader.run();
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        },0,10, TimeUnit.SECONDS);
        // This direct call on the main thread competes with the first scheduled run, and the
        // synchronized run makes one wait for the other.
        compositeLogLicenseDataReader.run();
    }
}
