/*
 * Runs a SOCKS5 relay inside a bound service. startServer binds one listening socket and hands it
 * to an accept loop on the pool. Each accepted client gets its own pool task, which negotiates a
 * method, reads one request, connects to the target and copies bytes both ways until both
 * directions end. Credentials live in volatile fields that every handshake reads, so a later start
 * changes what new clients must send without rebinding. stopServer closes only the listening
 * socket; relays already running keep their sockets.
 */
package net.fennora.sytaren.ecsocksserver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fennora.sytaren.sdk.ISocksInterface;
import net.fennora.sytaren.utils.L;

/**
 * Shares the phone's internet with the car: a SOCKS5 proxy (RFC 1928, CONNECT only) on port
 * {@link #PORT} of every interface. With a user name and password it asks for them (RFC 1929),
 * otherwise it needs none. Each proxied connection is reported to Socks5Manager.
 */
public class SocksService extends Service {
    private static final String TAG = "SocksService";
    public static final int PORT = 10925;

    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private ServerSocket mServerSocket;
    /**
     * Written on binder threads and read by client tasks, hence volatile; a null user or a null
     * password turns authentication off.
     */
    private volatile String mUserName;
    private volatile String mPassword;

    private final ISocksInterface.Stub mBinder = new ISocksInterface.Stub() {
        @Override
        public void start(String userName, String password) {
            startServer(userName, password);
        }

        @Override
        public void stop() {
            stopServer();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Closing the listening socket first lets the accept loop end through its isClosed check
        // before shutdownNow stops the pool.
        stopServer();
        mExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Credentials are stored before the already-listening check, so a second start only changes
     * what the next handshakes check. A bind failure is logged and leaves no open socket in the
     * field, so a later start tries again.
     */
    private synchronized void startServer(String userName, String password) {
        mUserName = userName;
        mPassword = password;
        if (mServerSocket != null && !mServerSocket.isClosed()) {
            return;
        }
        try {
            ServerSocket serverSocket = new ServerSocket();
            // Must be set before bind; it lets a restart take the port again while old connections
            // on it are still closing.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(PORT));
            mServerSocket = serverSocket;
            // The loop gets this socket rather than the field, so it keeps watching the socket it
            // started with after stopServer clears the field.
            mExecutor.execute(() -> acceptLoop(serverSocket));
            L.d(TAG, "listening on " + PORT + (userName == null ? " without auth" : " with auth"));
        } catch (IOException e) {
            L.e(TAG, e);
        }
    }

    private synchronized void stopServer() {
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            mServerSocket = null;
        }
        Socks5Manager.getInstance().resetServiceSate();
    }

    private void acceptLoop(ServerSocket serverSocket) {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                mExecutor.execute(() -> serve(client));
            } catch (IOException e) {
                // After close, accept throws, and this check ends the loop without logging; other
                // accept errors are logged and the loop goes on.
                if (!serverSocket.isClosed()) {
                    L.e(TAG, e);
                }
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            if (!negotiate(in, out)) {
                return;
            }
            // request: VER CMD RSV ATYP DST.ADDR DST.PORT
            if (in.readUnsignedByte() != 5) {
                return;
            }
            int cmd = in.readUnsignedByte();
            in.readUnsignedByte();
            InetAddress address;
            int type = in.readUnsignedByte();
            if (type == 1) {
                byte[] ip = new byte[4];
                in.readFully(ip);
                address = InetAddress.getByAddress(ip);
            } else if (type == 4) {
                byte[] ip = new byte[16];
                in.readFully(ip);
                address = InetAddress.getByAddress(ip);
            } else if (type == 3) {
                byte[] host = new byte[in.readUnsignedByte()];
                in.readFully(host);
                // Names are resolved on the phone. A name that does not resolve throws
                // UnknownHostException, an IOException, so the client is closed without a reply.
                address = InetAddress.getByName(new String(host, StandardCharsets.US_ASCII));
            } else {
                // Status 8: address type not supported.
                reply(out, 8);
                return;
            }
            int port = in.readUnsignedShort();
            if (cmd != 1) {
                // Status 7: command not supported, so only CONNECT (1) goes on.
                reply(out, 7);
                return;
            }
            Socket target = new Socket();
            try {
                target.connect(new InetSocketAddress(address, port), 10_000);
            } catch (IOException e) {
                // Status 5 (connection refused) covers any connect failure, including the 10 s
                // timeout.
                reply(out, 5);
                return;
            }
            try (Socket t = target) {
                reply(out, 0);
                Socks5Manager.getInstance().notifyConnecting(true);
                // A separate thread copies client to target while this one copies target to
                // client, and join keeps both sockets open until each direction has ended. The
                // stream in is unbuffered, so no bytes sent after the request are held back by the
                // handshake reads.
                Thread upstream = new Thread(() -> pipe(in, t));
                upstream.start();
                pipe(t.getInputStream(), c);
                upstream.join();
            }
        } catch (IOException | InterruptedException e) {
            L.d(TAG, "connection ended: " + e);
        }
    }

    /**
     * Method selection (and, with credentials, the user/password check); false ends the
     * connection.
     */
    private boolean negotiate(DataInputStream in, OutputStream out) throws IOException {
        if (in.readUnsignedByte() != 5) {
            return false;
        }
        byte[] methods = new byte[in.readUnsignedByte()];
        in.readFully(methods);
        String user = mUserName;
        String password = mPassword;
        // Example: a client offering {0, 2} gets 05 02 when credentials are set and 05 00 when
        // they are not; a client offering only {0} when credentials are set gets 05 FF and is
        // dropped.
        int wanted = user == null || password == null ? 0 : 2;
        boolean offered = false;
        for (byte m : methods) {
            offered |= m == wanted;
        }
        out.write(new byte[]{5, (byte) (offered ? wanted : 0xFF)});
        out.flush();
        if (!offered) {
            return false;
        }
        if (wanted == 2) {
            // The subnegotiation version byte is read and not checked; names compare exactly as
            // UTF-8, and the answer is 01 00 or 01 01.
            in.readUnsignedByte();
            byte[] u = new byte[in.readUnsignedByte()];
            in.readFully(u);
            byte[] p = new byte[in.readUnsignedByte()];
            in.readFully(p);
            boolean ok = user.equals(new String(u, StandardCharsets.UTF_8)) && password.equals(new String(p, StandardCharsets.UTF_8));
            out.write(new byte[]{1, (byte) (ok ? 0 : 1)});
            out.flush();
            return ok;
        }
        return true;
    }

    private static void reply(OutputStream out, int status) throws IOException {
        out.write(new byte[]{5, (byte) status, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    private static void pipe(InputStream from, Socket to) {
        byte[] buffer = new byte[16 * 1024];
        try {
            OutputStream out = to.getOutputStream();
            for (int n; (n = from.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
            // Half-closes, so the peer sees end of stream while the other direction keeps running.
            to.shutdownOutput();
        } catch (IOException ignored) {
            // one side closed
        }
    }
}
