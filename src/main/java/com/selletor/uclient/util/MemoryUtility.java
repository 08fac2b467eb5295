/*
 * C-style helpers that fill or copy the first len bytes of an array; a len of zero or less leaves
 * the arrays untouched.
 */
package com.selletor.uclient.util;

public class MemoryUtility {
    public static void memset(byte[] target, int c, int len) {
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                target[i] = (byte) c;
            }
        }
    }
    
    public static void memcpy(byte[] dest, byte[] src, int len) {
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                dest[i] = src[i];
            }
        }
    }
}
