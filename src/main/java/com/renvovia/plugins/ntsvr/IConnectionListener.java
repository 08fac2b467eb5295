package com.renvovia.plugins.ntsvr;

/// <summary>
/// Event listener for handling connection status changes
/// </summary>
/// <param name="bConnected">True if connected to NetServer, false otherwise.</param>
public interface IConnectionListener {
    /**
     * Callback for NetServer connection state; true means connected.
     */
    void OnNetServerConnectionChanged(boolean bConnected);
}
