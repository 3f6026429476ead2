/*
 * Runs one process-wide server that accepts peer links and hands each to one of six pair objects
 * (car, RV, LHU, auto test, VM, MCU), all built in the constructor and all reporting to one inner
 * callback. startListener opens a TCP listener and startVMListener a filesystem Unix socket; each
 * spawns a ServerCtrlThread that accepts clients, reads a CmdBaseHead and lets handleConnect route
 * it by command type. A routed socket stays open for the pair's worker thread; the loop closes any
 * other socket. The shared mQuitListen flag, set by release, ends both accept loops at their next
 * pass.
 */
package net.fennora.sytaren.sdk_communication;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.view.model.SoTimeout;

/**
 * Pxc 管理类
 */

public class PXCService {
	public static final String TAG = PXCService.class.getSimpleName();

	private static PXCService sInstance;

	/**
	 * Shared by both listener threads; each start method clears it before spawning a thread, and
	 * release sets it so the loops stop at their next check.
	 */
	private final AtomicBoolean mQuitListen = new AtomicBoolean(false);
	private final Context mContext;

	/**
	 * Used here only to signal onReceiveControlCommand for each accepted client; the pairs report
	 * through mInnerPxcCallback.
	 */
	private IPxcCallback mOuterPxcCallback;
	private final CarActivateCallBack mInnerCarActivateCallback;

	private LocalServerSocket mVmServerSocket;
	private ServerSocket mServerCtrlSocket;//Socket.TCP ServerSocket

	/**
	 * Anonymous subclass with no overrides; every pair object is built with it, and it receives
	 * the outer callback through setPxcCallback.
	 */
	private final PxcServiceCallBack mInnerPxcCallback = new PxcServiceCallBack() {};

	private PXCService(Context context) {
		// A null context is only logged; construction goes on and the pairs receive the null.
		if (context == null) {
			L.ps(TAG, "context = null");
		}
		this.mContext = context;

		mInnerCarActivateCallback = new CarActivateCallBack();
		this.mPXCForCar = new PXCForCar(context, mInnerPxcCallback, mInnerCarActivateCallback);
		this.mPXCForRV = new PXCForRV(context, mInnerPxcCallback);
		this.mPXCForLHU = new PXCForLHU(context, mInnerPxcCallback);

		this.mPXCForAutoTest = new PXCForAutoTest(context, mInnerPxcCallback, mInnerCarActivateCallback);

		this.mPxcforVm = new PXCForVM(context, mInnerPxcCallback);

		this.mPxcForMCU = new PXCForMCU(context, mInnerPxcCallback);

		// These links can only be made once the car and RV objects exist, so they come after the
		// constructions above.
		mInnerPxcCallback.setPxcForRV(mPXCForRV);
		mInnerPxcCallback.setPxcForCar(mPXCForCar);
		mInnerCarActivateCallback.setPxcForCar(mPXCForCar);
	}

	/**
	 * The context is used only by the call that creates the instance; later calls return the same
	 * object and ignore their argument.
	 */
	public static PXCService getInstance(Context context) {
		if (sInstance == null) {
			synchronized (PXCService.class) {
				if (sInstance == null) {
					sInstance = new PXCService(context);
				}
			}
		}
		return sInstance;
	}

	public PXCForCar getPXCForCar() {
		return mPXCForCar;
	}

	public PXCForRV getPXCForRV() {
		return mPXCForRV;
	}

	public PXCForLHU getPXCForLHU() {
		return mPXCForLHU;
	}

	public PXCForVM getPXCForVM() {
		return mPxcforVm;
	}

    public PXCForAutoTest getPXCForAutoTest() {
        return mPXCForAutoTest;
    }

	public PXCForMCU getPXCForMCU() {
		return mPxcForMCU;
	}

	public synchronized boolean startListener(boolean localhost) {
		return startListener(localhost, null);
	}

	/**
	 * Opens port 10922 with a backlog of 1000 only when no open socket exists, so a repeat call
	 * while listening returns true without a second thread. When localhost is true the bind
	 * address is null, which makes ServerSocket accept on all local addresses; otherwise it binds
	 * to InetAddress.getLocalHost(). Any failure is logged and returned as false.
	 */
	public synchronized boolean startListener(boolean localhost, SoTimeout soTimeout) {
		L.d(TAG, "startListener: " + localhost + ", soTimeout:" + soTimeout);
		try {
			if (mServerCtrlSocket == null || mServerCtrlSocket.isClosed()) {
				// Cleared before the thread starts so that a flag left by an earlier release does
				// not make the new loop exit at once.
				mQuitListen.set(false);
				mServerCtrlSocket = new ServerSocket(10922, 1000, localhost ? null : InetAddress.getLocalHost());
				new ServerCtrlThread(new NetServerSocket(mServerCtrlSocket, soTimeout)).start();
			}
			return true;
		} catch (Throwable e) {
			L.e(TAG, e);
		}
		return false;
	}

	/**
	 * The TCP loop exits once its accept fails or its socket reports closed; close errors are
	 * ignored, and the field is nulled so the next startListener opens a fresh socket.
	 */
	public synchronized void stopListen() {
		if (mServerCtrlSocket != null) {
			try {
				L.d(TAG, "close server socket:" + mServerCtrlSocket.getLocalPort());
				mServerCtrlSocket.close();
			} catch (IOException e) {
			}
			mServerCtrlSocket = null;
		}
	}

	/**
	 * carRoot is joined as is, so it needs a trailing separator, e.g. "/x/" gives
	 * "/x/dev/socket/socket_pxcforvm". The socket is bound in the FILESYSTEM namespace and its
	 * descriptor wrapped as a LocalServerSocket. mVmServerSocket is never cleared here, so only
	 * the first successful call starts a thread and later calls just return true.
	 */
	public synchronized boolean startVMListener(String carRoot) {
		try {
			if (mVmServerSocket == null) {
				String socketPath = carRoot + "dev/socket/socket_pxcforvm";
				LocalSocket localSocket = new LocalSocket();
				localSocket.bind(new LocalSocketAddress(socketPath, LocalSocketAddress.Namespace.FILESYSTEM));
				mVmServerSocket = new LocalServerSocket(localSocket.getFileDescriptor());
				L.d(TAG, "start LocalServerSocket " + socketPath);
				mQuitListen.set(false);
				new ServerCtrlThread(new UnixServerSocket(mVmServerSocket)).start();
			}
			return true;
		} catch (Throwable e) {
			L.e(TAG, e);
		}
		return false;
	}

	public String dump() {
		// Only the car and RV pairs are included, separated by a blank line.
		return mPXCForCar.dump() + "\n" + "\n" + mPXCForRV.dump();
	}

	public void release() {
		L.d(TAG, "release");
		// Set before any teardown so both accept loops stop at their next check.
		mQuitListen.set(true);
		mPXCForCar.release();
		mPXCForRV.release();
		mPXCForLHU.release();
		mPxcforVm.release();
		mPxcForMCU.release();
		stopListen();
	}

	public void setPxcCallback(IPxcCallback pxcCallback) {
		this.mOuterPxcCallback = pxcCallback;
		mInnerPxcCallback.setOuterPxcCallBack(pxcCallback);
	}

	public void setCarActivateCallback(ICarActivateCallBack callback) {
		mInnerCarActivateCallback.setOuterActivateCallback(callback);
	}

	/**
	 * One instance per listener; it holds the server socket wrapper and closes it when its loop
	 * ends.
	 */
	private class ServerCtrlThread extends Thread {
		AbstractServerSocket mServerSocket;


		ServerCtrlThread(AbstractServerSocket serverSocket) {
			super("PXCServerCtrlThread");
			this.mServerSocket = serverSocket;
			setUncaughtExceptionHandler(CBThreadPoolExecutor.sThreadUncaughtExceptionHandler);
		}

		@Override
		public void run() {
			if (mServerSocket == null)
				return;
			while (true) {
				try {
					if (mQuitListen.get() || mServerSocket.isClosed())
						break;

					L.d(TAG, "listening client " + mServerSocket);

					// Blocks until a client connects; a null result counts as no more clients and
					// ends the loop.
					AbstractSocket client = mServerSocket.accept();

					// no client: stop listening
					if (client == null) {
						break;
					}
					if (mOuterPxcCallback != null) {
						// Fired before the header is read, so it signals every accepted
						// connection, valid or not.
						mOuterPxcCallback.onReceiveControlCommand();
					}
					// Stays true unless handleConnect hands the socket to a worker thread, so
					// rejected, unreadable or failed connections are closed in the finally block.
					boolean needCloseSocket = true;
					try {
						CmdBaseHead head = new CmdBaseHead();
						head.setInputStream(client.getInputStream());
						head.setOutputStream(client.getOutputStream());

						Status status = head.read();

						L.d(TAG, "\n\nPXC ServerCtrlSocket ******************************* accept pxc:" + client + ", status:" + status);
						if (status == Status.OK) {
							needCloseSocket = !handleConnect(head, client);
						} else {
							L.e(TAG, "read error:" + status);
						}
					} catch (Exception e) {
						// Errors while handling one client are logged and the loop goes on; only a
						// Throwable outside this block, e.g. from accept, ends the loop.
						L.e(TAG, e);
					} finally {
						if (needCloseSocket) {
							client.close();
						}
					}
				} catch (Throwable e) {
					L.e(TAG, e);
					break;
				}
			}
			// Reached on every exit from the loop, so the listener is closed after a quit, a null
			// accept or an error.
			if (mServerSocket != null) {
				mServerSocket.close();
				mServerSocket = null;
			}
		}

		/**
		 * Returns true only when the socket now belongs to a worker thread. Forward control types
		 * check isSameClientAddress, start a ServerCtrlExecuteThread, register it with the pair
		 * and echo the header with type + 1, e.g. 0x00010000 is answered as 0x00010001. Reverse
		 * control types let the pair start its own thread: a result of -1 rejects, and any other
		 * result is acknowledged the same way.
		 */
		private boolean handleConnect(CmdBaseHead head, AbstractSocket client) throws IOException {
			// Disables Nagle on every socket that reaches here, including ones rejected below.
			client.setTcpNoDelay(true);
			StringBuilder builder = new StringBuilder();
			builder.append("handleConnect:").append(Integer.toHexString(head.getCmdType()));
			switch (head.getCmdType()) {
				case 0x00010000: // car control
					if (mPXCForCar.isSameClientAddress(client)) {
						ServerCtrlExecuteThread thread = new ServerCtrlExecuteThread(mContext, client, mPXCForCar);
						thread.start();
						mPXCForCar.addControlExecuteThread(thread);
						head.setCmdType(head.getCmdType() + 1);
						head.write();
						builder.append(",start new thread:").append(thread.getId());
						L.d(TAG, builder.toString());
						// Car and LHU links record the client host address on accept; RV, auto
						// test, VM and MCU links do not.
						mPXCForCar.mRemoteHostAddress = client.getHostAddress();
					} else {
						builder.append(" fail!");
						L.e(TAG, builder.toString());
						return false;
					}
					break;
				case 0x00030000: // RV control
					if (mPXCForRV.isSameClientAddress(client)) {
						ServerCtrlExecuteThread thread = new ServerCtrlExecuteThread(mContext, client, mPXCForRV);
						thread.start();
						mPXCForRV.addControlExecuteThread(thread);
						head.setCmdType(head.getCmdType() + 1);
						head.write();
						builder.append(",start new thread:").append(thread.getId());
						L.d(TAG, builder.toString());
					} else {
						builder.append(" fail!");
						L.e(TAG, builder.toString());
						return false;
					}
					break;
				// H2P and V2P both go to the LHU pair with the same checks and differ only in the
				// log text.
				case 0x01020000: // H2P control
					if (mPXCForLHU.isSameClientAddress(client)) {
						ServerCtrlExecuteThread thread = new ServerCtrlExecuteThread(mContext, client, mPXCForLHU);
						thread.start();
						mPXCForLHU.addControlExecuteThread(thread);
						head.setCmdType(head.getCmdType() + 1);
						head.write();
						mPXCForLHU.mRemoteHostAddress = client.getHostAddress();
						builder.append(",start MU_CONN_TYPE_H2P new thread:").append(thread.getId());
						L.d(TAG, builder.toString());
					} else {
						builder.append(" fail!");
						L.e(TAG, builder.toString());
						return false;
					}
					break;
				case 0x01030000: // V2P control
					if (mPXCForLHU.isSameClientAddress(client)) {
						ServerCtrlExecuteThread thread = new ServerCtrlExecuteThread(mContext, client, mPXCForLHU);
						thread.start();
						mPXCForLHU.addControlExecuteThread(thread);
						head.setCmdType(head.getCmdType() + 1);
						head.write();
						mPXCForLHU.mRemoteHostAddress = client.getHostAddress();
						builder.append(",start MU_CONN_TYPE_V2P new thread:").append(thread.getId());
						L.d(TAG, builder.toString());
					} else {
						builder.append(" fail!");
						L.e(TAG, builder.toString());
						return false;
					}
					break;
				case 0x00033000: // auto test control
					if (mPXCForAutoTest.isSameClientAddress(client)) {
						ServerCtrlExecuteThread thread = new ServerCtrlExecuteThread(mContext, client, mPXCForAutoTest);
						thread.start();
						mPXCForAutoTest.addControlExecuteThread(thread);
						head.setCmdType(head.getCmdType() + 1);
						head.write();
						builder.append(",start new thread:").append(thread.getId());
						L.d(TAG, builder.toString());
					} else {
						builder.append(" fail!");
						L.e(TAG, builder.toString());
						return false;
					}
					break;
				case 0x01050000: // VM control
					if (mPxcforVm.isSameClientAddress(client)) {
						ServerCtrlExecuteThread thread = new ServerCtrlExecuteThread(mContext, client, mPxcforVm);
						thread.start();
						mPxcforVm.addControlExecuteThread(thread);
						head.setCmdType(head.getCmdType() + 1);
						head.write();
						builder.append(",start new thread:").append(thread.getId());
						L.d(TAG, builder.toString());
					} else {
						builder.append(" fail!");
						L.e(TAG, builder.toString());
						return false;
					}
					break;
				case 0x01060000: // MCU control
					if (mPxcForMCU.isSameClientAddress(client)) {
						ServerCtrlExecuteThread thread = new ServerCtrlExecuteThread(mContext, client, mPxcForMCU);
						thread.start();
						mPxcForMCU.addControlExecuteThread(thread);
						head.setCmdType(head.getCmdType() + 1);
						head.write();
						builder.append(",start new thread:").append(thread.getId());
						L.d(TAG, builder.toString());
					} else {
						builder.append(" fail!");
						L.e(TAG, builder.toString());
						return false;
					}
					break;

				//反向控制连接到达
				case 0x00020000: { // car reverse control
					int result = mPXCForCar.startNewReverseControlThread(client);
					if (result != -1) {
						head.setCmdType(head.getCmdType() + 1);
						head.write();
						builder.append(",start new thread:").append(mPXCForCar.getThreadId());
						L.d(TAG, builder.toString());
						// Same in each reverse case: a result of 2 skips onConnect, and any other
						// accepted result runs it on the shared pool, off this accept thread, so
						// the loop can take the next client.
						if (result != 2) {
							//执行连接时的事件
							CBThreadPoolExecutor.getThreadPoolExecutor().execute(mPXCForCar::onConnect);
						}
					} else {
						builder.append(" fail!");
						L.e(TAG, builder.toString());
						return false;
					}
					break;
				}
				case 0x00040000: { // RV reverse control
					int result = mPXCForRV.startNewReverseControlThread(client);
					if (result != -1) {
						head.setCmdType(head.getCmdType() + 1);
						head.write();
						builder.append(",start new thread:").append(mPXCForRV.getThreadId());
						L.d(TAG, builder.toString());
						if (result != 2) {
							//执行连接时的事件
							CBThreadPoolExecutor.getThreadPoolExecutor().execute(mPXCForRV::onConnect);
						}
					} else {
						builder.append(" fail!");
						L.e(TAG, builder.toString());
						return false;
					}
					break;
				}
				case 0x00034000: { // auto test reverse control
					int result = mPXCForAutoTest.startNewReverseControlThread(client);
					if (result != -1) {
						head.setCmdType(head.getCmdType() + 1);
						head.write();
						builder.append(",start new thread:").append(mPXCForAutoTest.getThreadId());
						L.d(TAG, builder.toString());
						if (result != 2) {
							//执行连接时的事件
							CBThreadPoolExecutor.getThreadPoolExecutor().execute(mPXCForAutoTest::onConnect);
						}
					} else {
						builder.append(" fail!");
						L.e(TAG, builder.toString());
						return false;
					}
					break;
				}

				case 0x01040000: { // VM reverse control
					int result = mPxcforVm.startNewReverseControlThread(client);
					if (result != -1) {
						head.setCmdType(head.getCmdType() + 1);
						head.write();
						builder.append(",start new thread:").append(mPxcforVm.getThreadId());
						L.d(TAG, builder.toString());
						if (result != 2) {
							//执行连接时的事件
							CBThreadPoolExecutor.getThreadPoolExecutor().execute(mPxcforVm::onConnect);
						}
					} else {
						builder.append(" fail!");
						L.e(TAG, builder.toString());
						return false;
					}
					break;
				}
				case 0x01070000: { // MCU reverse control
					int result = mPxcForMCU.startNewReverseControlThread(client);
					if (result != -1) {
						head.setCmdType(head.getCmdType() + 1);
						head.write();
						builder.append(",start new thread:").append(mPxcForMCU.getThreadId());
						L.d(TAG, builder.toString());
						if (result != 2) {
							//执行连接时的事件
							CBThreadPoolExecutor.getThreadPoolExecutor().execute(mPxcForMCU::onConnect);
						}
					} else {
						builder.append(" fail!");
						L.e(TAG, builder.toString());
						return false;
					}
					break;
				}
				case 0x01010000: { // H2P reverse control
					int result = mPXCForLHU.startNewReverseControlThread(client);
					if (result != -1) {
						head.setCmdType(head.getCmdType() + 1);
						head.write();
						builder.append(",start new thread:").append(mPXCForLHU.getThreadId());
						L.d(TAG, builder.toString());
						if (result != 2) {
							//执行连接时的事件
							CBThreadPoolExecutor.getThreadPoolExecutor().execute(mPXCForLHU::onConnect);
						}
					} else {
						builder.append(" fail!");
						L.e(TAG, builder.toString());
						return false;
					}
					break;
				}
				default:
					// Unrecognised types return false, so the caller closes the socket.
					L.e(TAG, "invalid request head");
					return false;
			}
			return true;
		}


	}

	/**
	 * One pair object per peer kind, made once in the constructor and never replaced; H2P and V2P
	 * connections both go to mPXCForLHU.
	 */
	private final PXCForCar mPXCForCar;
	private final PXCForRV mPXCForRV;
	private final PXCForLHU mPXCForLHU;
	private final PXCForAutoTest mPXCForAutoTest;
	private final PXCForVM mPxcforVm;
	private final PXCForMCU mPxcForMCU;

}
