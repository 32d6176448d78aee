/*
 * Runs on-demand commands on one single-thread executor per server id, so commands for the same
 * server run one at a time in submission order while different servers run side by side. Each
 * submission's Future goes into a shared pending queue. A scheduled task checks that queue every
 * five seconds, with the first run after five seconds. For each finished future it forwards the
 * CommandResult to the serverMessages queue given to the constructor, then removes the future.
 * sendError skips execution and queues an already-completed future that carries an error result,
 * so the error reaches serverMessages by the same polling path.
 */
package project.externalcommands;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.concurrent.ConcurrentUtils;
import org.apache.log4j.Logger;

import project.BrokerThreadFactory;
import project.IServerMessage;
import project.configXml.LicenseServer;
import project.configXml.Port;
import project.configXml.Receiver;

public class OnDemandCommandsManager {
    /**
     * Executors are created lazily on the first command for an id and kept for the life of the
     * manager; nothing here shuts them down.
     */
    private Map<String, ExecutorService> serverCommandsQueue = new ConcurrentHashMap<>();
    /**
     * Futures waiting to be forwarded, in submission order; only the polling task removes entries.
     */
    private BlockingQueue<Future<CommandResult>> commandResults = new LinkedBlockingQueue<>();
    private ScheduledExecutorService resultsThreads;
    ThreadFactory onDemandCOmmandsThreadFactory = new BrokerThreadFactory("OnDemandCommands");

    BlockingQueue<IServerMessage> serverMessages;

    private static Logger logger = Logger.getLogger(OnDemandCommandsManager.class);

    public OnDemandCommandsManager(BlockingQueue<IServerMessage> serverMessages) {
        this.serverMessages = serverMessages;
        // A single scheduler thread runs every poll, so two polls never process the queue at the
        // same time.
        resultsThreads = Executors.newSingleThreadScheduledExecutor(onDemandCOmmandsThreadFactory);
        resultsThreads.scheduleAtFixedRate(resultsScheduler, 5, 5, TimeUnit.SECONDS);
    }

    public void Add(String serverId, OnDemandCommand command) {
        // ConcurrentHashMap.computeIfAbsent runs the factory at most once per id, so concurrent
        // Add calls for a new server share one executor.
        ExecutorService executorService = serverCommandsQueue
                .computeIfAbsent(serverId, id -> Executors.newSingleThreadExecutor(new BrokerThreadFactory("Server_" + id + "_Commands")));

        logger.debug(String.format("broker got new command from central server - taskId:%s, name: %s, data: %s"
                , command.uniqueId, command.getName(), command.commandData));

        // submit returns at once; the result is collected by the polling task on a later run, not
        // here.
        Future<CommandResult> futureResult = executorService.submit(command);
        sendResponse(futureResult);

    }

    private boolean sendResponse(Future<CommandResult> futureResult) {
        return commandResults.add(futureResult);
    }

    public void sendError(String error, Receiver responseReceiver, int commandId, String host, String portNumber) {
        // Builds a port from the given host and port number so the error result names its target;
        // the other constructor arguments are null.
        Port port = new Port(new LicenseServer(host), "FLEXlm", null, null, null, portNumber);

        CommandResult result = new CommandResult(commandId, responseReceiver, port);
        result.setError(error);
        // constantFuture is already done, so the next poll forwards this error like any finished
        // command.
        sendResponse(ConcurrentUtils.constantFuture(result));
    }

    final Runnable resultsScheduler = new Runnable() {
        @Override
        public void run() {
            // Iterates a snapshot, so Add calls from other threads and the removals in finally do
            // not change the collection being looped over.
            Collection<Future<CommandResult>> tempCollection = new LinkedList<>();
            tempCollection.addAll(commandResults);
            for (Future<CommandResult> res : tempCollection) {

                // Unfinished futures stay queued and are checked again on the next five-second
                // run.
                if (res.isDone()) {
                    try {
                        // isDone is already true, so get returns without blocking; the timeout is
                        // only an upper bound.
                        CommandResult commandRes = res.get(10, TimeUnit.SECONDS);
                        logger.debug(String.format("Command [%s] has finished with status [%s]",
                                commandRes.getCommandId(), commandRes.getExecutionStatus().toString()));
                        serverMessages.add(commandRes);


                    } catch (TimeoutException ex) {
                        logger.error(ex.getMessage(), ex);
                    } catch (InterruptedException ex) {
                        logger.error(" the current thread was interrupted while waiting ", ex);
                    } catch (ExecutionException ex) {
                        logger.error(" the computation threw an exception", ex);
                    } catch (CancellationException ex) {
                        logger.error(" the computation was cancelled", ex);
                    } finally {
                        // Runs after success and after each caught exception, so a finished
                        // command is handled once and never retried.
                        boolean remove = commandResults.remove(res);
                        if (remove)
                            logger.debug("Command removed successfully");
                        else
                            logger.error("Failed to remove command ");
                    }

                } else {
                    logger.debug("Command NOT finished yet.");
                }
            }
        }
    };


}
