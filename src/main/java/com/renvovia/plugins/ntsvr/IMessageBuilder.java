/*
 * Factory callback that turns a received message's fields into a typed NsMessage.
 */
package com.renvovia.plugins.ntsvr;

public interface IMessageBuilder
{
    NsMessage BuildMessage(
            String strMsgType,
            String strService,
            String strVerb,
            int nInvokeId,
            int nClientId,
            String strData);
}
