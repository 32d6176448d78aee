/*
 * Runs the broker as a long-lived process. main reads a start or stop argument, builds the
 * singleton, loads the configuration and links receivers to the components that produce data. Each
 * active receiver gets a MessageBuffer and a ReceiverMonitorThread on its own thread, and sendInfo
 * copies a message into every buffer whose receiver accepts it. Producers (license readers, vendor
 * cyclers, external commands and composite log/data readers) are Observables registered with every
 * receiver worker and the Recorder, then run on executors for their kind or on a Quartz cron
 * schedule. Receivers must exist before producers are created, and stop shuts every executor and
 * the scheduler down.
 */
package project;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ProtocolException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import norveDex.lum.LumDenialFilterFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.w3c.dom.Document;

import persistentqueue.BufferFileConverter;

import project.brokerConfig.BrokerConfigMessage;
import project.brokerKeepAlive.BrokerKeepAlive;
import project.brokerKeepAlive.GetBrokerCommands;
import project.commands.CheckConnection;
import project.commands.CheckConnectionResult;
import project.configXml.COMMAND_EXECUTION_TYPE;
import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.ConfigFile;
import project.configXml.LicenseServer;
import project.configXml.LogFile;
import project.configXml.Port;
import project.configXml.Receiver;
import project.configXml.Vendor;
import project.externalcommands.CommandResult;
import project.externalcommands.ExternalCommand;
import project.externalcommands.OnDemandCommandsManager;
import project.fetchFile.FetchFile;
import project.licensereader.LicenseReader;
import project.lmsettings.Registry;
import project.logreader.CompositeLogLicenseDataReader;
import project.logreader.FlexLMLogReader;
import project.logreader.LogReader;
import project.recorder.Recorder;
import project.transport.FailureCounter;
import project.transport.OpenLmTransport;
import project.vendorCycler.VendorCycler;

import tools.BrokerMessageChannel;
import tools.ConfigurationException;
import tools.ConfigurationManager;
import tools.OpenLMPatternLayout;

public class MainProgram {

    /**
     * Lazily created singleton; it stays null if construction failed, so a later getInstance call
     * tries again.
     */
    private static MainProgram mainProgram = null;
    private boolean stopped;
    /**
     * Holds only the active receivers that were built successfully, in configuration order;
     * sendInfo, observeReceiver, stop and the suspend/continue methods all walk this list.
     */
    private List<Thread> receiverThreads = new ArrayList<Thread>(0);
    /**
     * Keyed by the same Thread objects as receiverThreads, so every thread in that list has both a
     * worker here and a buffer in mapQueues.
     */
    private Map<Thread, ReceiverMonitorThread> mapRunnables = new HashMap<Thread, ReceiverMonitorThread>(0);
    private Map<Thread, MessageBuffer> mapQueues = new HashMap<Thread, MessageBuffer>(0);
    /**
     * Keyed by Receiver so that getFileFetcher can find the fetcher whose observer is that
     * receiver's worker.
     */
    private Map<Receiver, FetchFile> mapFileFatchers = new HashMap<Receiver, FetchFile>(0);

    private Scheduler scheduler;
    /**
     * Each entry is one port's composite reader, run both by the Quartz cron trigger and by
     * one-off runs on dataInquiryExecuterService.
     */
    private List<CompositeLogLicenseDataReader> dataInquirySenders = new ArrayList<>();

    private List<ExternalCommand> external_commands = new ArrayList<ExternalCommand>();
    private List<VendorCycler> option_files = new ArrayList<VendorCycler>();
    private List<LicenseReader> license_readers = new ArrayList<LicenseReader>();
    public ConfigFile config;

    /**
     * Bounded to 30 entries and shared with onDemandOpenLMCommandManager, which places results
     * here; messageScheduleTask drains it on its own schedule.
     */
    private BlockingQueue<IServerMessage> serverMessagesWaiting = new LinkedBlockingDeque<>(30);
    //runs the task that sends waiting messages to the Server
    private ScheduledExecutorService messagesThreads;
    //passes the waiting server messages to the receivers
    final Runnable messageScheduleTask = new Runnable() {
        // Drains the queue completely on each run. Each document is wrapped as a
        // command-execution-result message aimed at its destination receiver and passed to
        // sendInfo. A failure on one message is logged and the loop moves on to the next.
        public void run() {
            logger.debug("messageScheduleTask run");
            IServerMessage msg = null;
            // poll rather than take, so the task never blocks and ends as soon as the queue is
            // empty, freeing the single scheduler thread until the next run.
            while ((msg = serverMessagesWaiting.poll()) != null) {
                try {
                    logger.debug("messageScheduleTask is about to send message to server ");
                    //send the message to the server
                    Document doc = msg.getDocument();
                    Source src = new DOMSource(doc);
                    BrokerMessage executionResultMsg = new BrokerMessage(BROKER_MESSAGE_TYPE.BrokerCommandExecutionResult, src);
                    // The destination is carried on the broker message so that canBeSentTo in
                    // sendInfo can skip the other receivers.
                    executionResultMsg.setDestinationReceiver(msg.getDestinationReceievr());
                    sendInfo(executionResultMsg);
                } catch (IOException | TransformerException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }
    };

    /**
     * Created with the shared waiting queue and handed to every ReceiverMonitorThread in start, so
     * on-demand command results flow back through messageScheduleTask.
     */
    public final OnDemandCommandsManager onDemandOpenLMCommandManager = new OnDemandCommandsManager(serverMessagesWaiting);

    /**
     * Each executor is created in start or in a method it calls and may still be null if start
     * failed part way, which is why stop checks each one for null.
     */
    private ScheduledExecutorService externalComandsExecuterService;
    private ScheduledExecutorService dataInquiryExecuterService;
    private ScheduledExecutorService optionFileExecuterService;
    private ScheduledExecutorService licenseFileExecuterService;
    private ScheduledExecutorService brokerKeepAliveExecuterService;
    private ScheduledExecutorService getBrokerCommandsExecutorService;
    private ScheduledExecutorService brokerConfigurationExecuterService;

    /**
     * Static and assigned only in initMainProgram; it is null until the singleton has been built,
     * so main checks it before logging in its error path.
     */
    private static Logger logger;
    private BrokerLoggingSchedulerFactory schedulerFactory;

    /**
     * Set at the end of initMainProgram; the constructor throws if it is still false after the
     * init attempt.
     */
    private static boolean init_flag = false;

    /**
     * Not synchronized; the first call builds the instance. Any constructor failure is logged
     * through java.util.logging because log4j may not be configured yet, and null is returned.
     */
    public static MainProgram getInstance() {
        if (mainProgram == null) {
            try {
                mainProgram = new MainProgram();
            } catch (Exception ex) {
                java.util.logging.Logger.getLogger(MainProgram.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return mainProgram;
    }

    /**
     * Checks every configured receiver, active or not. The URL must parse and the sending timeout
     * must be positive. The first receiver that fails aborts the check with an exception;
     * initObservableThreads calls this first, so a failure there stops all producer scheduling.
     */
    public void checkParameters() throws Exception {

        for (Receiver receiver : config.getReceivers()) {
            try {

                // The URL object is built only for its parse check; a malformed or null string
                // makes the constructor throw.
                URL url = new URL(receiver.getReceiverUrl());
            } catch (Exception ex) {
                throw new Exception("receiver_url attribute of receiver tag is mandatory.");
            }

            if (receiver.getSendingTimeOut() <= 0) {
                throw new Exception("sending_time_out attribute of receiver tag is mandatory and should be >= 0.");
            }

        }

    }

    /**
     * Records the sender in the given list and registers every current receiver worker plus the
     * Recorder as its observers; this must run after receiverThreads is filled.
     */
    public <T extends AbstractSenderObject> void  addSender(T sender, List<T> list) {
        list.add(sender);
        observeReceiver(sender);
    }

    /**
     * Private to enforce the singleton; the static flag lets logging and path setup run once per
     * JVM even if construction is attempted again.
     */
    private MainProgram() throws Exception {
        if (!init_flag) {
            initMainProgram();
        }
        if (!init_flag) {
            throw new Exception("Main Program not initialized properly.");
        }
    }

    /**
     * Directory containing the running code; it is empty if the code location URI cannot be
     * parsed. The log4j file, config properties, the jar and the buffer files are all resolved
     * against it.
     */
    public static String MAIN_PROGRAM_JAR_PATH = "";

    /**
     * Order matters. First the base path is found, then the pattern layout values are set, then
     * log4j is configured and watched for changes. Standard output and error are redirected only
     * once logging works, so the early println calls reach the console alone.
     */
    private void initMainProgram() {
        String path = "";
        try {
            path = MainProgram.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            File tmp = new File(path);
            // If the code source is a classes directory, that directory is used; if it is a jar
            // such as /opt/app/app.jar, the parent /opt/app is used.
            MAIN_PROGRAM_JAR_PATH = tmp.isDirectory() ? tmp.getPath() : tmp.getParent();
            System.setProperty("broker.path", MAIN_PROGRAM_JAR_PATH);
            System.out.println("MAIN_PROGRAM_JAR_PATH=" + MAIN_PROGRAM_JAR_PATH);
        } catch (URISyntaxException ex) {
            System.out.println(ex.getMessage());
        }

        File log4Jfile = new File(MAIN_PROGRAM_JAR_PATH, "log4j_broker.properties");
        String logFileName = log4Jfile.getPath();
        System.out.println("log4j config FileName=" + logFileName);
        prepareJarInfo();

        // configureAndWatch also starts a log4j watchdog that reloads the properties file when it
        // changes.
        PropertyConfigurator.configureAndWatch(logFileName);
        logger = Logger.getLogger(MainProgram.class);
        schedulerFactory = new BrokerLoggingSchedulerFactory(logger);
        logger.info("Logger initialized.");
        redirectStdout();
        init_flag = true;
    }

    /**
     * From here on, text printed to System.out or System.err also goes to the STDOUT log4j logger
     * at info level.
     */
    private void redirectStdout() {
        Logger log = Logger.getLogger("STDOUT");
        System.setOut(createLoggingProxy(log, System.out));
        System.setErr(createLoggingProxy(log, System.err));
    }

    /**
     * Only print(String) is overridden. It writes to the original stream and also logs the same
     * text; other PrintStream methods keep their inherited behavior on the wrapped stream.
     */
    private static PrintStream createLoggingProxy(final Logger logger, final PrintStream realPrintStream) {
        return new PrintStream(realPrintStream) {
            public void print(final String string) {
                realPrintStream.print(string);
                logger.info(string);
            }
        };
    }

    /**
     * Supplies the layout with version, Java version, OS name and time zone name. The version
     * comes from the configuration properties in the base path.
     */
    private void prepareJarInfo() {
        // If the jar cannot be opened, control jumps to the IOException branch, which uses version
        // 0.0; try-with-resources closes the jar either way.
        try (final JarFile jarfile = new JarFile(new File(MAIN_PROGRAM_JAR_PATH, "OpenLMBroker.jar"))) {
            final Manifest manifest = jarfile.getManifest();
            manifest.getMainAttributes();
            ConfigurationManager configManager = ConfigurationManager.getInstance(MAIN_PROGRAM_JAR_PATH);
            OpenLMPatternLayout.init(
                    new String[]{
                        configManager.getProperty("Version"),
                        System.getProperty("java.version"),
                        System.getProperty("os.name"),
                        TimeZone.getDefault().getDisplayName()
                    });
        } catch (IOException ioe) {
            // Same values as above, but version 0.0 replaces the configured one.
            OpenLMPatternLayout.init(
                    new String[]{
                        "0.0",
                        System.getProperty("java.version"),
                        System.getProperty("os.name"),
                        TimeZone.getDefault().getDisplayName()
                    });
            System.err.println("failed to get the openlmbroker.jar version");
        } catch (ConfigurationException coe) {
            // In this case the layout is left uninitialized and only this message is printed.
            System.err.println("failed to get config.properties file");
        }
    }

    /**
     * Validates receivers, sizes one executor per producer kind by its count, and schedules every
     * producer. First runs are staggered by index so producers of one kind do not all fire in the
     * same second. Composite readers go on a Quartz cron schedule instead of a fixed delay.
     */
    public void initObservableThreads() throws Exception {
        logger.info("init threads for observable objects (log_readers, external commands, option files)");
        checkParameters();

        // Pool sizes equal the number of producers, so each periodic task of a kind can run on its
        // own thread.
        externalComandsExecuterService = schedulerFactory.createScheduler(external_commands.size(), "ExternalCommand");
        optionFileExecuterService = schedulerFactory.createScheduler(option_files.size(), "OptionFile");
        licenseFileExecuterService = schedulerFactory.createScheduler(license_readers.size(), "LicenseFile");
        // two worker threads per data inquiry reader
        ScheduledThreadPoolExecutor delegate = schedulerFactory.createDelegate(dataInquirySenders.size() * 2, "DataInquiry/LogReader");
        // Cancelled tasks are removed from the work queue at once instead of staying until their
        // delay runs out.
        delegate.setRemoveOnCancelPolicy(true);
        dataInquiryExecuterService = schedulerFactory.proxy(delegate);

        // external commands
        for (int i = 0; i < external_commands.size(); i++) {
            ExternalCommand ec = external_commands.get(i);
            logger.info("init thread for external_commands #" + i);
            int interval = ec.getTimeInterval();
            // Staggered first runs: command 0 first runs after 15 s, command 3 after 18 s. After
            // that, interval seconds pass between the end of one run and the start of the next.
            int delay = 15 + i;
            externalComandsExecuterService.scheduleWithFixedDelay(ec, delay, interval, TimeUnit.SECONDS);
        }

        // option files are scheduled immediatelly and with interval
        for (int i = 0; i < option_files.size(); i++) {
            VendorCycler vc = option_files.get(i);

            logger.info("init thread for option_files #" + i);
            // Disabled option files get no tasks at all. Enabled ones run once after 1 s and then
            // repeat from 15+i s.
            if (vc.getVendor().getOptionFile().isEnabled()) {
                logger.info("init thread for one-shot sending option_file #" + i);
                // One-shot run so the option file is sent soon after startup, ahead of the slower
                // repeating schedule.
                optionFileExecuterService.schedule(vc, 1, TimeUnit.SECONDS);
                logger.debug("init thread for scheduled sending option_file #" + i);
                optionFileExecuterService.scheduleWithFixedDelay(vc, 15 + i, vc.getTimeInterval(), TimeUnit.SECONDS);
            } else {
                logger.debug("NOT init thread for scheduled sending option_file #" + i + "since the option file is not marked to be Watched ");
            }
        }

        // license files are scheduled immediatelly and with interval
        for (int i = 0; i < license_readers.size(); i++) {
            LicenseReader licRdr = license_readers.get(i);
            // Enabled readers are sent once after 1 s, then repeat starting at 17+i s, two seconds
            // later than option files at the same index.
            if (licRdr.isEnabled()) {
                logger.info("init thread for license_reader #" + i);
                logger.info("init thread for one-shot sending license_reader #" + i);
                licenseFileExecuterService.schedule(licRdr, 1, TimeUnit.SECONDS);
                logger.debug("init thread for scheduled sending license file #" + i);
                licenseFileExecuterService.scheduleWithFixedDelay(licRdr, 17 + i, licRdr.getTimeInterval(), TimeUnit.SECONDS);
            } else {
                logger.warn("NOT init thread for scheduled sending license file #" + i + "since the license file is not marked to be Watched ");
            }
        }

        // Every 12 hours, measured at a fixed rate from the first run, each port's license readers
        // are reset and re-sent. This covers every port of every server, not just those with a
        // reader.
        if (license_readers.size() > 0) {
            // reset the license files every 12 hours
            licenseFileExecuterService.scheduleAtFixedRate(
                    new Runnable() {
                @Override
                public void run() {
                    for (LicenseServer licenseServer : config.getServers()) {
                        for (Port port : licenseServer.getPorts()) {
                            // resetPortLicenseFiles matches readers by port, so ports without a
                            // license reader are passed over.
                            resetPortLicenseFiles(port, new CommandResult(-1, null, port));
                        }
                    }
                }
            }, 12, 12, TimeUnit.HOURS);
        }

        // log files
        for (int i = 0; i < dataInquirySenders.size(); i++) {
            final CompositeLogLicenseDataReader dataInquiry = dataInquirySenders.get(i);
            logger.info("init thread for Data Inquiry # " + i);
            // The cron job handles the regular runs. If its first fire is still more than 3 ms
            // away, the composite also gets one immediate run so data is sent without waiting up
            // to a full interval.
            Date next = quartzSchedule(dataInquiry);
            if (next.getTime() - System.currentTimeMillis() > 3) {
                dataInquiryExecuterService.schedule(dataInquiry, 0, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Builds a Quartz cron job for one composite reader and returns the trigger's first fire time.
     * Job and trigger names include the port id, so each port must have a distinct id within the
     * group.
     */
    private Date quartzSchedule(CompositeLogLicenseDataReader composite) throws SchedulerException, ParseException {
        String portId = composite.getPort().getId();
        // Fires at second 30 of every Nth minute. With N = 5 that is :00:30, :05:30, :10:30 and so
        // on.
        CronExpression cron = new CronExpression(String.format("30 */%s * * * ? *", composite.getTimeIntervalMinutes()));
        // Missed fire times are skipped, not made up. Together with the 11 s misfire threshold set
        // in start, a run delayed past that window is dropped until the next slot.
        CronScheduleBuilder scheduler = CronScheduleBuilder.cronSchedule(cron).withMisfireHandlingInstructionDoNothing();
        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity("Trigger-" + portId, "CompositeLogLicenseReader")
                .startNow()
                .withSchedule(scheduler)
                .build();
        JobDetail job = JobBuilder.newJob(QuartzSenderObjectJob.class)
                .withIdentity("Job-" + portId, "CompositeLogLicenseReader")
                .build();
        job.getJobDataMap().put(QuartzSenderObjectJob.SENDER_OBJECT, composite);
        // The composite reaches the job through its JobDataMap under SENDER_OBJECT; the job class
        // reads it back when the trigger fires.
        this.scheduler.scheduleJob(job, trigger);
        // The fire time is read after scheduleJob, because Quartz computes the trigger's first
        // fire time when it is scheduled.
        return trigger.getNextFireTime();
    }

    /**
     * Fixed-rate scheduling aligned to second 30 of the minute through dataInquiryDelay. Intervals
     * are counted from each scheduled start, not from the end of the previous run.
     */
    private ScheduledFuture<?> scheduleDataInquiry(int interval, ScheduleSynchronizer sync) {
        int delay = dataInquiryDelay();
        logger.debug(String.format("Delay=%s, Interval=%s", delay, interval));
        return dataInquiryExecuterService.scheduleAtFixedRate(sync, delay, interval, TimeUnit.SECONDS);
    }

    // seconds until the next half minute (second 30 of a minute)
    private int dataInquiryDelay() {
        // Example: at second 10 the delay is 20; at second 45 it is -15, which becomes 45 after
        // the wrap; at second 30 it is 0.
        int seconds = Calendar.getInstance().get(Calendar.SECOND);
        int delay = 30 - seconds;
        if (delay < 0) {
            delay += 60;
        }
        return delay;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Set first, before any network class is used, so sockets created later prefer IPv4.
        System.setProperty("java.net.preferIPv4Stack", "true");
        try {
            System.out.println("start main");
            // With no arguments, usage is printed and the method returns without reaching the
            // abort path below.
            if (args.length < 1) {
                System.out.println("fix service arguments , at list start\\stop ");
                usage();
                return;
            } else {                
                String startStopCommand = args[0];
                System.out.println("arg[0] startStopCommand =  " + startStopCommand);
                // start loads the configuration from the optional second argument (null when
                // absent), brings everything up, logs counts for each kind of producer, and
                // returns. The receiver threads were created from the main thread, so they are
                // non-daemon and keep the process alive after main returns.
                if ("start".equals(startStopCommand)) {
                    // an optional second argument is the configuration file
                    String filename = null;
                    if (args.length > 1) {
                        filename = args[1];
                        System.out.println("arg[1] config filename = " + filename);
                    }
                    System.out.println("Starting Application ....");
                    // Building the instance configures log4j, so the static logger is usable only
                    // from this point.
                    MainProgram mp = MainProgram.getInstance();
                    logger.info("###########################################################################");
                    logger.info("Starting Application. Configuration file is:" + filename);
                    mp.start(filename);

                    String successFullyStarted = " ExternalCommands started successfully...";
                    System.out.println(mp.external_commands.size() + successFullyStarted);
                    System.out.println(mp.option_files.size() + " OptionFileReaders started successfully...");
                    System.out.println(mp.license_readers.size() + " License Readers started successfully...");
                    System.out.println(mp.dataInquirySenders.size() + " Composite Log/License Data Readers started successfully...");

                    logger.info("Application started successfully...");
                    logger.info(mp.external_commands.size() + successFullyStarted);
                    logger.info(mp.option_files.size() + " OptionFileReaders started successfully...");
                    logger.info(mp.license_readers.size() + " License Readers started successfully...");
                    logger.info(mp.dataInquirySenders.size() + "  Composite Log/License Data Readers started successfully...");
                    logger.debug("All Threads activity should start in 5 seconds...");
                    logger.info("Application started successfully...");
                    logger.info("###########################################################################");
                    // Only a successful start or stop returns here; any other argument, or a stop
                    // with no instance, falls through to the abort messages.
                    return;

                } else if ("stop".equals(startStopCommand)) {
                    // Stopping works only on an instance created earlier in this same JVM.
                    if (mainProgram != null) {
                        mainProgram.stop();
                        return;
                    } else {
                        System.out.println("mainProgram is null, cant stop ");
                    }
                }   // stop
            }
        } catch (Throwable e) {
            // Any Throwable from startup, including errors, is reported to the console and, if
            // logging is up, to log4j; then the abort path runs.
            System.out.println("Error :" + e.getMessage());
            e.printStackTrace();
            try {
                if (logger != null) {
                    logger.error("Error :" + e.getMessage(), e);

                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // Reached after a failed start, an unknown command, or stop with no instance.
        System.out.println("Unable to start Broker . Application aborted...");
        if (logger != null) {
            logger.error("Unable to start Broker . Application aborted...");
            logger.info("###########################################################################");
            logger.info("---------------------------------------------------------------------------");
        }
        
        // Cleans up whatever part of the startup already ran; stop checks each executor for null.
        if (mainProgram != null) {
            mainProgram.stop();
        }
    }

    /**
     * Creates producers for every active port of every server. A port yields an optional license
     * reader, external commands, at most one composite data reader in practice, vendor cyclers,
     * and log readers attached to the composite. Producers register with the receivers through
     * addSender, so this must run after receiver threads exist. Errors in one reader or command
     * are logged and skipped.
     */
    private void initObservableObjects() {
        //initialize license readers, option files, log provider and external commands
        for (LicenseServer server : config.getServers()) {
            logger.info("initialize observable for host:" + server.getHost());
            for (Port port : server.getPorts()) {
                logger.info("initialize observable for port:" + port.getPortNumber());
                List<LicenseReader> portLicenseReaders = new ArrayList<>();
                List<VendorCycler> portVendorCycler = new ArrayList<>();
                // Inactive ports produce nothing; their log files and vendors are not read.
                if (port.isIsActive()) {
                    logger.info("initialize observable for licenseFiles");
                    //initialize license files
                    try {
                        logger.debug(String.format("about to initialize license file for port %s ", port.getPortNumber()));
                        // Only readers built here go into portLicenseReaders, which are later
                        // passed to the debug log readers of the same port.
                        if (port.isLicenseFileSupported()) {
                            LicenseReader licReader = new LicenseReader(port);

                            addSender(licReader, license_readers);
                            portLicenseReaders.add(licReader);
                        }
                        logger.debug("added license file reader [" + port.getLicenseFilePath() + "]");
                    } catch (Exception e) {
                        logger.error("Error initialize license readers of server :" + server.getHost() + " port:" + port.getPortNumber(), e);
                    }

                    logger.info("initialize observable for Commands");
                    CompositeLogLicenseDataReader compositeLogLicenseDataReader = null; // data_inquiry handler
                    //initialize commands - external commands 
                    for (Command command : port.getCommands()) {
                        // Denial commands get a special output filter only when the port's LM type
                        // passes the registry check and the port declares an output filter for
                        // denials.
                        if (command.getKey() == COMMAND_KEY.denial
                                && Registry.isLUM(port.getLMType())
                                && port.hasOutputFilter(COMMAND_KEY.denial)) {
                            command.setFilterFactory(new LumDenialFilterFactory(port));
                        }

                        // A data_inquiry command becomes the composite reader instead of an
                        // ExternalCommand. If several appear, each builds a new composite, and log
                        // readers below attach to the last one.
                        if (command.getKey() == COMMAND_KEY.data_inquiry) {
                            // create data inquiry reader
                            Command dataInquiry = port.getCommandByKey(COMMAND_KEY.data_inquiry);
                            // The status command is included in the composite only when it exists
                            // and the port treats it as periodic; otherwise null is passed.
                            Command status = port.getCommandByKey(COMMAND_KEY.status);
                            if (port.hasResultTransformer()) {
                                dataInquiry.setResultTransformer(port.createResultTransformer());
                            }
                            // The commands are looked up by key on the port, so the composite uses
                            // the port's data_inquiry command even when the loop variable is
                            // another entry with that key.
                            compositeLogLicenseDataReader = new CompositeLogLicenseDataReader(BROKER_MESSAGE_TYPE.CompositeLogLicenseDataReaderMessage, port, dataInquiry, (status != null && port.isPeriodic(status)) ? status : null);

                            logger.info("adding CompositeLogLicenseDataReader: " + command.getCommandLine());
                            addSender(compositeLogLicenseDataReader, dataInquirySenders);
                        } else if (command.getType() == COMMAND_EXECUTION_TYPE.PERIODIC
                                && command.isEnabled()
                                && command.getKey() != COMMAND_KEY.status) {

                            // Remaining enabled periodic commands become standalone
                            // ExternalCommands. status is excluded because it is handled by the
                            // composite.
                            try {
                                ExternalCommand ec = new ExternalCommand(server.getHost(), port, command);

                                logger.info("adding ExternalCommand: " + command.getCommandLine());
                                addSender(ec, external_commands);

                            } catch (Exception e) {
                                logger.error("Error init observable for external command " + command.getCommandLine(), e);
                            }
                        }
                    }

                    // Without a composite, the log readers below are still built but not attached
                    // to anything.
                    if (compositeLogLicenseDataReader == null) {
                        logger.warn("No Data Inquiry command found.");
                    }

                    logger.info("initialize observable for Vendors option files");
                    for (Vendor vendor : port.getVendors()) {
                        // Only vendors that have an option file get a cycler. This is why
                        // initObservableThreads can call getOptionFile on each cycler's vendor.
                        if (vendor.getOptionFile() != null) {
                            VendorCycler vc = new VendorCycler(server.getHost(), port.getPortNumber(), vendor);
                            logger.info("adding VendorCycler for option file : " + vendor.getOptionFile().getPath());
                            addSender(vc, option_files);
                            portVendorCycler.add(vc);
                        }
                    }

                    logger.info("initialize observable for logFiles");
                    for (LogFile logFile : port.getLogFiles()) {
                        // Disabled entries and blank paths are skipped silently.
                        if (logFile.getIsEnabled() && StringUtils.isNotBlank(logFile.getFilePath())) {
                            try {
                                final boolean logTypeSupported = port.isLogTypeSupported(logFile.getType());
                                // An unsupported log type is corrected in two places. The
                                // configuration file is rewritten so every unsupported type on
                                // this port becomes other, and the in-memory entry is changed too,
                                // so this run and later runs agree.
                                if (!logTypeSupported) {
                                    logger.warn(String.format("Misconfiguration: %s is not supported by %s", logFile.getType(), port.getLMType()));
                                    // The updater loads the port by server name and numeric port
                                    // number from the file's configuration; getPortNumber must
                                    // therefore parse as an int, or parseInt throws
                                    // NumberFormatException.
                                    MainProgram.getInstance().config.updateInFile(new ConfigFile.Updater() {
                                        @Override
                                        public ConfigFile update(ConfigFile configFile) {
                                            Port p = configFile.getPort(port.getServerName(), Integer.parseInt(port.getPortNumber()));
                                            for (LogFile file : p.getLogFiles()) {
                                                if (!p.isLogTypeSupported(file.getType())) {
                                                    file.setType("other");
                                                }
                                            }
                                            return configFile;
                                        }
                                    });
                                    // The local flag logTypeSupported keeps its original false
                                    // value, so the plain reader is chosen below even though the
                                    // type is now other.
                                    logFile.setType("other");
                                }

                                LogReader lr;
                                // A debug log of a supported type gets the richer reader, which
                                // also receives this port's license readers and vendor cyclers;
                                // all others get a plain LogReader.
                                if (logFile.isDebug() && logTypeSupported) {
                                    lr = new FlexLMLogReader(server.getHost(), port.getPortAsNumber(), logFile,
                                            portLicenseReaders, portVendorCycler);
                                } else {
                                    lr = new LogReader(server.getHost(), port.getPortAsNumber(), logFile);
                                }
                                logger.info("adding logReader: " + logFile.getFilePath() + " as pattern: " + logFile.getIsFileNamePattern());

                                // The reader is attached to the composite, and its immediate-run
                                // callback re-queues the composite. The callback uses
                                // dataInquiryExecuterService, which initObservableThreads creates
                                // only after this method returns.
                                if (compositeLogLicenseDataReader != null) {
                                    final CompositeLogLicenseDataReader clr = compositeLogLicenseDataReader;
                                    clr.addLogReader(lr);
                                    // The callback captures the effectively final copy clr,
                                    // because the loop variable is reassigned.
                                    lr.setRunImmediatellyCallback(new Runnable() {
                                        @Override
                                        public void run() {
                                            runImmediately(clr);
                                        }
                                    });
                                }
                            } catch (IOException e) {
                                logger.error("Error could not create reader for :" + logFile.getFilePath() + " as pattern: " + logFile.getIsFileNamePattern() + " for host:" + server.getHost() + " port:" + port.getPortNumber(), e);
                            }
                        }
                    }
                }
            }
        }
    }

    private static void usage() {
        System.out.println("start\\stop command or XML configuration file not specified as argument to this program.");
    }

    /**
     * Fans one message out to every receiver thread. Each receiver gets its own clone, offered to
     * its buffer only if the message may be sent to that receiver. A full buffer makes offer
     * return false, and the message is dropped for that receiver with an error log. The returned
     * string is always empty.
     */
    private String sendInfo(BrokerMessage brokerMessage)
            throws IOException, ProtocolException, TransformerException {

        logger.info(" sendInfo [" + brokerMessage.getMessageType() + "]");

        String response = "";

        try {
           
                // Iterates the threads in creation order; the worker and buffer for each are found
                // through the two maps keyed by the same thread.
                for (Thread thread : receiverThreads) {
                    MessageBuffer queue = mapQueues.get(thread);
                    logger.debug(" adding a message to the queue of thread [" + thread.getName() + "]");
                    // each receiver gets its own copy of the message
                    BrokerMessage newMessage =  brokerMessage.clone();
                    
                    ReceiverMonitorThread receiverMonitorTask = mapRunnables.get(thread);
                    Receiver receiver = receiverMonitorTask.getReceiver();
                    // Messages carrying a destination receiver match only that receiver; the rest
                    // are logged at debug and skipped.
                    if(newMessage.canBeSentTo(receiver)){ 
                        // offer does not block, so a slow receiver cannot stall the producer
                        // thread that called sendInfo.
                        boolean addedToQueue = queue.offer(newMessage);
                        
                        if (addedToQueue) {
                            logger.debug(String.format(" message type [%s] added to the queue of thread [%s] , message buffer status size is [%s] ",
                                                                          brokerMessage.getMessageType().toString(),                 thread.getName(),                          queue.getBufferStatusInformation()));
                        } else {
                            // The buffer status is logged so the reason the buffer refused the
                            // message can be seen from the log.
                            logger.error(String.format("COULD NOT add message type [%s] to the queue of thread [%s] , message buffer status is [%s] ",
                                                                          brokerMessage.getMessageType().toString(),                 thread.getName(),                             queue.getBufferStatusInformation()));
                        }
                    }else{
                        logger.debug(String.format("%s doesn't belong to %s", newMessage.asXMLString(), receiver));
                    }
                    
                }
            
        } catch (IllegalStateException ex) {
            // These catches cover runtime exceptions that queue insertion may throw; each is
            // logged, and the fan-out stops for the remaining receivers.
            logger.error("element cannot be added at this time due to capacity restrictions ", ex);
        } catch (ClassCastException ex) {
            logger.error(" the class of the specified element prevents it from being added to this queue ", ex);
        } catch (NullPointerException ex) {
            logger.error("the specified element is null ", ex);
        } catch (IllegalArgumentException ex) {
            logger.error(" some property of the specified element prevents it from being added to this queue", ex);
        }

        return response;
    }

    /**
     * Startup order: configuration; buffer file conversion; Quartz; receiver threads;
     * connection-check listener; starting the receivers; producers; keep-alive and configuration
     * broadcasts; producer scheduling; the server-message relay. Receivers come first because
     * every later producer registers with the workers that exist at that moment.
     */
    private void start(String filename) {
        System.out.println("----------------service is starting .. " + new Date());

        stopped = false;
        // A null filename is passed straight to ConfigFile.Instance.
        config = ConfigFile.Instance(filename);

        //init MessageBuffer files destiantion path
        File bufferFilesPath = new File(MAIN_PROGRAM_JAR_PATH, "bufferfiles");

        int i = 0;

        logger.info("Converting buffer files to new format and compressing them.");
        // Existing buffer files are converted before any MessageBuffer is built over the same
        // directory.
        new BufferFileConverter(bufferFilesPath).convert();
        logger.info("Buffer files successfully converted.");

        logger.debug("start initialize receivers");

        try {
            Properties props = new Properties();
            // The Quartz pool has two threads per configured port and never fewer than 10. For
            // example, 8 ports give 16 threads and 3 ports give 10.
            props.setProperty("org.quartz.threadPool.threadCount", String.valueOf(Math.max(10, config.getPortsTotal() * 2)));
            // A trigger is treated as misfired only when it is more than 11 s late; see the
            // do-nothing misfire policy in quartzSchedule.
            props.setProperty("org.quartz.jobStore.misfireThreshold", "11000");
            scheduler = new StdSchedulerFactory(props).getScheduler();
            scheduler.start();
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }

        for (Receiver receiver : config.getReceivers()) {

            try {
                // Inactive receivers get no thread, buffer or fetcher, so getFileFetcher returns
                // null for them.
                if (receiver.isActive()) {
                    final String shortUrl = receiver.getReceiverUrl();
                    logger.debug(String.format("before initialize receiver thread for [%s]", shortUrl));
                    // buffer capacity: 10 messages per port, at least one port
                    MessageBuffer msgBuffer = new MessageBuffer(receiver, bufferFilesPath, Math.max(config.getPortsTotal(), 1) * 10);

                    // Capacity example: 3 ports give 30 messages and 0 ports give 10. The same
                    // on-demand manager is shared by every worker.
                    ReceiverMonitorThread worker = new ReceiverMonitorThread(receiver, msgBuffer, onDemandOpenLMCommandManager);
                    // Names are RECEIVER-[n]_host:port, with n counting only the active receivers
                    // created so far, starting at 1.
                    Thread thread = new Thread(worker, "RECEIVER-[" + (i + 1) + "]_" + receiver.getHostPortString());
                    receiverThreads.add(thread);
                    logger.debug(String.format("receiver [%s] thread for [%s] initialized ", (i + 1), shortUrl));
                    mapRunnables.put(thread, worker);

                    FetchFile fetchFile = new FetchFile();
                    // The fetcher's results are delivered to this receiver's worker through the
                    // observer link.
                    fetchFile.addObserver(worker);

                    mapQueues.put(thread, msgBuffer);
                    mapFileFatchers.put(receiver, fetchFile);

                    // The counter advances only after a receiver is fully registered, so the
                    // thread numbering has no gaps from inactive receivers.
                    i++;
                }
            } catch (Exception ex) {
                logger.error(String.format("error ocuured when trying to create ReceiverMonitorThread for receiver [%s]", receiver.getReceiverUrl()), ex);
            }
        }    // for receiver

        // The listener is registered before the receivers start.
        setupConnectionCheckListener();

        // Threads are started only after all maps are filled, so a worker never runs before its
        // buffer and fetcher are registered.
        for (Thread t : receiverThreads) {
            t.start();
        }

        //after receiver initialized , will initialize worker thread for all other obeservable
        initObservableObjects();

        // Uses the first license server's host only; nothing is scheduled when no server is
        // configured.
        initBrokerKeepAlive(config.getServers());
        scheduleBrokerConfiguration();

        try {
            // Errors here, such as a receiver failing checkParameters, are logged and startup
            // continues. The relay below is still scheduled, but producers may not be.
            initObservableThreads();
        } catch (Exception ex) {
            logger.error("Error occured while trying to initialize MainProgram objects ", ex);
        }

        // messages - sched to send messages
        messagesThreads = schedulerFactory.createScheduler(1, "ServerMessages");

        //set schedule to send messages
        //messageScheduleTask can be managed in one thread , since it is only shifting messages from the serverMessagesWaiting queue to the receivers
        messagesThreads.scheduleWithFixedDelay(messageScheduleTask, 10, 5, TimeUnit.SECONDS);

    }

    /**
     * Answers each CheckConnection message on the broker channel by pinging a server built from
     * the message data. The result is sent back on the same channel in every case: SUCCESS only
     * for a valid ping response, otherwise FAIL with the invalid response or the exception message
     * as text.
     */
    private void setupConnectionCheckListener() {
        final BrokerMessageChannel messageChannel = BrokerMessageChannel.getInstance(ConfigFile.Instance().getFile());
        messageChannel.addMessageListener(CheckConnection.class, received -> {
            CheckConnection message = received;
            CheckConnectionResult.Result result = CheckConnectionResult.Result.FAIL;
            String text = null;
            try {
                // A fresh FailureCounter is used for each check, so these pings do not count
                // against a real transport's failures.
                OpenLmTransport transport = OpenLmTransport.createTransport(message.data, new FailureCounter());
                String response = transport.pingServer();
                // A response that arrives but is not a valid ping reply is still reported as FAIL,
                // with the raw response in the text.
                if (transport.isValidPingResponse(response)) {
                    result = CheckConnectionResult.Result.SUCCESS;
                } else {
                    text = "Invalid response: " + response;
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                text = e.getMessage();
            } finally {
                // The reply is sent from finally so a ping exception still produces a FAIL result;
                // a failure to send is only logged.
                try {
                    messageChannel.send(new CheckConnectionResult(message.data, result, text));
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Stops the receiver workers, then shuts down every executor that was created and the Quartz
     * scheduler. Tasks already running are interrupted by shutdownNow.
     */
    private void stop() {
        System.out.println("----------------service is about to stop " + new Date());
        stopped = true;

        // The whole teardown runs under this instance's monitor, so it cannot overlap another
        // synchronized block on the same object.
        synchronized (this) {

            for (Thread thread : receiverThreads) {
                ReceiverMonitorThread receiverWorker = mapRunnables.get(thread);
                receiverWorker.stop();
            }

            // executors may be missing when start failed or no license server is defined
            if (messagesThreads != null) {
                // shutdownNow drops queued tasks and interrupts running ones, so a message being
                // relayed may be cut short.
                messagesThreads.shutdownNow();
            }
            if (externalComandsExecuterService != null) {
                externalComandsExecuterService.shutdownNow();
            }
            if (optionFileExecuterService != null) {
                optionFileExecuterService.shutdownNow();
            }
            if (licenseFileExecuterService != null) {
                licenseFileExecuterService.shutdownNow();
            }
            if (dataInquiryExecuterService != null) {
                dataInquiryExecuterService.shutdownNow();
            }
            if (brokerConfigurationExecuterService != null) {
                brokerConfigurationExecuterService.shutdownNow();
            }
            if (brokerKeepAliveExecuterService != null) {
                brokerKeepAliveExecuterService.shutdownNow();
            }
            if (getBrokerCommandsExecutorService != null) {
                getBrokerCommandsExecutorService.shutdownNow();
            }
            if (scheduler != null) {
                try {
                    // The no-argument shutdown does not wait for running Quartz jobs to finish.
                    scheduler.shutdown();
                } catch (SchedulerException e) {
                    logger.error(e.getMessage(), e);
                }
            }

            // Wakes one thread waiting on this instance's monitor, if there is one.
            notify();
        }

    }

    /**
     * Every license reader bound to an equal port is cleared and then run again with the supplied
     * result. The 12-hour task passes CommandResult(-1, null, port) for each port.
     */
    public void resetPortLicenseFiles(Port port, CommandResult result) {
        for (LicenseReader licreader : license_readers) {
            if (licreader.getPort().equals(port)) {
                licreader.resetLicenseFiles();
                // The reset comes first so the following run re-reads and re-sends the license
                // files in full.
                licreader.runWithResult(result);
            }
        }
    }

    /**
     * Matching uses vendor equality alone; the port argument is not compared, so every cycler with
     * an equal vendor is reset.
     */
    public void resetVendorCycler(Port port, Vendor commandVendor) {
        for (VendorCycler vendorCycler : option_files) {
            if (vendorCycler.getVendor().equals(commandVendor)) {
                vendorCycler.reset();
            }
        }
    }

    /**
     * Keep-alive and broker-command polling are tied to a single machine name, taken from the
     * first configured license server.
     */
    private void initBrokerKeepAlive(ArrayList<LicenseServer> licenseServers) {
        if (licenseServers.size() > 0) {

            // With several servers only a warning is logged; the others get no keep-alive of their
            // own.
            if (licenseServers.size() != 1) {
                logger.warn(String.format("Few license servers defined, selecting the first one: [%s]", licenseServers.get(0).getHost()));
            }
            String machineName = licenseServers.get(0).getHost();

            BrokerKeepAlive brokerKeepAlive = new BrokerKeepAlive(machineName);

            this.brokerKeepAliveExecuterService = schedulerFactory.createScheduler(1, "BrokerKeepAlive");
            observeReceiver(brokerKeepAlive);

            // First run after 2 s, then 60 s between the end of one run and the start of the next.
            // The observers added above receive whatever the keep-alive reports.
            this.brokerKeepAliveExecuterService.scheduleWithFixedDelay(brokerKeepAlive, 2, 60, TimeUnit.SECONDS);

            GetBrokerCommands getBrokerCommands = new GetBrokerCommands(machineName);
            this.getBrokerCommandsExecutorService = schedulerFactory.createScheduler(1, "GetBrokerCommands");
            observeReceiver(getBrokerCommands);

            // Commands are polled much more often than the keep-alive: 2 s after start, then every
            // 10 s from the end of the previous poll.
            this.getBrokerCommandsExecutorService.scheduleWithFixedDelay(getBrokerCommands, 2, 10, TimeUnit.SECONDS);
        } else {
            logger.error("No license servers defined, can't run BrokerKeepAlive or GetBrokerCommands");
        }
    }

    /**
     * Registration copies the receiver list as it is now. A receiver added later would not observe
     * producers registered earlier, and calling this before start fills receiverThreads leaves
     * only the Recorder attached.
     */
    private void observeReceiver(Observable observable) {
        for (Thread thread : receiverThreads) {
            ReceiverMonitorThread receiverWorker = mapRunnables.get(thread);
            observable.addObserver(receiverWorker);
        }
        // The Recorder singleton observes every producer as well, whether or not any receiver
        // exists.
        observable.addObserver(Recorder.getInstance());
    }

    /**
     * Sends the broker configuration to all eligible receivers right away and then every 5
     * minutes, at a fixed rate measured from each scheduled start.
     */
    private void scheduleBrokerConfiguration() {
        ScheduledExecutorService scheduler = schedulerFactory.createScheduler(1, "BrokerConfiguration");
        this.brokerConfigurationExecuterService = scheduler;
        // The local name hides the Quartz scheduler field; only this executor is used inside the
        // method.
        scheduler.scheduleAtFixedRate(() -> {
            // Every exception is caught inside the task. An exception escaping a
            // ScheduledExecutorService task would cancel all of its later runs.
            try {
                IServerMessage msg = new BrokerConfigMessage();
                Source src = new DOMSource(msg.getDocument());
                BrokerMessage configMessage = new BrokerMessage(BROKER_MESSAGE_TYPE.BrokerConfiguration, src);
                logger.debug("MainProgram is about to send broker configuration message to Server ");
                sendInfo(configMessage);
            } catch (Exception ex) {
                logger.error("Failed to sendInfo of broker configuration ", ex);
            }

        }, 0, 5, TimeUnit.MINUTES);

    }

    /**
     * Returns the fetcher created for an active receiver in start, or null with an error log for
     * any other receiver. Lookup relies on Receiver equality and hashing.
     */
    public FetchFile getFileFetcher(Receiver demandReceiver) {

        FetchFile fetcher = null;

        if (mapFileFatchers.containsKey(demandReceiver)) {
            fetcher = mapFileFatchers.get(demandReceiver);
        } else {
            logger.error(String.format("No file fetcher for receiver %s", demandReceiver));
        }

        return fetcher;
    }

    /**
     * Returns the first cycler whose port equals the given port's number and whose vendor name
     * matches, or null if none does.
     */
    public VendorCycler getVendorCycler(Port port, Vendor vendor) {
        VendorCycler vendorCycler = null;
        for (VendorCycler vc : option_files) {
            // The cycler's port is compared with the port number, not with a Port object, so both
            // sides must use the same representation.
            if (vc.getPort().equals(port.getPortNumber()) && vc.getVendor().getVendor().equals(vendor.getVendor())) {
                vendorCycler = vc;
                break;
            }
        }
        return vendorCycler;
    }

    /**
     * Queues one extra run of the composite with zero delay, on top of its cron schedule. Log
     * readers call this through their immediate-run callback. It needs dataInquiryExecuterService,
     * which exists only after initObservableThreads.
     */
    public void runImmediately(CompositeLogLicenseDataReader logReader) {
        logger.info("Schedule composite reader for immediate run: " + logReader);
        dataInquiryExecuterService.schedule(logReader, 0, TimeUnit.SECONDS);
    }

    /**
     * Suspends every receiver worker in creation order; buffered messages stay where they are.
     */
    public void suspendSending() {
        // suspend the receivers
        for (final Thread thread : receiverThreads) {
            final ReceiverMonitorThread receiver = mapRunnables.get(thread);
            receiver.suspend();
        }
    }
    
    /**
     * Resumes every receiver worker and hands each one the same observable and priority message.
     */
    public void continueSending(Observable o, Object priorityMessage) {
        // resume the receivers
        for (final Thread thread : receiverThreads) {
            final ReceiverMonitorThread receiver = mapRunnables.get(thread);
            receiver.continueSending(o, priorityMessage);
        }
    }
}
