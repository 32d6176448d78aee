/*
 * Sends to one receiver URL with one timeout over HTTP. send, sendMultipart and pingServer all go
 * through request, which opens a new HttpURLConnection for each call. If there is a body, request
 * writes it with a fixed length, then checks the status and returns the response body decoded as
 * UTF-8. Every I/O failure, including a timeout, and every status other than 2xx becomes an
 * OpenLmTransportException. isValidPingResponse reads a ping's answer through ResponseHandler.
 */
package project.transport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import project.RESPONSE_MESSAGE_TYPE;
import project.ResponseHandler;
import project.configXml.Receiver;

/**
 * Sends messages to a receiver over HTTP: a message is POSTed as XML, a file part as multipart/form-data, a ping is a
 * GET. The receiver's answer is returned; no answer in sending_time_out seconds, or a status other than 2xx, is an
 * OpenLmTransportException.
 */
public class OpenLmTransport {

    private final URL url;
    private final int timeoutMs;

    private OpenLmTransport(URL url, int timeoutMs) {
        this.url = url;
        this.timeoutMs = timeoutMs;
    }

    /**
     * @param failureCounter the caller's count of failures: it is told of them by the caller, which gets each as an exception
     */
    public static OpenLmTransport createTransport(Receiver receiver, FailureCounter failureCounter) throws OpenLmTransportException {
        try {
            // sending_time_out is in seconds and is used for both the connect and the read
            // timeout; for example, 30 becomes 30000 ms.
            return new OpenLmTransport(new URL(receiver.getReceiverUrl()), receiver.getSendingTimeOut() * 1000);
        } catch (MalformedURLException e) {
            throw new OpenLmTransportException("Invalid receiver_url: " + receiver.getReceiverUrl(), e);
        }
    }

    public String send(String xml) throws OpenLmTransportException {
        return request("POST", "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends the message with the file: the parts message, task_id and file.
     */
    public String sendMultipart(String xml, File file, String taskId) throws OpenLmTransportException {
        // System.nanoTime makes the boundary differ from one call to the next.
        String boundary = "OpenLMBroker" + System.nanoTime();
        // The whole body, file included, is built in memory, so its exact length is known for
        // fixed-length streaming.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            writePart(body, boundary, "name=\"message\"", "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
            writePart(body, boundary, "name=\"task_id\"", "text/plain; charset=UTF-8", taskId.getBytes(StandardCharsets.UTF_8));
            writePart(body, boundary, "name=\"file\"; filename=\"" + file.getName() + "\"", "application/octet-stream", Files.readAllBytes(file.toPath()));
            // The closing delimiter carries two trailing dashes, which mark the end of the
            // multipart body.
            body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Only building the body can fail in this block, mainly reading the file.
            throw new OpenLmTransportException("Can't read the file to send: " + file.getAbsolutePath(), e);
        }
        return request("POST", "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    private static void writePart(ByteArrayOutputStream body, String boundary, String disposition, String contentType, byte[] content) throws IOException {
        // Each part is a delimiter line, then its headers, then a blank line, then the content,
        // then CRLF, as multipart/form-data requires.
        String header = String.format("--%s\r\nContent-Disposition: form-data; %s\r\nContent-Type: %s\r\n\r\n", boundary, disposition, contentType);
        body.write(header.getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    public String pingServer() throws OpenLmTransportException {
        // A null body skips the output step, so the GET carries no Content-Type and no body.
        return request("GET", null, null);
    }

    /**
     * @return true for a Success message
     */
    public boolean isValidPingResponse(String response) {
        // Any answer that ResponseHandler doesn't parse as Success counts as an invalid ping.
        return new ResponseHandler(null, null).parse(response) == RESPONSE_MESSAGE_TYPE.Success;
    }

    private String request(String method, String contentType, byte[] body) throws OpenLmTransportException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // Fixed-length mode sends a Content-Length header and streams the body without the
                // connection buffering it again.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            // Integer division keeps only the status class; for example, 204 gives 2 and passes,
            // while 404 gives 4 and fails.
            if (status / 100 != 2) {
                throw new OpenLmTransportException(String.format("Receiver %s answered %s %s", url, status, connection.getResponseMessage()));
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // This catch covers connect failures, timeouts and errors while writing the body. The
            // status exception thrown above is not an IOException, so it passes through unwrapped.
            throw new OpenLmTransportException(String.format("Receiver %s can't be reached: %s", url, e.getMessage()), e);
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection on the success path and on both
                // failure paths.
                connection.disconnect();
            }
        }
    }
}
