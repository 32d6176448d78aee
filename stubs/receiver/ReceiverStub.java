// Stand-in for the OpenLM Server (the receiver): the HTTP server that the broker sends its messages to and asks for
// commands. It saves every message it receives, answers GetBrokerCommands with the COMMAND elements a user queued
// as files, and everything else with Success.
//
// Run: java stubs/receiver/ReceiverStub.java PORT FOLDER
//   FOLDER/received/NNNNNN_TYPE.xml          every message received (uploads beside it: NNNNNN_TYPE_<filename>)
//   FOLDER/replies/TYPE.xml                  the answer to the next message of that type (handed out once)
//   FOLDER/commands/*.xml                    COMMAND elements for the next GetBrokerCommands (handed out once)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ReceiverStub {

    static final String SUCCESS = "<ULM><MESSAGE type=\"Success\"/></ULM>";

    static Path received, replies, commands;
    static int sequence;

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/receiver/ReceiverStub.java PORT FOLDER");
            System.exit(2);
        }
        Path folder = Path.of(args[1]);
        received = Files.createDirectories(folder.resolve("received"));
        replies = Files.createDirectories(folder.resolve("replies"));
        commands = Files.createDirectories(folder.resolve("commands"));
        try (var names = Files.list(received)) {
            sequence = names.map(p -> p.getFileName().toString()).filter(n -> n.matches("\\d{6}_.*"))
                    .mapToInt(n -> Integer.parseInt(n.substring(0, 6))).max().orElse(0);
        }
        // no executor: one request at a time, so the numbering and the hand-outs need no locking
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ReceiverStub::handle);
        server.start();
        System.out.println("Receiver stand-in on http://127.0.0.1:" + args[0] + "/ saving into " + received.toAbsolutePath());
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if (method.equals("GET")) {
                answer(exchange, 200, SUCCESS);
            } else if (method.equals("POST")) {
                post(exchange);
            } else {
                answer(exchange, 405, "<ULM><MESSAGE type=\"Error\">Method not allowed</MESSAGE></ULM>");
            }
        } catch (Exception e) {
            System.out.println("error: " + e);
            answer(exchange, 500, "<ULM><MESSAGE type=\"Error\">" + escape(String.valueOf(e.getMessage())) + "</MESSAGE></ULM>");
        } finally {
            exchange.close();
        }
    }

    static void post(HttpExchange exchange) throws Exception {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] message = body;
        Map<String, byte[]> parts = null;
        String fileName = null;
        if (contentType.toLowerCase().startsWith("multipart/form-data")) {
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (!boundary.find()) {
                throw new IOException("multipart without boundary");
            }
            parts = new HashMap<>();
            Map<String, String> fileNames = new HashMap<>();
            parseMultipart(body, boundary.group(1), parts, fileNames);
            message = parts.getOrDefault("message", new byte[0]);
            fileName = fileNames.get("file");
        }
        String xml = new String(message, StandardCharsets.UTF_8);
        Document document = null;
        String type;
        try {
            document = parse(xml);
            Element messageElement = (Element) document.getElementsByTagName("MESSAGE").item(0);
            type = messageElement == null ? "" : messageElement.getAttribute("type");
        } catch (Exception e) {
            type = "";
        }
        String safeType = type.isEmpty() ? "INVALID" : type.replaceAll("[^A-Za-z0-9_.-]", "_");
        String number = String.format("%06d", ++sequence);
        Files.write(received.resolve(number + "_" + safeType + ".xml"), message);
        String line = number + " " + safeType;
        if (parts != null) {
            line += " task_id=" + new String(parts.getOrDefault("task_id", new byte[0]), StandardCharsets.UTF_8);
            if (parts.containsKey("file")) {
                String safeName = fileName == null || fileName.isEmpty() ? "file"
                        : fileName.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9_.-]", "_");
                Files.write(received.resolve(number + "_" + safeType + "_" + safeName), parts.get("file"));
                line += " file=" + safeName;
            }
        }
        if (document == null || type.isEmpty()) {
            System.out.println(line + " -> 400 (not a ULM message)");
            answer(exchange, 400, "<ULM><MESSAGE type=\"Error\">Not a ULM message</MESSAGE></ULM>");
            return;
        }
        String reply = SUCCESS;
        Path queued = replies.resolve(safeType + ".xml");
        if (Files.isRegularFile(queued)) {
            reply = Files.readString(queued, StandardCharsets.UTF_8);
            Files.delete(queued);
            line += " -> reply " + queued.getFileName();
        } else if (type.equals("GetBrokerCommands")) {
            Element serverInfo = (Element) document.getElementsByTagName("server_info").item(0);
            String serverName = serverInfo == null ? "" : serverInfo.getAttribute("server");
            String commandsXml = takeCommands();
            if (!commandsXml.isEmpty()) {
                reply = "<ULM><MESSAGE type=\"BrokerCommandsList\" serverName=\"" + escape(serverName) + "\">"
                        + commandsXml + "</MESSAGE></ULM>";
                line += " -> BrokerCommandsList";
            }
        }
        System.out.println(line);
        answer(exchange, 200, reply);
    }

    /** @return the COMMAND elements of the queued command files, in file-name order; the files are deleted */
    static String takeCommands() throws Exception {
        File[] files = commands.toFile().listFiles((dir, name) -> name.endsWith(".xml"));
        if (files == null) {
            return "";
        }
        Arrays.sort(files);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        for (File file : files) {
            String content = Files.readString(file.toPath(), StandardCharsets.UTF_8).replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
            NodeList commandElements;
            try {
                commandElements = parse("<COMMANDS>" + content + "</COMMANDS>").getElementsByTagName("COMMAND");
            } catch (Exception e) {
                System.out.println("skipping " + file.getName() + " (renamed to .bad): " + e.getMessage());
                file.renameTo(new File(file.getPath() + ".bad"));
                continue;
            }
            for (int i = 0; i < commandElements.getLength(); i++) {
                transformer.transform(new DOMSource(commandElements.item(i)), new StreamResult(out));
            }
            Files.delete(file.toPath());
        }
        return out.toString();
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        var builder = factory.newDocumentBuilder();
        builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler()); // fatal errors are thrown, not printed
        return builder.parse(new InputSource(new StringReader(xml)));
    }

    /** Splits a multipart/form-data body into its parts by name; the file names of parts that have one go to fileNames. */
    static void parseMultipart(byte[] body, String boundary, Map<String, byte[]> parts, Map<String, String> fileNames) {
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte: indexes are byte offsets
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length();
            if (text.startsWith("--", headersStart)) {
                break; // the closing delimiter
            }
            headersStart = text.indexOf("\r\n", headersStart) + 2;
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            int next = text.indexOf("\r\n" + delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = text.substring(headersStart, headersEnd);
            Matcher name = Pattern.compile("(?i)content-disposition:.*?\\bname=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next));
                Matcher fileName = Pattern.compile("(?i)content-disposition:.*?\\bfilename=\"([^\"]*)\"").matcher(headers);
                if (fileName.find()) {
                    fileNames.put(name.group(1), new String(fileName.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
            start = next + 2;
        }
    }

    static void answer(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
