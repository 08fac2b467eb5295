/*
 * Subscribes a caller's handler to N2N node-list change events and sends the generic GETNODELIST
 * and GETS2SWHITELIST requests, passing replies straight to the given IMessageHandler without
 * Android Handler posting.
 */
package com.renvovia.plugins.ntsvr;

/**
 * SDK subscriber for N2N node list features on Astra nt server
 */
public class N2NSubscriber extends SvcSubscriber {

    public N2NSubscriber() {
        strService = "N2N";
    }

    public void registerMonitor(IMessageHandler handler) {
        ns.RegisterEventHandler("NODELISTCHANGE", handler);
    }

    public void reqNodelist(IMessageHandler handler) {
        ns.SendRequest(new ReqGeneric("N2N", "GETNODELIST"), handler);
    }

    public void reqWhiteList(IMessageHandler handler) {
        ns.SendRequest(new ReqGeneric("N2N", "GETS2SWHITELIST"), handler);
    }


}
