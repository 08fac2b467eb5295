package com.renvovia.plugins.ntsvr;

/**
 * Connection settings supplier; values may change after Refresh returns.
 */
public interface INsConnectInfo
{
    /// <summary>
    /// NetServer IP Address
    /// </summary>
    String GetIpAddress();

    /// <summary>
    /// NetServer Port Number
    /// </summary>
    int GetPortNumber();

    /// <summary>
    /// Interval between TONetServer connection attempts.
    /// </summary>
    int GetRetryInterval();

    /// <summary>
    /// The Default time in milliseconds to wait for a response message from NetServer.
    /// </summary>
    int GetWaitTimeout();

    /// <summary>
    /// Get the Unique file extension for this application installation. This extension
    /// will allow multiple TONetServer configuration files to be retained as opposed to only being
    /// able to maintain a single version.
    /// </summary>
    String GetExtension();

    /// <summary>
    /// Method invoked to refresh the connection information.
    /// </summary>
    boolean Refresh();

    /// <summary>
    /// Get the auto Login user name
    /// </summary>
    String GetUser();

    /// <summary>
    /// Get the auto Login pwd
    /// </summary>
    String GetPwd();

}
