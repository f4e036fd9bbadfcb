/*
 * Stands in for Amazon S3 as the AWS Android SDK 2.2.22 client speaks it, path-style (/<bucket>/<key>):
 * object put (plain or aws-chunked body), get (with a "bytes=a-b" Range), head and delete. Signatures
 * are not checked. Part of MideNoServer, on its own port with plain sockets: the SDK reads the ETag
 * and Content-Length reply headers in exactly that case, which com.sun.net.httpserver rewrites.
 */
package com.mideno.stubs.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class S3Service {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final ServerSocket mSocket;
    /** Objects by "bucket/key". */
    private final Map<String, byte[]> mObjects = new ConcurrentHashMap<>();

    /** Binds the wanted port when it is free again (else any) and accepts on the executor. */
    S3Service(int wantedPort, final ExecutorService executor) throws IOException {
        mSocket = new ServerSocket();
        mSocket.setReuseAddress(true);
        mSocket.bind(new InetSocketAddress(MideNoServer.HOST, MideNoServer.bindPort(wantedPort)), 50);
        executor.execute(() -> {
            while (!mSocket.isClosed()) {
                try {
                    final Socket socket = mSocket.accept();
                    executor.execute(() -> serve(socket));
                } catch (IOException | RejectedExecutionException e) {
                    // closed by stop()
                }
            }
        });
    }

    int getPort() {
        return mSocket.getLocalPort();
    }

    void stop() {
        try {
            mSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    byte[] get(String path) {
        return mObjects.get(path);
    }

    void put(String path, byte[] data) {
        mObjects.put(path, data);
    }

    // One keep-alive connection: requests until the client closes it.
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            for (String requestLine; (requestLine = line(in)) != null && !requestLine.isEmpty(); ) {
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (String h; !(h = line(in)).isEmpty(); )
                    headers.put(h.substring(0, h.indexOf(':')).trim(), h.substring(h.indexOf(':') + 1).trim());
                if ("100-continue".equalsIgnoreCase(headers.get("Expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                byte[] body = new byte[Integer.parseInt(headers.containsKey("Content-Length") ? headers.get("Content-Length") : "0")];
                for (int n = 0, r; n < body.length; n += r)
                    if ((r = in.read(body, n, body.length - n)) < 0)
                        return;
                String[] parts = requestLine.split(" ");
                String path = MideNoServer.decode(parts[1].replaceFirst("\\?.*", "").substring(1));
                if (String.valueOf(headers.get("x-amz-content-sha256")).startsWith("STREAMING-"))
                    body = dechunk(body);
                respond(out, parts[0], path, body, headers.get("Range"));
            }
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    private void respond(OutputStream out, String method, String path, byte[] body, String range) throws IOException {
        // A PUT to a bare bucket falls through to 405 instead of creating the bucket as S3 does.
        // No Content-MD5 header is checked, while S3 rejects a mismatch with BadDigest.
        if (method.equals("PUT") && path.indexOf('/') > 0) {
            mObjects.put(path, body);
            write(out, "200 OK", "ETag: \"" + md5(body) + "\"\r\n", new byte[0], false);
        } else if (method.equals("DELETE")) {
            mObjects.remove(path);
            write(out, "204 No Content", "", new byte[0], false);
        } else if (method.equals("GET") || method.equals("HEAD")) {
            // No bucket has to exist. An unknown bucket, or a GET of a bucket itself, gives this
            // NoSuchKey reply, where S3 answers NoSuchBucket or lists the bucket.
            byte[] data = mObjects.get(path);
            if (data == null) {
                byte[] error = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>NoSuchKey</Code><Message>The specified key does not exist."
                        + "</Message><Key>" + path + "</Key></Error>").getBytes(StandardCharsets.UTF_8);
                write(out, "404 Not Found", "Content-Type: application/xml\r\n", error, method.equals("HEAD"));
                return;
            }
            // No Last-Modified header is sent, though S3 includes one on every object reply.
            String headers = "ETag: \"" + md5(data) + "\"\r\nContent-Type: application/octet-stream\r\n";
            Matcher m = RANGE.matcher(range == null ? "" : range);
            // A suffix range such as bytes=-500, or a start past the end, gets the whole object
            // with 200, where S3 serves the suffix or answers 416 InvalidRange.
            if (m.matches() && Integer.parseInt(m.group(1)) < data.length) {
                int from = Integer.parseInt(m.group(1));
                int to = m.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(m.group(2)), data.length - 1);
                byte[] part = new byte[to - from + 1];
                System.arraycopy(data, from, part, 0, part.length);
                write(out, "206 Partial Content", headers + "Content-Range: bytes " + from + "-" + to + "/" + data.length + "\r\n", part, method.equals("HEAD"));
            } else {
                write(out, "200 OK", headers, data, method.equals("HEAD"));
            }
        } else {
            write(out, "405 Method Not Allowed", "", new byte[0], false);
        }
    }

    private static void write(OutputStream out, String status, String headers, byte[] body, boolean headOnly) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        if (!headOnly)
            out.write(body);
        out.flush();
    }

    // aws-chunked: "<hex size>;chunk-signature=<sig>\r\n<data>\r\n" ... until a chunk of size 0.
    private static byte[] dechunk(byte[] body) throws IOException {
        InputStream in = new java.io.ByteArrayInputStream(body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String header; (header = line(in)) != null && !header.isEmpty(); ) {
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0)
                break;
            byte[] chunk = new byte[size];
            for (int n = 0, r; n < size && (r = in.read(chunk, n, size - n)) > 0; n += r)
                ;
            out.write(chunk);
            line(in);
        }
        return out.toByteArray();
    }

    // A line without its CRLF, or null at the end of the stream.
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0)
                return bytes.size() == 0 ? null : bytes.toString("UTF-8");
            if (c != '\r')
                bytes.write(c);
        }
        return bytes.toString("UTF-8");
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
