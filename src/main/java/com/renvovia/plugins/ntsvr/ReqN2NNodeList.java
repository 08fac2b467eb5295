/*
 * Declares ReqN2NNodeList as an empty class with no members or state.
 */
package com.renvovia.plugins.ntsvr;

public class ReqN2NNodeList
{
}
