/*
 * Static string helpers used by the message classes. They strip one character or a set of
 * characters from either end, parse an integer with a fallback, and turn text into unsigned ASCII
 * byte values.
 */
package com.renvovia.plugins.ntsvr;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class StringHelper 
{

	public static String trim(String strInput, char filterChar)
	{
		strInput = trimLeft(strInput, filterChar);
		strInput = trimRight(strInput, filterChar);
		return strInput;
	}
	
	public static String trimLeft(String strInput, char filterChar)
	{ 
		int ii = 0;
		// Scans from the left until the first non-filter character and cuts there. A string made
		// only of filter characters, or an empty one, returns "". For example, trim("--ab-", '-')
		// gives "ab".
		while (ii < strInput.length()) {
			if (strInput.charAt(ii) == filterChar) 
				ii++;
			else
			{
				if (ii > 0) strInput = strInput.substring(ii);
				return strInput;
			}
		}
		return "";
	}
	
	public static String trimRight(String strInput, char filterChar) 
	{
		int ii = strInput.length() - 1;
		while (ii >= 0) {
			if (strInput.charAt(ii) == filterChar) 
				ii--;
			else {
				if (ii + 1 < strInput.length()) strInput = strInput.substring(0, ii + 1);
				return strInput;
			}
		}
		return "";
	}
	
	public static String trim(String strInput, ArrayList filterChars)
	{
		strInput = trimLeft(strInput, filterChars);
		strInput = trimRight(strInput, filterChars);
		return strInput;
	}
	
	public static String trimLeft(String strInput, ArrayList filterChars)
	{ 
		int i = 0;
		while (i < strInput.length()) {
			// charAt is boxed to Character for contains, so the list must hold Character objects;
			// a list of Strings or Integers never matches.
			if(filterChars.contains(strInput.charAt(i)))
			{
				i++;
			}
			else{
				if (i > 0) strInput = strInput.substring(i);
				return strInput;
			}
		}
		return "";
	}
	
	public static String trimRight(String strInput, ArrayList filterChars) 
	{
		int i = strInput.length() - 1;
		while (i >= 0) {
			if(filterChars.contains(strInput.charAt(i)))
			{
				i--;
			}
			else{
				if (i + 1 < strInput.length()) strInput = strInput.substring(0, i + 1);
				return strInput;
			}
		}
		return "";
	}
	
	public static int convertToInt(String strInput, int nDefault){
		int iResult;
		try{
			// A malformed or null input throws NumberFormatException, which yields nDefault, so
			// convertToInt("x", -1) returns -1.
			iResult = Integer.parseInt(strInput);
		}
		catch(NumberFormatException nfe){
			iResult = nDefault;
		}
		
		return iResult;
	}
	
	
	public static int[] convertToAsciiBytes(String strInput){
		
		int[] iResult = null;
		byte[] asciiBytes = null;
		try {
			asciiBytes = strInput.getBytes("ASCII"); 
			iResult = new int[asciiBytes.length] ;
			for (int ii=0; ii < asciiBytes.length; ii++)
			{
				// Masking with 255 turns signed bytes into values from 0 to 255.
				iResult[ii] = asciiBytes[ii] & 255;
			}
		} catch (UnsupportedEncodingException e) {
			iResult = null;
		}
		
		return iResult;
		
        
	}
}
