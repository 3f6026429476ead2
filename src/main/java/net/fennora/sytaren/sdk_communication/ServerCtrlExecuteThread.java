/*
 * Runs the incoming side of a paired connection. It reads request headers from the socket one at a
 * time and hands each to the ReceiveCmdProcessor registered for its type in the node's
 * SparseArray, which writes on the same output stream. Unknown types get an unsupported reply.
 * Failed handlers get an auth-fail, auth-pending or error command. A read timeout or error, an odd
 * command type or a failed dispatch ends the thread, and the finally block removes it from the
 * node, calls quit() and reports the thread id.
 */
package net.fennora.sytaren.sdk_communication;

import android.content.Context;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_UNSUPPORT;
import net.fennora.sytaren.sdk_communication.PXC.ECP_PXC_AUTH_FAIL;
import net.fennora.sytaren.sdk_communication.PXC.ECP_PXC_AUTH_PENDING;
import net.fennora.sytaren.sdk_communication.PXC.ECP_PXC_CMD_ERR;
import net.fennora.sytaren.utils.L;

public class ServerCtrlExecuteThread extends Thread {
	private AbstractSocket clientSocket;
	private Context mContext;
	private PXCBasePair mPXC_node;
	private AtomicBoolean mQuit = new AtomicBoolean(false);
	private SparseArray<ReceiveCmdProcessor> mCMDProcessors;
	private String TAG;
	private ECP_P2C_UNSUPPORT mUnsupportedCmd;
	private ECP_PXC_CMD_ERR mErrorCmd;
	private ECP_PXC_AUTH_FAIL mAuthFailCmd;
	private ECP_PXC_AUTH_PENDING mAuthFailPending;
	
	ServerCtrlExecuteThread(Context context, AbstractSocket socket, PXCBasePair pxcForNode) throws SocketException {
		super(pxcForNode.TAG + "-C2P");
		TAG = pxcForNode.TAG + "-C2P";
		clientSocket = socket;
		mPXC_node = pxcForNode;
		mCMDProcessors = pxcForNode.getCmdProcessor();
		mContext = context;
		mUnsupportedCmd = new ECP_P2C_UNSUPPORT(context);
		mErrorCmd = new ECP_PXC_CMD_ERR(context);
		mAuthFailCmd = new ECP_PXC_AUTH_FAIL(context);
		mAuthFailPending = new ECP_PXC_AUTH_PENDING(mContext);
		setUncaughtExceptionHandler(CBThreadPoolExecutor.sThreadUncaughtExceptionHandler);
	}

	/**
	 * run()'s finally block also calls this, so the node hears that the control pipe is down on
	 * every exit, not only on an external quit.
	 */
	public void quit() {
		L.ps(TAG, "quit and close socket:" + clientSocket + " id: " + getId());
		mPXC_node.onCtrlPipeConnected(false);
		mQuit.set(true);
		if (clientSocket != null) {
			clientSocket.close();
		}
	}

	@Override
	public void run() {
		int socketTimeout = clientSocket.getSoTimeout();
		L.d(TAG, String.format("[%s, %s] -> run() timeout:%s", getId(), getName(), socketTimeout));
		mQuit.set(false);
		mPXC_node.onCtrlPipeConnected(true);
		
		try {
			InputStream is = clientSocket.getInputStream();
			OutputStream os = clientSocket.getOutputStream();
			CmdBaseHead cmdHead = new CmdBaseHead();
			cmdHead.setInputStream(is);
			while(!mQuit.get()) {
				try {
					long tick = System.currentTimeMillis();
					Status status = cmdHead.read();
					switch(status) {
					case OK:
						if (!handleRequest(cmdHead, is, os)) {
							return;
						}
						break;
					case TimeOut:
						L.panic(TAG, null, "read :" + status + ",cost:" + (System.currentTimeMillis() - tick));
						return;
					default:
						L.panic(TAG, null, "read error:" + status + ",cost:" + (System.currentTimeMillis() - tick));
						return;
					}
				} catch(Throwable throwable) {
					// An exception while handling one request is logged, and the loop goes on to
					// read the next header.
					L.panic(TAG, throwable, null);
				}
			}
		} catch(IOException ex) {
			L.panic(TAG, ex, null);
		} finally {
			mPXC_node.removeControlExecuteThread(this);
			quit();
			mPXC_node.onControlThreadQuit(getId());
		}
	}

	
	private boolean handleRequest(CmdBaseHead cmdHead, InputStream is, OutputStream os) {
		int cmd = cmdHead.getCmdType();
		// Odd types match the request-plus-one numbers that SendCmdProcessor uses for replies, so
		// an odd value is not handled as a request and ends the connection.
		if (cmd % 2 != 0) {
			L.panic(TAG, null, "drop cmd 0x" + Integer.toHexString(cmd));
			return false;
		}
		ReceiveCmdProcessor processor = mCMDProcessors.get(cmd);
		if (processor != null) {
			Throwable throwable = null;
			int rst = -1;
			long begin = System.currentTimeMillis();
			try {
				// The processor's lock is held across init, handleCmd and any error reply, so
				// another thread sharing this processor instance waits until this request is
				// finished with it.
				processor.mLock.lock();
				processor.init(mContext, cmdHead, os);
				try {
					rst = processor.handleCmd();
				} catch(Throwable t) {
					throwable = t;
					L.panic(TAG, throwable, null);
				}
				// A non-zero result is reported only when the processor wants a reply. 0x80000004
				// and 0x80000005 each get their own command. Any other code goes out in an error
				// command, with the handler's exception or, if there was none, the processor's
				// stored one.
				if (rst != 0 && processor.needReceiveReply()) {
					try{
						if (rst == 0x80000004) {
							mAuthFailCmd.sendCmd(os);
						} else if (rst == 0x80000005) {
							mAuthFailPending.sendCmd(os);
						} else {
							if (throwable == null) {
								throwable = processor.getException();
							}
							mErrorCmd.setError(rst, throwable);
							mErrorCmd.sendCmd(os);
						}
					}catch(IOException ie) {
						// A failed error reply is only logged, and the request still counts as
						// handled.
						L.panic(TAG, ie, null);
					}
				}
			} catch(Throwable t) {
				L.panic(TAG, t, null);
				return false;
			} finally {
				processor.mLock.unlock();
				long cost = System.currentTimeMillis() - begin;
				String log = "receive <<<<<<<<<<<<<<<<<:" + processor + " rst 0x" + Integer.toHexString(rst) + " cost " + cost;
				// Handling that takes over 30 ms is logged at error level.
				if (cost > 30) {
					L.e(TAG, log);
				} else {
					L.v(TAG, log);
				}
			}
		} else {
			try {
				// No processor is registered for this type, so the peer gets an unsupported reply;
				// if that cannot be written, the connection ends.
				mUnsupportedCmd.sendCmd(os);
			}catch(Exception ie) {
				L.panic(TAG, ie, null);
				return false;
			}
		}
		
		return true;
	}

	public void dump(StringBuilder sb) {
		sb.append("name:").append(getName()).append("\n");
		sb.append("running:").append(!mQuit.get()).append("\n");
		sb.append("socket:").append(clientSocket).append("\n\n");
	}

	public boolean isSameClientAddress(AbstractSocket s) {
		boolean isSameClientAddress = PXCBasePair.isSameClientAddress(clientSocket, s);
		if (!isSameClientAddress) {
			L.e(TAG, clientSocket + "!=" + s);
		}
		return isSameClientAddress;
				
	}
}
