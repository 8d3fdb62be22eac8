// Stand-in for the machine reached over its Wi-Fi access point: a command session
// on TCP 7787 (line-based, answers end with an empty line) and a CAN recorder
// stream on TCP 7777 (16-byte frames). Listens on loopback only.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

public class MachineStandIn {
    public static final int COMMAND_PORT = 7787;
    public static final int CAN_PORT = 7777;

    private final String host;
    private final int commandPort;
    private final int canPort;
    private final List<String> received = new ArrayList<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final AtomicLong framesSent = new AtomicLong();
    private volatile boolean running;
    private ServerSocket commandServer;
    private ServerSocket canServer;

    public MachineStandIn() {
        this("127.0.0.1", COMMAND_PORT, CAN_PORT);
    }

    public MachineStandIn(String host, int commandPort, int canPort) {
        InetAddress address;
        try {
            address = InetAddress.getByName(host);
        } catch (IOException e) {
            throw new IllegalArgumentException("bad host: " + host, e);
        }
        if (!address.isLoopbackAddress()) {
            throw new IllegalArgumentException("stand-in listens on loopback only, not " + host);
        }
        this.host = host;
        this.commandPort = commandPort;
        this.canPort = canPort;
    }

    /** Binds both ports and starts the accept threads; returns when listening. */
    public synchronized void start() throws IOException {
        if (running) {
            return;
        }
        commandServer = bind(commandPort);
        try {
            canServer = bind(canPort);
        } catch (IOException e) {
            commandServer.close();
            throw e;
        }
        running = true;
        startThread("machine-cmd-accept", () -> acceptLoop(commandServer, this::serveCommands));
        startThread("machine-can-accept", () -> acceptLoop(canServer, this::serveCan));
    }

    /** Closes the server sockets and every client socket. */
    public synchronized void stop() {
        running = false;
        closeQuietly(commandServer);
        closeQuietly(canServer);
        for (Socket s : clients) {
            closeQuietly(s);
        }
        clients.clear();
    }

    public boolean isRunning() {
        return running;
    }

    /** Actual command port (useful when constructed with port 0). */
    public int commandPort() {
        return commandServer != null ? commandServer.getLocalPort() : commandPort;
    }

    /** Actual CAN port (useful when constructed with port 0). */
    public int canPort() {
        return canServer != null ? canServer.getLocalPort() : canPort;
    }

    /** Copy of every line received on the command port (including $nop / $quit). */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Number of CAN frames written to clients so far. */
    public long framesSent() {
        return framesSent.get();
    }

    private ServerSocket bind(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        return server;
    }

    private interface ClientHandler {
        void serve(Socket socket) throws IOException;
    }

    private void acceptLoop(ServerSocket server, ClientHandler handler) {
        while (running) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                break;
            }
            synchronized (this) {
                // A client accepted while stop runs would miss its close.
                if (!running) {
                    closeQuietly(socket);
                    break;
                }
                clients.add(socket);
            }
            startThread("machine-client-" + socket.getLocalPort() + "-" + socket.getPort(), () -> {
                try {
                    handler.serve(socket);
                } catch (IOException ignored) {
                    // client went away or server stopped
                } finally {
                    clients.remove(socket);
                    closeQuietly(socket);
                }
            });
        }
    }

    private void serveCommands(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isEmpty()) {
                continue;
            }
            synchronized (received) {
                received.add(line);
            }
            if (line.equals("$quit")) {
                break;
            }
            if (line.equals("$nop")) {
                continue;
            }
            out.write("ACK:" + line + "\n");
            out.write("LEN:" + line.length() + "\n");
            out.write("\n");
            out.flush();
        }
    }

    private void serveCan(Socket socket) throws IOException {
        socket.setTcpNoDelay(true);
        OutputStream out = socket.getOutputStream();
        int n = 0;
        while (running && !socket.isClosed()) {
            byte[] frame = frame(n);
            if (n % 5 == 4) {
                // split this frame across two writes so readers see a partial frame
                out.write(frame, 0, 7);
                out.flush();
                pause(5);
                out.write(frame, 7, frame.length - 7);
            } else {
                out.write(frame);
            }
            out.flush();
            framesSent.incrementAndGet();
            n++;
            pause(20);
        }
    }

    /** Frame n: id = 0x100 + n (LE), dlc = n % 9, 3 pad bytes, 8 data bytes (first dlc used). */
    static byte[] frame(int n) {
        byte[] f = new byte[16];
        int id = 0x100 + n;
        f[0] = (byte) id;
        f[1] = (byte) (id >>> 8);
        f[2] = (byte) (id >>> 16);
        f[3] = (byte) (id >>> 24);
        int dlc = n % 9;
        f[4] = (byte) dlc;
        for (int i = 0; i < dlc; i++) {
            f[8 + i] = (byte) (n + i * 17);
        }
        return f;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void startThread(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(AutoCloseable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception ignored) {
            // nothing to do
        }
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int cmd = args.length > 1 ? Integer.parseInt(args[1]) : COMMAND_PORT;
        int can = args.length > 2 ? Integer.parseInt(args[2]) : CAN_PORT;
        MachineStandIn machine = new MachineStandIn(host, cmd, can);
        machine.start();
        System.out.println("machine stand-in on " + host + " ports " + machine.commandPort()
                + " (commands) and " + machine.canPort() + " (CAN)");
        CountDownLatch done = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            machine.stop();
            done.countDown();
        }));
        done.await();
    }
}
