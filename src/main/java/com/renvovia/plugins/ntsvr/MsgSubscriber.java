/*
 * Wraps the MSG service for Android callers: each of the three methods gives the server an
 * IMessageHandler that puts the received NsMessage into the obj of a pooled android.os.Message and
 * posts it to the caller's Handler, so results run on that Handler's thread. registerMonitor
 * subscribes to events, while getClientList and sendMessage each send one generic request.
 */
package com.renvovia.plugins.ntsvr;

import android.os.Handler;
import android.os.Message;

/**
 * SDK subscriber for Msg related features on Astra nt server
 */
public class MsgSubscriber extends SvcSubscriber {

    public MsgSubscriber() {
        strService = "MSG";
    }

    @Override
    public void registerMonitor(final Handler handler) {
        IMessageHandler msghdl = new IMessageHandler() {
            @Override
            public void OnMessageReceived(NsMessage msg) {
                Message message = Message.obtain();
                message.obj = msg;
                handler.sendMessage(message);
            }
        };

        // One handler instance serves both MESSAGE and ONESHOT events, so the receiver must read
        // the NsMessage itself to tell them apart.
        ns.RegisterEventHandler("MESSAGE", msghdl);
        ns.RegisterEventHandler("ONESHOT", msghdl);
    }

    public void getClientList(final Handler handler) {
        ns.SendRequest(new ReqGeneric("MSG", "CLIENTLIST"), new IMessageHandler() {
            @Override
            public void OnMessageReceived(NsMessage msg) {
                Message message = Message.obtain();
                message.obj = msg;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Send msg to a client
     */
    public void sendMessage(String destClient, String msg, final Handler handler) {
        // Destination and text travel as one comma-joined data string, e.g. "desk1,hello".
        ns.SendRequest(new ReqGeneric("MSG", "SENDMSG", String.format("%s,%s", destClient, msg)), new IMessageHandler() {
            @Override
            public void OnMessageReceived(NsMessage msg) {
                Message message = Message.obtain();
                message.obj = msg;
                handler.sendMessage(message);
            }
        });
    }
}
