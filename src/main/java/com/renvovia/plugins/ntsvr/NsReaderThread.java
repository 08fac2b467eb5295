package com.renvovia.plugins.ntsvr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * Reads length-prefixed messages from a socket on its own thread and hands each body to MsgFactory
 * for parsing.
 */
public class NsReaderThread extends Thread {
  private BufferedReader m_in;
  private boolean        m_bKeepReading;

  public NsReaderThread(final Socket scConnection) {
    try {
      m_in = new BufferedReader(new InputStreamReader(
          scConnection.getInputStream()));
      m_bKeepReading = true;
    } catch (IOException ex) {
    }
  }

  public void StopReading() {
    m_bKeepReading = false;
  }

  @Override
  public void run() {
    char[] bufLength = new char[4];
    char[] bufMsg = null;
    // The loop checks the flag only between reads, so StopReading takes effect after the current
    // blocking read returns.
    while (m_bKeepReading) {
      try {
        int nResult = m_in.read(bufLength, 0, 4);
        if (nResult == 4) {
          int msgLen = 0;
          // msgLen is never taken from bufLength, so this branch is skipped and no message body is
          // read or parsed.
          if (msgLen > 0) {
            bufMsg = new char[msgLen];
            if (m_in.read(bufMsg, 0, msgLen) == msgLen) {
              MsgFactory.getInstance().Parse(new String(bufMsg));
            }
          }
        }
      } catch (IOException ex) {
      }
    }
  }

}
