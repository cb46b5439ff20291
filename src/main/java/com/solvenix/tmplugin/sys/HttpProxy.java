/*
 * Runs a loopback-only reverse proxy that accepts local connections and relays each HTTP exchange
 * to one configured target host, over plain TCP or TLS. The start method binds the server socket
 * and runs an accept loop on the shared thread pool, handing every accepted socket to a ProxyTask
 * on that same pool. Each task reads the request line and headers, rewrites or drops some headers,
 * forwards the body, then copies the status line, headers and body back, handling chunked,
 * fixed-length and read-until-close bodies. WebSocket upgrades instead become a two-thread byte
 * tunnel. The target host, port and TLS flag are instance fields read when each task connects, so
 * refreshProxy only affects connections accepted afterwards.
 */
package com.solvenix.tmplugin.sys;

import android.util.Log;

import com.solvenix.common.util.LogUtil;
import com.solvenix.common.util.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpProxy {
    // 目标 HTTPS 服务器地址
    private String targetHttpsHost;

    // 目标 HTTPS 服务器端口
    private int targetHttpsPort;
    private boolean isHttps = true;
    private ServerSocket serverSocket;
    private boolean isRunning = false;
    private Socket clientSocket;
    private static final String TAG = "HttpProxy";

    /**
     * Volatile is what makes the double-checked locking in getSingleton correct: a thread that
     * sees a non-null reference outside the lock also sees a fully constructed instance.
     */
    private static volatile HttpProxy singleton;

    public static HttpProxy getSingleton() {
        if (singleton == null) {
            synchronized (HttpProxy.class) {
                if (singleton == null) {
                    singleton = new HttpProxy();
                }
            }
        }
        return singleton;
    }

    private HttpProxy() {
    }

    // 启动代理服务器
    public void start(int localPort, String host, int port, boolean isHttps) {
        if (isRunning) {
            Log.w(TAG, "Server is already running.");
            return;
        }
        // Closes any server socket left from an earlier run before a new one is bound; stop also
        // clears isRunning, which is set again on the next line.
        stop();
        isRunning = true;
        this.targetHttpsHost = host;
        this.targetHttpsPort = port;
        this.isHttps = isHttps;

        try {
            serverSocket = new ServerSocket();
            // Reuse-address lets the same local port be bound again right after a previous server
            // socket on it was closed.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), localPort));
            System.out.println("仅在本地 (127.0.0.1 / localhost) 有效");
            ThreadPool.getExecutor().execute(() -> {
                // The loop ends only after stop clears isRunning. Closing the server socket makes
                // a blocked accept throw, and the loop then checks the flag again and exits.
                while (isRunning) {
                    try {
                        // 1. 接收客户端连接
                        clientSocket = serverSocket.accept();
                        // 2. 将连接交给线程池处理，主线程立即返回等待下一个连接
                        ThreadPool.getExecutor().execute(new ProxyTask(clientSocket));
                    } catch (IOException e) {
                        LogUtil.e("Error accepting client connection", e);
                        // A failed accept caused by stop is expected, so it is only reported on
                        // stderr while the server is still meant to be running.
                        if (isRunning) {
                            System.err.println("接受客户端连接时出错: " + e.getMessage());
                        }
                    }
                }
            });
        } catch (Exception e) {
            isRunning = false;
            System.err.println("无法在端口 " + localPort + " 上启动服务器: " + e.getMessage());
        } finally {
            System.out.println("正在关闭代理服务器...");
        }
    }

    /**
     * Only changes where later connections go; a task that has already opened its target socket
     * keeps that connection.
     */
    public void refreshProxy(String host, int port, boolean isHttps) {
        this.targetHttpsHost = host;
        this.targetHttpsPort = port;
        this.isHttps = isHttps;
    }

    // 停止代理服务器
    public void stop() {
        isRunning = false;
        if (serverSocket != null && !serverSocket.isClosed()) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing server socket", e);
            }
        }
    }

    /**
     * Inner rather than static so each task reads the outer target fields and uses the shared
     * helpers (readLine, pipe, tunnel, closeQuietly).
     */
    public class ProxyTask implements Runnable {
        private final Socket clientSocket;

        public ProxyTask(Socket clientSocket) {
            this.clientSocket = clientSocket;
        }

        @Override
        public void run() {
            InputStream clientIs = null;
            OutputStream clientOs = null;
            Socket targetSocket = null;
            OutputStream targetOs = null;
            InputStream targetIs = null;

            try {
                clientIs = clientSocket.getInputStream();
                clientOs = clientSocket.getOutputStream();

                // --- 请求过滤阶段 ---
                // 1. 读取并解析请求行
                String requestLine = readLine(clientIs);
                // readLine returns an empty string, not null, when the stream ends before any
                // byte, so this empty check is what catches a client that closes without sending
                // anything.
                if (requestLine == null || requestLine.isEmpty()) {
                    return; // 连接提前关闭
                }
                Log.d(TAG, "Received request: " + requestLine);

                String[] requestParts = requestLine.split(" ");
                // Expects the form "METHOD PATH VERSION"; "GET /a HTTP/1.1" splits into 3 parts,
                // while a shorter line closes the connection without contacting the target.
                if (requestParts.length < 3) {
                    return; // 无效的请求行
                }

                String method = requestParts[0];
                String path = requestParts[1];
                Log.d(TAG, "Request path: " + path);

                // 2. 连接到目标服务器
                Log.d(TAG, "Connecting to target: " + targetHttpsHost + ":" + targetHttpsPort + ",isHttps = " + isHttps);
                targetSocket = new Socket(targetHttpsHost, targetHttpsPort);

                // 3. 如果是 HTTPS，在目标服务器上进行 SSL 握手
                if (isHttps) {
                    try {
                        SSLContext sslContext = SSLContext.getInstance("TLS");
                        applyInsecureSslSettingsToContext(sslContext);
                        SSLSocketFactory factory = sslContext.getSocketFactory();
                        // Layers TLS over the already connected plain socket; autoClose set to
                        // true means closing the SSL socket also closes the underlying one, so
                        // only targetSocket needs closing in finally.
                        SSLSocket sslSocket = (SSLSocket) factory.createSocket(targetSocket, targetHttpsHost, targetHttpsPort, true);
                        // The handshake runs before any request bytes are written, so a TLS
                        // failure ends the task before the target sees a partial request.
                        sslSocket.startHandshake();
                        targetSocket = sslSocket; // 更新 socket 为 SSL Socket
                        Log.d(TAG, "SSL handshake successful.");
                    } catch (Exception e) {
                        Log.e(TAG, "SSL handshake failed", e);
                        // 如果握手失败，不改用明文连接，结束本次请求
                        throw e;
                    }
                }

                targetOs = targetSocket.getOutputStream();
                targetIs = targetSocket.getInputStream();

                // 4. 读取并转发请求头
                String contentLength = "0";
                String line;
                boolean isWebSocketUpgrade = false;
                String clientWebSocketKey = null;

                // 转发过滤后的请求行
                targetOs.write(requestLine.getBytes(StandardCharsets.UTF_8));
                targetOs.write("\r\n".getBytes(StandardCharsets.UTF_8));

                // The blank line that ends the headers is consumed here but not forwarded; the
                // terminator is written separately after the loop.
                while ((line = readLine(clientIs)) != null && !line.isEmpty()) {
                    // For "Content-Length: 42" the name is "Content-Length" and the value "42". A
                    // line without a colon yields the whole line as both name and value.
                    String headerName = line.split(":")[0].trim();
                    String headerValue = line.substring(line.indexOf(':') + 1).trim();

                    if ("Proxy-Connection".equalsIgnoreCase(headerName) || "Referer".equalsIgnoreCase(headerName)) {
                        Log.d(TAG, "Filtering header: " + line);
                        continue; // 过滤掉这些头，不转发
                    }
                    if ("upgrade".equalsIgnoreCase(headerName) && "websocket".equalsIgnoreCase(headerValue)) {
                        isWebSocketUpgrade = true;
                    }
                    if ("sec-websocket-key".equalsIgnoreCase(headerName)) {
                        clientWebSocketKey = headerValue;
                    }

                    // 修改 "Host" 头，使其指向目标服务器
                    if ("host".equalsIgnoreCase(headerName)) {
                        // With host "example.org" and port 443 the client's Host line becomes
                        // "Host: example.org:443", always including the port.
                        String newHost = "Host: " + targetHttpsHost + ":" + targetHttpsPort;
                        Log.d(TAG, "Rewriting Host header to: " + newHost);
                        targetOs.write((newHost + "\r\n").getBytes(StandardCharsets.UTF_8));
                        continue;
                    }

                    if ("Content-Length".equalsIgnoreCase(headerName)) {
                        contentLength = headerValue;
                    }

                    targetOs.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
                targetOs.write("\r\n".getBytes(StandardCharsets.UTF_8)); // 发送请求头的结束标记

                // --- 内容转发阶段 ---
                if (isWebSocketUpgrade) {
                    Log.d(TAG, "Detected WebSocket upgrade request. Handling handshake.");
                    // 转发握手响应，然后开始双向数据隧道
                    handleWebSocketHandshake(targetIs, clientOs, clientWebSocketKey);
                    Log.d(TAG, "WebSocket handshake successful. Starting tunneling.");
                    // Tunnel blocks until the client-to-target direction ends, and its finally
                    // block closes the target socket.
                    tunnel(clientSocket, clientIs, targetSocket, clientOs, targetIs);

                } else {
                    // 5. 转发请求体 (如果存在)
                    try {
                        // A value that is not a number is logged and the body is skipped rather
                        // than failing the request; headers already sent are still flushed.
                        int bodyLength = Integer.parseInt(contentLength);
                        if (bodyLength > 0) {
                            pipe(clientIs, targetOs, bodyLength);
                        }
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Invalid Content-Length header");
                    }
                    targetOs.flush(); // 确保所有请求数据都已发送
                }

                String responseLine = readLine(targetIs);
                if (responseLine == null) {
                    return; // 预料之中的连接关闭
                }
                Log.d(TAG, "Target response: " + responseLine);

                // 将响应行转发给客户端
                clientOs.write((responseLine + "\r\n").getBytes(StandardCharsets.UTF_8));

                // 读取并转发响应头
                Map<String, String> responseHeaders = new HashMap<>();
                while ((line = readLine(targetIs)) != null && !line.isEmpty()) {
                    // Each header is forwarded as it is read, but the blank terminator is not, so
                    // both branches below write the "\r\n" that closes the header block
                    // themselves.
                    clientOs.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
                    int separatorIndex = line.indexOf(':');
                    if (separatorIndex > 0) {
                        String key = line.substring(0, separatorIndex).trim().toLowerCase();
                        String value = line.substring(separatorIndex + 1).trim();
                        responseHeaders.put(key, value);
                    }
                }

                if ("chunked".equalsIgnoreCase(responseHeaders.get("transfer-encoding"))) {
                    Log.d(TAG, "Response is chunked. Forwarding chunk by chunk.");
                    clientOs.write("\r\n".getBytes(StandardCharsets.UTF_8)); // 确保头部结束
                    clientOs.flush();

                    while (true) {
                        // 读取块大小的行 (例如 "1A2B\r\n")
                        String chunkSizeLine = readLine(targetIs);
                        if (chunkSizeLine == null) {
                            break;
                        }

                        // 将块大小的行转发给客户端
                        clientOs.write((chunkSizeLine + "\r\n").getBytes(StandardCharsets.UTF_8));

                        int chunkSize;
                        try {
                            // 解析十六进制的块大小
                            chunkSize = Integer.parseInt(chunkSizeLine.trim(), 16);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Invalid chunk size: " + chunkSizeLine);
                            break;
                        }

                        // The zero-size chunk is the last one. The following line is read and
                        // dropped, and a bare CRLF is written to finish the body for the client.
                        if (chunkSize == 0) {
                            // 遇到最后一个块，表示结束
                            readLine(targetIs);
                            clientOs.write("\r\n".getBytes(StandardCharsets.UTF_8));
                            break;
                        }

                        // 转发块数据
                        pipe(targetIs, clientOs, chunkSize);
                        // 读取并转发块后的 \r\n
                        byte[] trailingCrlf = new byte[2];
                        // Reads the CRLF that follows every chunk's data so the next readLine
                        // starts at the next size line.
                        targetIs.read(trailingCrlf);
                        clientOs.write(trailingCrlf);

                        clientOs.flush();
                    }
                } else {
                    // 非分块响应，有 Content-Length 时转发该长度，否则使用管道直到连接关闭
                    Log.d(TAG, "Response is not chunked.");
                    clientOs.write("\r\n".getBytes(StandardCharsets.UTF_8));
                    clientOs.flush();
                    String responseLength = responseHeaders.get("content-length");
                    // Without a content-length header the length -1 makes pipe copy until the
                    // target closes the stream.
                    pipe(targetIs, clientOs, responseLength != null ? Long.parseLong(responseLength) : -1);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error in proxy task", e);
            } finally {
                // 确保所有资源都已关闭
                closeQuietly(clientIs);
                closeQuietly(clientOs);
                closeQuietly(clientSocket);
                closeQuietly(targetIs);
                closeQuietly(targetOs);
                closeQuietly(targetSocket);
            }
        }
    }

    // 从输入流读取一行，直到遇到CR、CRLF或LF
    private String readLine(InputStream is) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        int b;
        while ((b = is.read()) != -1) {
            if (b == '\r') {
                is.mark(1);
                if (is.read() != '\n') {
                    is.reset();
                }
                break;
            } else if (b == '\n') {
                break;
            }
            byteStream.write(b);
        }
        return byteStream.toString("UTF-8");
    }

    /**
     * Copies exactly length bytes, or everything until end of stream when length is -1. For length
     * 20000 the reads request 8192, 8192, then 3616 bytes; an early end of stream just stops the
     * copy without an error.
     */
    private void pipe(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buffer = new byte[8192];
        int bytesRead;
        long totalBytesRead = 0;
        while ((totalBytesRead < length) || length == -1) {
            // The cast to int is in range because the min is never larger than the 8192-byte
            // buffer.
            int bytesToRead = (length == -1) ? buffer.length : (int) Math.min(buffer.length, length - totalBytesRead);
            bytesRead = in.read(buffer, 0, bytesToRead);
            if (bytesRead == -1) {
                break;
            }
            out.write(buffer, 0, bytesRead);
            totalBytesRead += bytesRead;
        }
    }

    private void handleWebSocketHandshake(InputStream targetIs, OutputStream clientOs, String clientKey) throws IOException {
        // 读取服务器的 101 响应行
        String responseLine = readLine(targetIs);
        // Anything other than a status line starting "HTTP/1.1 101" throws, which reaches run's
        // catch and closes both sides.
        if (responseLine == null || !responseLine.startsWith("HTTP/1.1 101")) {
            throw new IOException("WebSocket handshake failed, expected 101 response but got: " + responseLine);
        }
        Log.d(TAG, "Forwarding WebSocket handshake response: " + responseLine);

        // 转发服务器的响应头
        clientOs.write((responseLine + "\r\n").getBytes(StandardCharsets.UTF_8));
        String line;
        // The server's headers are relayed unchanged, and the blank line that ends them is
        // rewritten after the loop.
        while ((line = readLine(targetIs)) != null && !line.isEmpty()) {
            clientOs.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        clientOs.write("\r\n".getBytes(StandardCharsets.UTF_8));
        clientOs.flush();
    }

    /**
     * Copies bytes both ways on two new threads, so neither direction blocks the other while
     * waiting to read.
     */
    private void tunnel(Socket clientSocket, InputStream clientIs, Socket targetSocket, OutputStream clientOs, InputStream targetIs) {
        Thread c2s = new Thread(() -> {
            try {
                pipe(clientIs, targetSocket.getOutputStream(), -1);
            } catch (IOException e) {
                Log.d(TAG, "Client -> Target tunnel closed.", e);
            } finally {
                // When the client stops sending, closing the target socket makes the other
                // thread's blocked read on targetIs end.
                closeQuietly(targetSocket);
            }
        });

        Thread s2c = new Thread(() -> {
            try {
                pipe(targetIs, clientOs, -1);
            } catch (IOException e) {
                Log.d(TAG, "Target -> Client tunnel closed.", e);
            } finally {
                // When the target stops sending, closing the client socket ends the
                // client-to-target read.
                closeQuietly(clientSocket);
            }
        });

        c2s.start();
        s2c.start();

        try {
            // Returns once the client-to-target direction finishes; by then its finally block has
            // closed the target socket.
            c2s.join();
            s2c.interrupt();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the call chain can still see that the
            // thread was interrupted.
            Thread.currentThread().interrupt();
        }
    }

    private void applyInsecureSslSettingsToContext(SSLContext sslContext)
            throws NoSuchAlgorithmException, KeyManagementException {
        sslContext.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, new SecureRandom());
    }

    /**
     * Accepts null so the finally block in run can close every resource, including ones never
     * opened before an early failure, and a failing close does not stop the closes after it.
     */
    private void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                Log.e(TAG, "Error closing resource", e);
            }
        }
    }
}
