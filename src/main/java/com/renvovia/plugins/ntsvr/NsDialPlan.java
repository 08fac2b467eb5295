/*
 * Looks up a dial number through the Net Server synchronously: lookupPhoneNumber sends the request
 * with this object as its handler and blocks on a one-shot latch until OnMessageReceived stores
 * the reply and counts down.
 */
package com.renvovia.plugins.ntsvr;

import java.util.concurrent.CountDownLatch;

public class NsDialPlan implements IMessageHandler
{
    /**
     * Count of one, so once counted down any later await returns at once.
     */
    private CountDownLatch received = new CountDownLatch(1);
    private RspDialPlanGetDialNum response;

    public boolean lookupPhoneNumber(NsClient nsClient, String phoneNumber)
    {
        boolean ok = false;

        try
        {
            ReqDialPlanGetDialNum request = new ReqDialPlanGetDialNum(phoneNumber);
            if (nsClient.SendRequest(request, this))
            {
                // Wait for response from Net Server
                received.await();
                // A reply of another type leaves response null, giving false.
                if (response != null)
                {
                    ok = true;
                }
                else
                {
                    ok = false;
                }
            }
        }
        catch (InterruptedException e)
        {
            ok = false;
        }

        return ok;
    }

    public RspDialPlanGetDialNum getResponse()
    {
        return response;
    }

    /**
     * Counts down on any message so the waiting thread is released even when the reply is not the
     * expected type.
     */
    @Override
    public void OnMessageReceived(NsMessage msg)
    {
        if (msg instanceof RspDialPlanGetDialNum)
        {
            response = (RspDialPlanGetDialNum) msg;
        }
        received.countDown();
    }
}
