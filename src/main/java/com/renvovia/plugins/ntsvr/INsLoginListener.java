package com.renvovia.plugins.ntsvr;

/// <summary>
/// Listener for the result of a NetServer login.
/// </summary>
public interface INsLoginListener
{
    /// <summary>
    /// This event reports the outcome of a NetServer login attempt.
    /// </summary>
    /// <param name="bSuccessful">True if the login process was successful</param>
    /// <param name="strResult">The text description of the login failure. This is EMPTY on success</param>
    void OnNetServerLoginResult(boolean bSuccessful, String strResult);
}
