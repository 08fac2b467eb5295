/*
 * Callback reporting when a named service goes online or offline.
 */
package com.renvovia.plugins.ntsvr;

public interface IClientConnectionListener
{
    void OnClientConnectionChanged(String strService, boolean bOnline);

}
