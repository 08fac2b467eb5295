/*
 * Callback invoked when a timer expires, passing its id and state.
 */
package com.renvovia.plugins.ntsvr;

public interface ITimeoutListener {
    void OnTimeout(int nTimerId, Object objState);
}
