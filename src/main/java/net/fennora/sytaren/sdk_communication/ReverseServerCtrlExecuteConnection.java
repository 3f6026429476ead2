/*
 * Runs the outgoing side of a paired connection on its own thread. Commands taken from a shared
 * queue are written to the socket. Unless a command's type expects no reply, its reply is read and
 * dispatched before the next command is taken. When the queue stays empty for two seconds, the
 * thread sends a heartbeat or an unsupported-command probe instead. A send or read failure, an
 * interrupt command or quit() ends the loop, after which run() closes the socket, notifies the
 * node and discards what is still queued.
 */
package net.fennora.sytaren.sdk_communication;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.PXC.ECP_SEND_HEART_BEAT;
import net.fennora.sytaren.sdk_communication.SendCmdProcessor.ResponseExecute;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.view.model.SoTimeout;

/*package*/ class ReverseServerCtrlExecuteConnection extends Thread {
	private AbstractSocket clientSocket;
	private Context mContext;
	private AtomicBoolean mQuit = new AtomicBoolean(false);
	private final LinkedBlockingQueue<SendCmdProcessor> mCmdQueue;
	private String TAG;
	private PXCBasePair mPXCNode;
	
	/*package*/ ReverseServerCtrlExecuteConnection(Context context, AbstractSocket socket, LinkedBlockingQueue<SendCmdProcessor> cmdQueue, PXCBasePair node) throws SocketException {
		super(node.TAG + "-P2C");
		TAG = node.TAG + "-P2C";
		mContext = context;
		mCmdQueue = cmdQueue;
		mPXCNode = node;
		this.clientSocket = socket;
		// getTimeout reads mPXCNode and clientSocket and logs with TAG, so all three must be
		// assigned before this call.
		clientSocket.setSoTimeout(getTimeout());
		setUncaughtExceptionHandler(CBThreadPoolExecutor.sThreadUncaughtExceptionHandler);
	}
	
	/**
	 * Picks the read timeout in milliseconds. A positive Wi-Fi period from the car client info
	 * wins and is given in seconds, so 5 becomes 5000. Otherwise the socket's own SoTimeout object
	 * is used if present, then 6000 for a USB address, else the 9000 default.
	 */
	private int getTimeout() {
		int socketTimeoutPeriodWifi = -1;
		if (mPXCNode instanceof PXCForCar) {
			PXCForCar pxcForCar = (PXCForCar) mPXCNode;
			ECP_C2P_CLIENT_INFO clientInfo = pxcForCar.getClientInfo();
			if (clientInfo != null) {
				socketTimeoutPeriodWifi = clientInfo.getSocketTimeoutPeriodWifi();
			}
		}
		L.d(TAG, "socketTimeoutPeriodWifi = " + socketTimeoutPeriodWifi);

		int timeout = 9000;
		if (socketTimeoutPeriodWifi > 0) {
			timeout = socketTimeoutPeriodWifi * 1000;
		} else {
			SoTimeout soTimeoutObj = clientSocket.getSoTimeoutObj();
			L.d(TAG, "soTimeoutObj = " + soTimeoutObj);
			if(soTimeoutObj != null){
				timeout = soTimeoutObj.soTimeout;
			}else{
				if (AbstractSocket.isUSBIP(clientSocket.getHostAddress())) {
					timeout = 6000;
				}
			}
		}
		L.d(TAG, "timeout = " + timeout);
		return timeout;
	}
	
	@Override
	public void run() {
		StringBuilder sb = new StringBuilder();
		int socketTimeout = clientSocket.getSoTimeout();
		L.d(TAG, String.format("[%s, %s] -> run() timeout:%s", getId(), getName(), socketTimeout));
		int heartBeatTimes = 0;
		try {
			SendCmdProcessor heartBeat = new ECP_SEND_HEART_BEAT(mContext);
			OutputStream os = clientSocket.getOutputStream();
			InputStream is = clientSocket.getInputStream();
			// The probe sends command 0, which is outside the no-reply list in
			// getResponseProcessType, so waitResponse reads a reply; any reply type other than
			// 0x80000010 is logged as an error.
			SendCmdProcessor mSendUnSupport = new SendCmdProcessor(mContext){

				@Override
				public int getCMD() {
					return 0;
				}
				
				@Override
				public int onResponse() {
					if (mCmdResp.getCmdType() != 0x80000010) {
						L.e(TAG, getName() + " toast mSendUnSupport 0x" + Integer.toHexString(mCmdResp.getCmdType()));
					}
					return super.onResponse();
				}
				
			};
			
			while(!mQuit.get()) {
				SendCmdProcessor processor = null;
				try {
					sb.setLength(0);
					// Waiting at most two seconds lets the loop recheck mQuit, and each empty poll
					// counts as one idle heartbeat round.
					processor = mCmdQueue.poll(2, TimeUnit.SECONDS);
					if (processor != null) {
						// A command whose getCMD is -1 only stops the thread and is never written
						// to the socket.
						if (processor.getCMD() == -1) {
							L.e(TAG, "ECP_INTERRUPT_CMD ");
							break;
						}
						long begin = System.currentTimeMillis();
						int rst = processor.sendCmd(os);
						sb.append("process >>>>>>>>>>>>>>>>>:").append(processor);
						// Commands of type None count as done once sent; a false result from
						// handleResponse ends the connection.
						if (processor.getResponseProcessType() != ResponseExecute.None) {
							if (!handleResponse(processor, is)) {
								sb.append(" waitResponse ERROR >>>");
								L.e(TAG, sb.toString());
								break;
							}
						}
						long cost = System.currentTimeMillis() - begin;
						sb.append(" rst:").append(rst).append(" queue size:").append(mCmdQueue.size()).append(" cost ").append(cost);
						// Round trips over 60 ms, including the wait for the reply, are logged at
						// error level.
						if (cost > 60) {
							L.e(TAG, sb.toString());
						} else {
							L.v(TAG, sb.toString());
						}
						// the heartbeat count starts over after each processed command
						heartBeatTimes = 0;
					} else {
						// every seventh idle round, starting with the first, probes with an unsupported command
						if (heartBeatTimes++ % 7 != 0) {
							heartBeat.sendCmd(os);
							
							Status status = heartBeat.waitResponse(is);
							L.v(TAG, "send >>>>>>>>> heartBeat " + heartBeatTimes + " resp <<<<<<<<< " + status);
							switch(status) {
							case OK:
								break;
							// Throwing here reaches the catch below, which leaves the loop, so a
							// heartbeat without an OK reply drops the connection.
							case TimeOut:
								throw new SocketTimeoutException("receive :" + status);
							default:
								throw new SocketException("receive :" + status);
							}
						} else {
							mSendUnSupport.sendCmd(os);
							Status status = mSendUnSupport.waitResponse(is);
							L.v(TAG, "send >>>>>>>>> unSupport resp <<<<<<<<< " + status);
							switch(status) {
							case OK:
								mSendUnSupport.onResponse();
								break;
							// A failed probe reply is ignored and the connection stays up.
							default:
							}
						}
							
					}
				} catch(Throwable throwable) {
					// Any failure, including a timeout on a reply, is passed to the command in
					// hand through onError, and then the loop is left.
					L.panic(TAG, throwable, null);
					if (processor != null) {
						processor.onError(throwable);
					}
					break;
				}
			}
		} catch(IOException ex) {
			L.panic(TAG, ex, null);
		} finally {
			// The node is flagged first. Setting mQuit keeps a later quit() from queuing a wake
			// command. The socket is closed before onDisconnect runs.
			mPXCNode.mOnDisconnectBeforeSetFlag();
			mQuit.set(true);

			L.d(TAG, "exit thread and close socket:" + clientSocket);
			if (clientSocket != null) {
				clientSocket.close();
			}
			if (mPXCNode instanceof PXCForCar) {
				PXCForCar pxcForCar = (PXCForCar) mPXCNode;
				pxcForCar.closeC2P();
			}
			mPXCNode.onDisconnect();
			// Commands still queued get onRemove instead of being sent; holding the queue's
			// monitor excludes other code that synchronizes on it while the queue drains.
			if (mCmdQueue != null) {
				synchronized (mCmdQueue) {
					while(!mCmdQueue.isEmpty()) {
						SendCmdProcessor send = mCmdQueue.poll();
						if (send != null) {
							send.onRemove();
						}
					}
				}
			}
			if (mPXCNode instanceof PXCForCar) {
				MediaProjectService.getInstance().stopAndCloseSocket();
			}
		}
	}
	
	/**
	 * Returns false only when the reply could not be read or has an unexpected type, and the
	 * caller then ends the connection.
	 */
	private boolean handleResponse(final SendCmdProcessor processor, InputStream is) throws SocketException {
		if (processor.getResponseProcessType() == ResponseExecute.None) {
			return true;
		}
		
		Status status = processor.waitResponse(is);
		switch(status) {
		case OK:
			int respType = processor.getResponseCmdType();
			// A matching reply carries the request type plus one, as getResponseCMD also computes,
			// so 0x30010 is answered by 0x30011. Sync replies run onResponse on this thread; Async
			// ones run the processor's runnable on the shared pool, and a null runnable is
			// skipped.
			if (respType == processor.getCMD() + 1) {
				if (processor.getResponseProcessType() == ResponseExecute.SyncExecute) {
					processor.onResponse();
				} else if (processor.getResponseProcessType() == ResponseExecute.AsyncExecute) {
					Runnable runnable = processor.getResponseRunnable();
					if (runnable != null) {
						CBThreadPoolExecutor.getThreadPoolExecutor().execute(runnable);
					}
				}
			} else {
				// Two reply types keep the connection open: 0x80000010 goes to unsupported() and
				// 0x80000020 goes to onResponseError().
				if (respType == 0x80000010) {
					processor.unsupported();
				} else if (respType == 0x80000020) {
					processor.onResponseError();
				} else {
					L.panic(TAG, null, processor + " receive error status " + status + " reply CMD:0x" + Integer.toHexString(respType));
					return false;
				}
			}
			
			break;
		default:
			L.panic(TAG, null, "read error:" + status);
			return false;
		}
		return true;
	}

	/**
	 * The wake command is queued only on the first quit and only when the queue is empty, since a
	 * non-empty queue already makes poll return.
	 */
	public void quit() {
		boolean quit = mQuit.get();
		mQuit.set(true);
		clientSocket.close();
		try {
			long begin = System.currentTimeMillis();
			if (!quit && mCmdQueue.isEmpty()) {
				mCmdQueue.put(new SendInterruptCmd(mContext));
			}
			L.d(TAG, "quit cost:" + (System.currentTimeMillis() - begin));
		} catch (InterruptedException e) {
		}
	}

	public boolean isQuit() {
		return mQuit.get();
	}

	public void dump(StringBuilder sb) {
		sb.append(TAG).append(":").append(getName()).append("\n");
		sb.append("running:").append(!mQuit.get()).append("\n");
		sb.append("socket:").append(clientSocket).append("\n");
	}

	public boolean isSameClientAddress(AbstractSocket s) {
		boolean isSameClientAddress = PXCBasePair.isSameClientAddress(clientSocket, s);
		if (!isSameClientAddress) {
			L.e(TAG, clientSocket + "!=" + s);
		}
		return isSameClientAddress;
				
	}
}
