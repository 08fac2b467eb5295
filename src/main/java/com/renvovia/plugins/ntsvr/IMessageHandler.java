package com.renvovia.plugins.ntsvr;

/// <summary>
/// An interface representing the standard message handler call-back signature.
/// </summary>
public interface IMessageHandler
{
    /**
     * Called once for each message passed to the handler.
     */
    void OnMessageReceived(NsMessage message);
}
