/*
 * Wraps a concrete connection and turns raw stream I/O into integer status codes. Subclasses
 * supply the streams and socket options. receiveData fills a caller buffer with an exact number of
 * bytes. sendData builds a protocol header from the command type and body length, then passes
 * header and body to send.
 */
package net.fennora.sytaren.sdk_communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.Protocol;
import net.fennora.sytaren.view.model.SoTimeout;

public abstract class AbstractSocket {

  /**
   * A single header is reused by every sendData call on this instance. Its type, length and token
   * are overwritten each time before it is serialised.
   */
  private Protocol.ReqBase mReqBase = new Protocol.ReqBase();

  /**
   * These are the status codes returned by receiveData and send, and only zero means success.
   */
  public static final int SOCKET_OK = 0;
  public static final int SOCKET_TIMEOUT = -2;
  public static final int SOCKET_DISCONNECT = -3;
  public static final int SOCKET_DATA_ERROR = -4;
  public static final int SOCKET_LEN_ERROR = -5;

  public abstract void close();

  public abstract boolean isClosed();

  public abstract boolean isSameClientAddress(AbstractSocket s);

  public abstract String getHostAddress();

  public abstract void setKeepAlive(boolean keepAlive) throws SocketException;

  public abstract void setTcpNoDelay(boolean on) throws SocketException;

  public abstract void setSoTimeout(int timeout) throws SocketException;

  public abstract int getSoTimeout();

  public abstract InputStream getInputStream() throws IOException;

  public abstract OutputStream getOutputStream() throws IOException;

  public abstract Object getSocket();

  public String TAG(){
    return "ISocket";
  }

  public SoTimeout getSoTimeoutObj(){
    return null;
  }

  /**
   * Loops until dataLen bytes have been stored from dataOffset onward, or until a read returns
   * zero or less. If dataLen 10 arrives as 6 then 4, the result is SOCKET_OK. If it arrives as 6
   * then -1, the result is SOCKET_DISCONNECT. A timeout partway through gives SOCKET_TIMEOUT. With
   * dataLen 0 the loop never runs and the result is SOCKET_OK.
   */
  public int receiveData(byte[] rcvData, int dataOffset, int dataLen) {
    InputStream is;
    int remainLen = dataLen;
    int count = 0;
    try {
      is = getInputStream();
      while (remainLen > 0) {
        count = is.read(rcvData, dataOffset, remainLen);
        if (count <= 0) {
          break;
        }
        remainLen -= count;
        dataOffset += count;
      }

      if (count == -1) {
        L.e(TAG(), this + " read count -1");
        return SOCKET_DISCONNECT;
      } else if (remainLen != 0) {
        L.e(TAG(), this + " read remainLen: " + remainLen + " error");
        return SOCKET_LEN_ERROR;
      }
      return SOCKET_OK;
    } catch (SocketTimeoutException e) {
      L.e(TAG(), this + " read SocketTimeoutException: " + e.getMessage() + " remainLen: " + remainLen + " count: " + count);
      return SOCKET_TIMEOUT;
    } catch (Exception e) {
      L.e(TAG(), e);
      return SOCKET_DISCONNECT;
    }
  }

  public boolean sendData(String who, short cmdType, byte[] data) {
    short dataLen = 0;
    if (null != data) {
      // The cast narrows to short, so a 40000-byte body is written into the header as -25536.
      dataLen = (short) data.length;
    }

    mReqBase.setCmdType(cmdType);
    mReqBase.setCmdLength(dataLen);
    mReqBase.setCmdToken(0);

    byte[] sendBuffer = mReqBase.toByteArray();
    L.v(who, "send    >>>>>>>>>>>>   cmd " + String.format("0x%04X", cmdType) + " body length:0x" + Integer.toHexString(dataLen));
    // True only when send reports SOCKET_OK.
    return send(sendBuffer, data) == 0 ;
  }

  public int send(byte[] sendBuffer, byte[] data) {
    OutputStream os = null;
    try {
      os = getOutputStream();
      // The header is written before the body so the peer sees the length first, and the flush
      // pushes both out.
      os.write(sendBuffer);
      if (null != data) {
        os.write(data);
      }
      os.flush();
      return SOCKET_OK;
    } catch (IOException e) {
      L.e(TAG(), e);
    }

    return SOCKET_DISCONNECT;
  }

  public static boolean isUSBIP(String hostAddress) {
    // Exact string match on the IPv4 loopback address.
    return ("127.0.0.1".equals(hostAddress));
  }
}
