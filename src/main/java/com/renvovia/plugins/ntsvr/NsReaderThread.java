package com.renvovia.plugins.ntsvr;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Reads length-prefixed messages from a socket on its own thread and hands each body to MsgFactory
 * for parsing.
 */
public class NsReaderThread extends Thread {
  private DataInputStream m_in;
  private boolean        m_bKeepReading;

  public NsReaderThread(final Socket scConnection) {
    try {
      m_in = new DataInputStream(scConnection.getInputStream());
      m_bKeepReading = true;
    } catch (IOException ex) {
    }
  }

  public void StopReading() {
    m_bKeepReading = false;
  }

  @Override
  public void run() {
    byte[] bufLength = new byte[4];
    byte[] bufMsg = null;
    // The loop checks the flag only between reads, so StopReading takes effect after the current
    // blocking read returns.
    while (m_bKeepReading) {
      try {
        // readFully waits for all the bytes asked for and throws at the end of the stream.
        m_in.readFully(bufLength, 0, 4);
        int msgLen = BitConverter.fromByteArray(bufLength);
        if (msgLen > 0) {
          bufMsg = new byte[msgLen];
          m_in.readFully(bufMsg, 0, msgLen);
          MsgFactory.getInstance().Parse(new String(bufMsg, "ASCII"));
        }
      } catch (IOException ex) {
        // The peer closed the connection or the socket broke: the thread ends.
        m_bKeepReading = false;
      }
    }
  }

}
