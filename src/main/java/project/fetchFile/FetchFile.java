package project.fetchFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Observable;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import project.configXml.Receiver;
import project.externalcommands.CommandResult;

public class FetchFile extends Observable
{
    private static final String TASK_ID = "task_id";
    private static final String TEMP_FILE = "temp_file";
    private static final String LOCATION = "location";

    private static Logger logger = Logger.getLogger(FetchFile.class);

    public CommandResult processCommand(Receiver receiver, String commandData, CommandResult result) throws IOException
    {
        logger.info(String.format("start process fetch file: taskId:%s", result.getCommandId()));

        final File fileToFetch = new File(commandData);
        if (!fileToFetch.exists())
        {
            throw new FileNotFoundException(commandData);
        }
        // The copy goes into the system temp directory under the source's bare name, so an
        // existing temp file with that name is truncated and overwritten.
        final File destFile = new File(System.getProperty("java.io.tmpdir"), fileToFetch.getName());

        try (FileChannel source = new FileInputStream(fileToFetch).getChannel();
             FileChannel destination = new FileOutputStream(destFile).getChannel() )
        {
            // One transfer from position 0 for the source size measured at this moment.
            destination.transferFrom(source, 0, source.size());

            logger.info("Temp file created to fetch: "+fileToFetch.getAbsolutePath());

            final int commandId = result.getCommandId();
            CommandResult commandResult = new CommandResult(commandId, receiver, result.getPort())
            {
                // Each call adds a temp_file element carrying the copy's location and the task id;
                // extractFile and getTaskId read these attributes back.
                @Override
                public Document getDocument()
                {
                    Document document = super.getDocument();
                    Element temp_file = document.createElement(TEMP_FILE);
                    temp_file.setAttribute(LOCATION, destFile.getAbsolutePath());
                    temp_file.setAttribute(TASK_ID, String.valueOf(commandId));

                    // The base document must contain a MESSAGE element, otherwise item(0) is null
                    // and appendChild throws.
                    document.getElementsByTagName("MESSAGE").item(0).appendChild(temp_file);

                    return document;
                }
            };

            // Without setChanged, notifyObservers does nothing.
            setChanged();
            notifyObservers(commandResult.getDocument());
            return commandResult;
        }
    }

    /**
     * Expects a DOMSource whose node is a Document with a temp_file element; only the first such
     * element is read, and a missing element or attribute throws.
     */
    public static File extractFile(Source source)
    {
        Node temp_file = ((Document) ((DOMSource)source).getNode()).getElementsByTagName(TEMP_FILE).item(0);
        return new File(temp_file.getAttributes().getNamedItem(LOCATION).getNodeValue());
    }

    public static String getTaskId(Source source)
    {
        Node temp_file = ((Document) ((DOMSource)source).getNode()).getElementsByTagName(TEMP_FILE).
                item(0);
        return temp_file.getAttributes().getNamedItem(TASK_ID).getNodeValue();
    }
}
