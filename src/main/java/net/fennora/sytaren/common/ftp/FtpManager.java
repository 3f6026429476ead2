/*
 * Runs one embedded Apache FtpServer on its own background thread and reports through a Callback
 * whether it started. startServer stops any running server, drops queued work and posts an
 * FTPRunnable, which builds a passive-only listener, one writable user rooted at the given
 * directory with a transfer rate limit, then creates and starts the server. The listener is
 * MideToNioListener, whose MideToFtpHandler logs each incoming command before normal handling.
 * startGeneration, bumped by every stopServer, lets a queued runnable see that a newer stop or
 * start has replaced it. Speeds from setSpeed are read only when the runnable runs, and stopServer
 * resets them.
 */
package net.fennora.sytaren.common.ftp;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.fennora.sytaren.utils.L;

import org.apache.ftpserver.DataConnectionConfiguration;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerConfigurationException;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpHandler;
import org.apache.ftpserver.impl.FtpHandler;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.ipfilter.MinaSessionFilter;
import org.apache.ftpserver.ipfilter.SessionFilter;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.listener.nio.AbstractListener;
import org.apache.ftpserver.listener.nio.FtpHandlerAdapter;
import org.apache.ftpserver.listener.nio.FtpLoggingFilter;
import org.apache.ftpserver.listener.nio.FtpServerProtocolCodecFactory;
import org.apache.ftpserver.listener.nio.NioListener;
import org.apache.ftpserver.ssl.ClientAuth;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.logging.MdcInjectionFilter;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpManager {
    private static final String TAG = "FtpManager";
    /**
     * Lazily created singleton returned by get().
     */
    private static FtpManager mFtpManager;
    /**
     * Background thread whose looper backs mFtpHandler, so server creation never runs on the
     * caller's thread; destroy quits it.
     */
    private HandlerThread handlerThread;
    /**
     * Server started by the latest run, or null after stopServer; it is written only while holding
     * this manager's lock.
     */
    private FtpServer mFtpServer;

    private String serverAddress = "0.0.0.0";
    /**
     * Defaults only; each run overwrites both with the ports given to startServer.
     */
    private int ftpServerPort = 11031, passivePort = 11032;
    private int idleTimeout = 300;
    private Handler mFtpHandler;
    /**
     * Rate settings in units that the run multiplies by 1024; any value of zero or less, including
     * the reset value -1, selects the 1024000 default.
     */
    private int usbSpeed = -1;
    private int wifiSpeed = -1;
    /**
     * Counter bumped by every stopServer; a runnable whose captured value no longer matches gives
     * up before creating a server.
     */
    private int startGeneration;

    /**
     * Listener of the most recently built server, inspected by isClientConnecting.
     */
    private Listener mDefaultListener;

    /**
     * Fails fast with a configuration exception when serverAddress does not resolve, then builds a
     * plain listener: no implicit SSL, no SSL configuration, idle time 3000 and no session filter.
     */
    private Listener createListener(final DataConnectionConfiguration dataConfig) {
        try {
            // check that the server address resolves
            InetAddress.getByName(serverAddress);
        } catch (UnknownHostException e) {
            throw new FtpServerConfigurationException("Unknown host", e);
        }

        return new MideToNioListener(serverAddress, ftpServerPort, false, null, dataConfig, 3000, null);
    }

    /**
     * Listener modelled on the library's NIO listener but wired to MideToFtpHandler so every
     * incoming command is logged. Lifecycle state lives in the acceptor: null means stopped.
     */
    public class MideToNioListener extends AbstractListener {

        /**
         * Logs under the library NioListener's name, so its output matches the stock listener's.
         */
        private final Logger LOG = LoggerFactory.getLogger(NioListener.class);

        private FtpServerContext context;

        private SocketAcceptor acceptor;

        private InetSocketAddress address;

        /**
         * True between suspend and resume; the acceptor then exists but is unbound.
         */
        boolean suspended = false;

        /**
         * Receives every decoded request for sessions of this listener; start initialises it with
         * the server context.
         */
        private FtpHandler handler = new MideToFtpHandler();

        public MideToNioListener(String serverAddress, int port, boolean implicitSsl, SslConfiguration ssl, DataConnectionConfiguration dataConnectionConfiguration, int idleTimeout, SessionFilter sessionFilter) {
            super(serverAddress, port, implicitSsl, ssl, dataConnectionConfiguration, idleTimeout, sessionFilter);
        }

        /**
         * Copies the port the acceptor actually bound, so a requested port 0 is replaced by the
         * one the OS chose.
         */
        private void updatePort() {
            setPort(acceptor.getLocalAddress().getPort());
        }

        /**
         * Wraps each MINA session in a new FtpIoSession. Needs a started listener, since the
         * acceptor is null once stopped; isClientConnecting checks isStopped first.
         */
        @Override
        public synchronized Set<FtpIoSession> getActiveSessions() {
            Map<Long, IoSession> nioSessions = acceptor.getManagedSessions();

            Set<FtpIoSession> ftpSessions = new HashSet<FtpIoSession>();
            for (IoSession session : nioSessions.values()) {
                ftpSessions.add(new FtpIoSession(session, context));
            }

            return ftpSessions;
        }

        @Override
        public boolean isStopped() {
            return acceptor == null;
        }

        @Override
        public boolean isSuspended() {
            return suspended;
        }

        /**
         * Only acts when started and suspended; rebinds the address saved by start, and a bind
         * failure is logged and leaves the listener suspended.
         */
        @Override
        public synchronized void resume() {
            if (!(acceptor != null && suspended)) {
                return;
            }

            try {
                LOG.debug("Resuming listener");
                acceptor.bind(address);
                LOG.debug("Listener resumed");
                updatePort();
                suspended = false;
            } catch (IOException e) {
                LOG.error("Failed to resume listener", e);
            }
        }

        /**
         * Builds the acceptor, its filter chain and handler, then binds. Throws if already
         * started, and throws a configuration exception when binding fails.
         */
        @Override
        public synchronized void start(FtpServerContext context) {
            if (!isStopped()) {
                throw new IllegalStateException("Listener already started");
            }

            try {
                this.context = context;
                // One I/O processor per available CPU.
                acceptor = new NioSocketAcceptor(Runtime.getRuntime().availableProcessors());
                address = getServerAddress() != null ? new InetSocketAddress(getServerAddress(), getPort())
                        : new InetSocketAddress(getPort());

                // Allows the port to be bound again right after an earlier stop.
                acceptor.setReuseAddress(true);
                acceptor.getSessionConfig().setReadBufferSize(2048);
                acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, getIdleTimeout());
                acceptor.getSessionConfig().setReceiveBufferSize(512);

                MdcInjectionFilter mdcInjectionFilter = new MdcInjectionFilter();
                acceptor.getFilterChain().addLast("mdcFilter", mdcInjectionFilter);

                SessionFilter sessionFilter = getSessionFilter();
                if (sessionFilter != null) {
                    acceptor.getFilterChain().addLast("sessionFilter", new MinaSessionFilter(sessionFilter));
                }

                // Events from here on run on the server context's thread pool, so decoding,
                // logging and command handling stay off the I/O threads.
                acceptor.getFilterChain().addLast("threadPool", new ExecutorFilter(context.getThreadPoolExecutor()));
                acceptor.getFilterChain().addLast("codec",
                        new ProtocolCodecFilter(new FtpServerProtocolCodecFactory()));
                acceptor.getFilterChain().addLast("mdcFilter2", mdcInjectionFilter);
                acceptor.getFilterChain().addLast("logger", new FtpLoggingFilter());

                // Reached only for implicit SSL; createListener always passes false. The filter
                // goes first in the chain so data is decrypted before any other filter sees it.
                if (isImplicitSsl()) {
                    SslConfiguration ssl = getSslConfiguration();
                    SslFilter sslFilter;
                    try {
                        sslFilter = new SslFilter(ssl.getSSLContext());
                    } catch (final GeneralSecurityException e) {
                        throw new FtpServerConfigurationException(
                                "SSL could not be initialized, check configuration");
                    }

                    if (ssl.getClientAuth() == ClientAuth.NEED) {
                        sslFilter.setNeedClientAuth(true);
                    } else if (ssl.getClientAuth() == ClientAuth.WANT) {
                        sslFilter.setWantClientAuth(true);
                    }

                    if (ssl.getEnabledCipherSuites() != null) {
                        sslFilter.setEnabledCipherSuites(ssl.getEnabledCipherSuites());
                    }

                    acceptor.getFilterChain().addFirst("sslFilter", sslFilter);

                }
                // start the listener
                handler.init(context, this);
                // The adapter forwards MINA events to the handler, which is why handler.init must
                // run first.
                acceptor.setHandler(new FtpHandlerAdapter(context, handler));

                try {
                    acceptor.bind(address);
                } catch (IOException e) {
                    throw new FtpServerConfigurationException(
                            "Failed to bind to address " + address + ", check configuration", e);
                }

                updatePort();
            } catch (RuntimeException e) {
                stop();
                throw e;
            }
        }

        @Override
        public synchronized void stop() {
            if (acceptor != null) {
                acceptor.unbind();
                acceptor.dispose();
                acceptor = null;
            }
            context = null;
        }

        @Override
        public synchronized void suspend() {
            if (!(acceptor != null && !suspended)) {
                return;
            }

            LOG.debug("Suspending listener");
            acceptor.unbind();
            suspended = true;
            LOG.debug("Listener suspended");
        }
    }

    /**
     * Logs every request before the default handling; for RETR only the argument (the requested
     * path) is logged, and PASS is masked.
     */
    public class MideToFtpHandler extends DefaultFtpHandler {
        @Override
        public void messageReceived(FtpIoSession session, FtpRequest request) throws Exception {
            String msg;
            if (request != null && "RETR".equalsIgnoreCase(request.getCommand())) {
                msg = "request:" + request.getArgument();
            } else if (request != null && "PASS".equalsIgnoreCase(request.getCommand())) {
                // keep the password out of the log
                msg = "request:PASS ***";
            } else {
                // A null request is logged as "request:null" and still passed on.
                msg = "request:" + request;
            }
            L.d(TAG, msg);
            super.messageReceived(session, request);
        }

    }

    /**
     * Private so that get() is the only way to create it; the background thread starts here.
     */
    private FtpManager() {
        init();
    }

    /**
     * Double-checked creation: the lock is taken only while the instance is still null.
     */
    public static FtpManager get() {
        if (mFtpManager == null) {
            synchronized (FtpManager.class) {
                if (mFtpManager == null) {
                    mFtpManager = new FtpManager();
                }
            }
        }
        return mFtpManager;
    }

    private void init() {
        handlerThread = new HandlerThread("ftp-server");
        handlerThread.start();
        mFtpHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Inclusive on both ends, for example min 1 and max 6 gives nextInt(6) in 0..5 plus 1, so
     * 1..6.
     */
    public static int randInt(int min, int max) {

        // NOTE: Usually this should be a field rather than a method
        // variable so that it is not re-seeded every call.
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = rand.nextInt((max - min) + 1) + min;

        return randomNum;
    }

    /**
     * Stops the server before quitting the thread; work still queued on the thread is not run.
     */
    public void destroy() {
        L.d(TAG, "destroy");
        stopServer();
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }

    /**
     * @return passivePort
     */
    public int getPassivePort() {
        return passivePort;
    }

    /**
     * True only while the listener is running and has at least one open session.
     */
    public boolean isClientConnecting() {
        if (mDefaultListener != null && !mDefaultListener.isStopped()) {
            return !mDefaultListener.getActiveSessions().isEmpty();
        }
        return false;
    }

    /**
     * Builds and starts the server on the ftp-server thread with the settings captured from
     * startServer.
     */
    private static class FTPRunnable implements Runnable {

        private final String userName;
        private final String userPassword;
        private final int dataPort;
        private final int ctrlPort;
        private final File rootDir;
        private final boolean wifiConnected;
        private final Callback callback;
        private final int generation;

        public FTPRunnable(String username, String password, int dataPort, int ctrlPort,
                           File rootDir,
                           boolean wifiConnected, Callback callback) {
            this.userName = username;
            this.userPassword = password;
            this.dataPort = dataPort;
            this.ctrlPort = ctrlPort;

            this.rootDir = rootDir;
            this.wifiConnected = wifiConnected;
            this.callback = callback;
            // Built inside startServer after its stopServer call, so this holds the counter value
            // current when the runnable was posted.
            this.generation = FtpManager.get().startGeneration;
        }

        @Override
        public void run() {
            try {
                FtpManager manager = FtpManager.get();
                // Stored on the manager so createListener and getPassivePort use the ports of this
                // run.
                manager.ftpServerPort = ctrlPort;
                manager.passivePort = dataPort;

                FtpServerFactory serverFactory = new FtpServerFactory();
                ListenerFactory factory = new ListenerFactory();

                factory.setServerAddress("0.0.0.0");
                factory.setPort(manager.ftpServerPort);

                DataConnectionConfigurationFactory dcConfig = new DataConnectionConfigurationFactory();
                // Only passive mode is offered. With the IP check on, a data connection must come
                // from the same address as the control connection.
                dcConfig.setActiveEnabled(false);
                dcConfig.setPassiveIpCheck(true);
                dcConfig.setPassiveExternalAddress("0.0.0.0");
                // A one-port range, for example 11032 becomes "11032".
                dcConfig.setPassivePorts(manager.passivePort + "");

                manager.mDefaultListener = manager.createListener(dcConfig.createDataConnectionConfiguration());
                serverFactory.addListener("default", manager.mDefaultListener);

                // create a user
                String homeDirectory = rootDir.getAbsolutePath();
                L.d(TAG, "HomeDirectory: " + homeDirectory);
                // The single account of this server, rooted at rootDir.
                BaseUser user = new BaseUser();
                user.setHomeDirectory(homeDirectory);
                user.setName(userName);
                user.setPassword(userPassword);
                user.setEnabled(true);

                List<Authority> authorities = new ArrayList<Authority>();
                authorities.add(new WritePermission());
                // speed
                authorities.add(new TransferRatePermission(
                        wifiConnected ? (manager.wifiSpeed <= 0 ? 1024000 : manager.wifiSpeed * 1024) : (manager.usbSpeed <= 0 ? 1024000 : manager.usbSpeed * 1024),
                        wifiConnected ? (manager.wifiSpeed <= 0 ? 1024000 : manager.wifiSpeed * 1024) : (manager.usbSpeed <= 0 ? 1024000 : manager.usbSpeed * 1024)));

                // apply to user
                user.setAuthorities(authorities);

                UserManager um = serverFactory.getUserManager();
                um.save(user);
                FtpServer server;
                // Checked under the same lock stopServer takes, so a stop between posting and
                // running prevents this server from being created; a superseded run returns
                // without calling the callback.
                synchronized (manager) {
                    if (generation != manager.startGeneration) {
                        return;
                    }
                    server = manager.mFtpServer = serverFactory.createServer();
                    server.start();
                }
                // Success is reported only when the server is actually running after start.
                if (!server.isStopped() && callback != null) {
                    callback.onCreateSuccess();
                }
            } catch (Throwable e) {
                L.e(TAG, e);
                if (callback != null) {
                    callback.onCreateFailure(e.getMessage());
                }
            }
        }
    }

    /**
     * startServer resets both speeds through stopServer, so they must be set after startServer and
     * before the posted runnable runs to take effect.
     */
    public void setSpeed(int usbSpeed, int wifiSpeed) {
        this.usbSpeed = usbSpeed;
        this.wifiSpeed = wifiSpeed;
    }

    /**
     * Stops the current server first, which also bumps startGeneration and invalidates any run
     * already in progress.
     */
    public synchronized void startServer(String username, String password, int dataPort, int controlPort,
                                         File rootDir, boolean wifiConnected, Callback callback) {
        stopServer();
        // Drops runnables still queued, so only the newest request builds a server.
        mFtpHandler.removeCallbacksAndMessages(null);
        mFtpHandler.post(new FTPRunnable(username, password, dataPort, controlPort, rootDir, wifiConnected, callback));
    }

    /**
     * Increments the generation even when no server exists, so queued or in-progress runs are
     * cancelled either way.
     */
    public synchronized void stopServer() {
        startGeneration++;
        usbSpeed = -1;
        wifiSpeed = -1;
        if (mFtpServer != null) {
            if (!mFtpServer.isStopped()) {
                mFtpServer.stop();
            }
            mFtpServer = null;
        }
    }

    /**
     * Both methods are called on the ftp-server thread, not the caller's.
     */
    public interface Callback {
        void onCreateSuccess();

        void onCreateFailure(String msg);
    }
}
