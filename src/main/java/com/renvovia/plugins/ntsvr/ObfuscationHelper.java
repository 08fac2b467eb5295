package com.renvovia.plugins.ntsvr;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.GregorianCalendar;
import java.util.Random;

/**
 * Each instance holds its own Random for character rows, filler bytes and padding, while salt
 * bytes come from getRandomBytes instead.
 */
public class ObfuscationHelper
{
	//constructor
	public ObfuscationHelper() {}
	
	private static final int MaxSalt = 32;
	/**
	 * Three rows of 17 characters with one column per base-17 digit from 0 to 16; decoding relies
	 * on CharToNibble giving each character its column number whichever row it came from.
	 */
	private static char NibbleTable[][] = 
	{
	   {'T','r','P','F','h','y','o','b','z','7','%','E','>','k','9','N','x'},
	   {'m','W','3','-','S','g','6','U','#','A','<','d','V','K','I','*','J'},
	   {'t','2','p','f','8','l','O','0','1','a','$','e','q','c','i','!','j'}
	};
	/**
	 * Seeded from the current time; it only picks character rows, filler bytes, padding length and
	 * padding values, none of which a decoder has to reproduce.
	 */
	private Random random=new Random(new GregorianCalendar().getTimeInMillis());
	
	
	public String ObfuscateString(String strIn)
	{
		// Initialize some local structures
		long lAccum;
		int lastchar;
		int i;
		int j;
		int b;
		int nGarbage;
		int saltindex;
		int saltlen;
		int len;
		
		int[] salt = new int[MaxSalt];
		// wheel ends as a permutation of 0 to 255; wheelscr holds the previous pass that each new
		// pass draws from.
		int[] wheel = new int[256];
		int[] wheelscr = new int[256];
		
		String strOut = "";
		
		if (getRandomBytes(salt))
		{
	        // Build a string equivalent of the randomly generated salt:
	        strOut = TwoByteHex(salt[0]);
	        // lAccum sums each salt byte and each adjusted output byte; its low two bytes become
	        // the checksums at the end.
	        lAccum = salt[0];
	        
	        // Odd salt[0] gives (salt[0] & 15) + 1, from 2 to 16; even salt[0] gives ((salt[1] /
	        // 8) & 15) - 1, from -1 to 14. Adding 6 to values under 4 keeps saltlen between 4 and
	        // 16; for example salt[0] = 40 and salt[1] = 20 give 2 - 1 = 1, raised to 7.
	        saltlen = (salt[0] & 1)!=0 ? ((salt[0]) & 15) + 1 : ((salt[1] / 8) & 15)-1;
	        
	        if (saltlen < 4)
	           saltlen += 6;  // At least 4 salt bytes
	        
	        // After salt bytes 1, 4, 7 and so on a random filler pair is inserted, which the
	        // decoder skips with the same i % 3 == 1 test.
	        for (i = 1; i <= saltlen; i++)
	        {
	           strOut = strOut + TwoByteHex(salt[i]);
	           if (i % 3 == 1)
	              strOut = strOut + TwoByteHex(random.nextInt(256));
				
	           lAccum = lAccum + salt[i];
	        }
	        
	        // Build the rotor wheel with non-linear orientation. The wheel
	        // is reconstructed later in DeObfuscateString().
	        
	        for (i = 0; i < 256; i++)
	           wheelscr[i] = (i+salt[0])&255;
				
	        // Eight passes, one per bit. Position i takes the next entry from the front of
	        // wheelscr when bit j of salt[i % saltlen] is set, otherwise from the back, so the two
	        // cursors use each entry exactly once and the result stays a permutation of 0 to 255
	        // rotated by salt[0]. The wheel is built before the salt changes below, as in the
	        // decoder.
	        for (j = 1; j < 256; j *= 2)
	        {
	           saltindex = 255;
	           b = 0;
	           for (i = 0; i < 256; i++)
	           {
	              if ((salt[i % saltlen]&j) !=0)
	                 wheel[i] = wheelscr[b++];
	              else
	                 wheel[i] = wheelscr[saltindex--];
	           }
	           
	           // A copy is needed because the next pass overwrites wheel while still reading the
	           // previous arrangement.
	           wheelscr = new int[wheel.length];
	           System.arraycopy(wheel, 0, wheelscr, 0, wheel.length);
	        }
	        
	        lastchar = 0;
	        
	        for (i = 1; i <= strIn.length(); i++)
	        { 
				// Pass the string characters, last to first, through the rotor wheel:
				salt[i % saltlen] = (salt[i % saltlen] + ((lastchar - 1) & 255)  )  &255;
					
	            lastchar = strIn.charAt(strIn.length() - i);
	            // + binds tighter than &, so this is (character + i) & 255; the offset lets one
	            // character encode differently at each position, and only the low 8 bits of a
	            // character survive.
	            b = lastchar + i & 255;
	            
	            b = wheel[b];
	            
	            strOut = strOut + TwoByteHex(b);
	            
	            // The adjusted b only feeds the filler test and lAccum, since the pair is already
	            // written. Java remainders keep the sign: b = 7 becomes -16, and (-16 + 1) % 5 ==
	            // 0 triggers a filler.
	            if (b % 7 == 0)
	               b = b - 23;
	            
	            // One random filler pair follows, plus a second when the first one's value % 3 ==
	            // 1; the decoder reads the first filler to learn whether to skip another.
	            if ((b + 1) % 5 == 0)
	            {
	               j = random.nextInt(256);
				   strOut = strOut + TwoByteHex(j);
	               
	               if (j % 3 == 1) 
				   {
	            	   //--Extra garbage byte
	            	   strOut = strOut + TwoByteHex(random.nextInt(256));
				   }
	            }
	            
	            //--Accumulate output bytes
	            lAccum = lAccum + b;
	        }
	 
	        // Terminate the string data with a zero character
	        salt[i % saltlen] = (salt[i % saltlen] + ((lastchar - 1)&255))&255;
					
	        // Here i is the input length plus one. The first decoded zero ends the string data, so
	        // a character whose low byte is 0 also ends it.
	        lastchar = 0;
	        
	        b = lastchar + i & 255;
	        b = wheel[b];
	        
	        strOut = strOut + TwoByteHex(b);
	        
	        if (b % 7 == 0)
	           b = b - 23;
	        
	        if ((b + 1) % 5 == 0)
	        {
	           j = random.nextInt(256);
	           strOut = strOut + TwoByteHex(j);
	           
	           if (j % 3 == 1)
	              strOut = strOut + TwoByteHex(random.nextInt(256));
	        }
	        
	        //--Accumulate output bytes
	        lAccum = lAccum + b;
	        
			//--Next, calculate the length of the random padding
	        len = 21-strIn.length();
			
	        // Short inputs are padded toward 21 characters: a 5-character input gets 16 plus 0 to
	        // 2 padding values, and inputs of 21 or more get 1 to 3.
	        if (len <= 0)
	           len = 1;
			
	        len = len + random.nextInt(3);
	        
	        // Encode the padding length
	        salt[++i % saltlen] = (salt[i % saltlen] + 255)&255;
	        // The ++i above puts the padding length at position length + 2; it tells the decoder
	        // how many padding pairs to read.
	        lastchar = len;
			b = lastchar + i & 255;
	        b = wheel[b];
	        
	        strOut = strOut + TwoByteHex(b);
	        
	        if (b % 7 == 0)
	           b = b - 23;
	        
	        if ((b + 1) % 5 == 0)
	        {
	           j = random.nextInt(256);
	           strOut = strOut + TwoByteHex(j);
	           
	           if (j % 3 == 1)
	              strOut = strOut + TwoByteHex(random.nextInt(256));
	        }
	        
	        //--Accumulate obfuscated string buffer length bytes
	        lAccum = lAccum + b;
	        
			// Padding values are random from 0 to 172 and use their own filler rule (multiples of
			// 6 lose 27, filler when (b + 1) % 9 == 0), which the decoder repeats exactly.
			for (j = 0; j < len; j++)
	        {
				// Random padding characters:
	            
	            salt[++i % saltlen] = (salt[i % saltlen] + ((lastchar - 1) & 255))&255;
					
	            lastchar = random.nextInt(173);
	            
	            b = lastchar + i & 255;
	            
	            b = wheel[b];
	            
	            strOut = strOut + TwoByteHex(b);
	            
	            if (b % 6 == 0)
	               b = b - 27;
	            
	            if ((b + 1) % 9 == 0)
	            {
	               nGarbage = random.nextInt(256);
	               strOut = strOut + TwoByteHex(nGarbage);
	               
	               if (nGarbage % 3 == 1)
	                  strOut = strOut + TwoByteHex(random.nextInt(256));
	            }
	        
				//--Accumulate output bytes
	            lAccum = lAccum + b;
	        }
	        
			// Generate a one byte integrity check against the low byte of the accumulated values
	        salt[++i % saltlen] = (salt[i % saltlen] + ((lastchar - 1)&255))&255;
					
	        // Checksum one is the low byte of lAccum after all data, terminator, length and
	        // padding bytes; the decoder returns an empty string when it differs.
	        lastchar = (byte)(lAccum)&255;
	        
	        b = lastchar + i & 255;
	        
	        b = wheel[b];
	        
	        strOut = strOut + TwoByteHex(b);
	        
	        if (b % 7 == 0)
	           b = b - 23;
	        
	        if ((b + 1) % 5 == 0)
	        {
		        j = random.nextInt(256);
		        strOut = strOut + TwoByteHex(j);
		        
		        if (j % 3 == 1)
		        {
		        	//--Extra garbage byte
		        	strOut = strOut + TwoByteHex(random.nextInt(256));
				}
	        }
	        
	        lAccum = lAccum + b;
	        
			// Lastly, generate a one byte integrity check against the second byte of the accumulated values
	        salt[++i % saltlen] = (salt[i % saltlen] + ((lastchar - 1)&255))&255;
					
	        // Checksum two is the second byte of lAccum, which by now includes the adjusted first
	        // checksum; a mismatch also yields an empty string from the decoder.
	        b = (int)((lAccum/256)&255);
	        
	        b = b + i & 255;
	        b = wheel[b];
	        
	        strOut = strOut + TwoByteHex(b);
	        
	        if (b % 7 == 0)
	           b = b - 23;
	        
	        if ((b + 1) % 5 == 0)
	        {
	           j = random.nextInt(256);
	           strOut = strOut + TwoByteHex(j);
	           
	           if (j % 3 == 1)
	              strOut = strOut + TwoByteHex(random.nextInt(256));
	        }
	        
	        // After this, one unpaired character is appended when nextInt(100) <= 50 (51 of 100
	        // values); the decoder stops after the second checksum and never reads it.
	        lAccum = lAccum + b;
	        
			//--Randomly append a trailing character

			if (random.nextInt(100) <= 50)
				strOut = strOut + NibbleToChar(random.nextInt(17));
	        }
	
		return strOut;
	}

	public String OneWayObfuscateString(String strIn, String strSalt)
	{
        // Returns a one-way obfuscation of the string that
        // cannot be deobfuscated.
	        
        //  Call with a blank string to generate a string
        // based on the existing salt.
	
        // Parse the five byte salt from the strSalt string:
		
		// Initialize some local structures
		long lAccum;
		int lastchar;
		int i;
		int j;
		int b;
		int nResult;
		int saltindex;
		
		int[] salt = new int[5];
		for (i = 0; i <= 4; i++)
		{
			// substring(i * 2) starts at pair i, and HexToByte reads only its first two
			// characters.
			String fullstr = strSalt.substring(i*2);
			saltindex = HexToByte(fullstr);
	        salt[i] = saltindex;
		} 
	
		String strOut = "";
		String strData = strIn;
	
        // Build a string equivalent of the salt:
        lAccum = 0;
		// The salt is written first, spelled anew by TwoByteHex, and lAccum starts as the sum of
		// the five bytes.
		for (i = 0; i < salt.length; i++)
		{
	        strOut = strOut + TwoByteHex(salt[i]);
	        lAccum += salt[i];
		}
	
		// This branch also keeps strData non-empty, which the % strData.length() below requires;
		// from here on only salt indices 0 to 3 are used (j % 4 gives 1, 2, 3, 0, 1, 2, 3).
		if (strData.length() == 0)
		{
			  // Build a string of 7 characters based on the
			  // salt array:
			
			  for (j = 1; j <= 7; j++)
			  {
	             i = j % 4;
	             b = ((salt[i]+71)&255) % 17;
	             // Row 0 only, because these characters are read back later and must not vary
	             // between calls.
	             strData = strData + NibbleToCharSteadyState(b);
	             salt[i] = (salt[i]+37)&255;
	          }
		}
	
        // Each pass adds two characters, so strData ends at 19 or 20: empty input becomes 7, then
        // 9 up to 19, while a 6-character input goes 8, 10 up to 20.
        while (strData.length() < 19)
        {
           // String is too short. Use the data itself
           // to construct a longer string:
           
		   i = strData.charAt((salt[strData.length()%4]+17) % strData.length())&255;
           strData = strData + NibbleToCharSteadyState(i % 17);
           
		   i = strData.length()%4;
           salt[i] = (salt[i]+19)&255;

		   i = (salt[strData.length()%4]+29) % 17;
		   strData = strData + NibbleToCharSteadyState(i);
           i = strData.length()%4;
           salt[i] = (salt[i]-13)&255;
        }
	
		String strBuffer = "";
		int[] bytBuffer = StringHelper.convertToAsciiBytes(strData);
		lastchar = 0;
		
		// Bytes are taken last to first, and each b mixes the character, the running lAccum and
		// salt[i % 4], just shifted by the previous character, so each output depends on all
		// characters after it in strData.
		for (i = 1; i <= bytBuffer.length; i++)
		{
           //--Modify each byte variably based on position
           j = i%4;
           salt[j] = (salt[j] + ((lastchar - 1)&255))&255;
           lastchar = bytBuffer[bytBuffer.length-i];
           b = (int)((lastchar + lAccum + salt[i % 4])&255);
		
           // Store 4-bits as an ANSI character:

           switch ((int)lAccum%4)
           {
              // lAccum % 4 picks the form: 0 appends a pair, 1 appends one digit, 2 prepends one
              // digit, 3 prepends a pair. The cast applies before %, and a negative lAccum gives a
              // negative remainder matching no case, so nothing is written for that byte.
              case 0:
                 strBuffer = strBuffer + TwoByteHex(b);
                 break;
              case 1:
                 // Example: lAccum = 37 picks case 1 with divisor (37 & 15) + 1 = 6, so b = 200
                 // writes digit 33 % 17 = 16.
                 strBuffer = strBuffer + NibbleToChar((b/(int)((lAccum&15)+1))%17);
                 break;
              case 2:
                 // lAccum = 38 picks case 2 with divisor 38 / 16 + 1 = 3.
                 strBuffer = NibbleToChar((b/(int)(((lAccum&255)/16)+1))%17) + strBuffer;
                 break;
              case 3:
                 strBuffer = TwoByteHex(b) + strBuffer;
                 break;
           }
           
           //--Now make certain checks against the intermediate calculation/output
           
           if (b % 5 == 0)
              b = b - 61;
           
           // b, already lowered by 61 for multiples of 5, adds one appended digit when (b + 1) % 7
           // == 0 and one prepended digit taken from the data when b % 11 == 0.
           if ((b + 1) % 7 == 0)
              strBuffer = strBuffer + NibbleToChar((salt[bytBuffer.length % 4]+17) % 17);
           
           if (b % 11 == 0)
           {
              nResult = bytBuffer[(salt[strData.length()%4]+17) % bytBuffer.length]&255;
              strBuffer = NibbleToChar(nResult%17) + strBuffer;
           }
        
           lAccum += b;
        }
	
        return strOut + strBuffer;
	}
	
	
	/**
	 * Draws a new salt each call, so equal inputs give different results; an empty string comes
	 * back when no salt can be drawn.
	 */
	public String OneWayObfuscateString(String strIn)
	{
		// Returns a one-way obfuscation of the string using
	    // a random salt; the result cannot be deobfuscated.
	
	    // Local structures
	    int[] salt = new int[5];
	    String strOut = "";
	
	    if (getRandomBytes(salt))
	    {
	        for (int ii = 0; ii < salt.length; ii++)
	            strOut += TwoByteHex(salt[ii]);

	        strOut = OneWayObfuscateString(strIn, strOut);
	    }
	    else
	        strOut = "";

		return strOut;
	}
	
	
	/**
	 * Fills the array with values 0 to 255 from a SHA1PRNG SecureRandom, where & 255 turns signed
	 * bytes into that range; returns false without touching the array when the algorithm is
	 * unavailable.
	 */
	public boolean getRandomBytes(int[] bytArrOut)
	{
		try
		{
			byte[] bytArray = new byte[bytArrOut.length];
			SecureRandom randomNumberGenerator = SecureRandom.getInstance("SHA1PRNG");
			randomNumberGenerator.nextBytes(bytArray);
			
			for (int ii = 0; ii < bytArrOut.length; ii++)
				bytArrOut[ii] = bytArray[ii]&255;
			
			return true;
		}
		catch (NoSuchAlgorithmException ex)
		{
			return false;
		}
	}
	   

	 public boolean OneWayObfuscatedStringsAreEqual(String strOFS1, String strOFS2)
	 {
	    // Returns true if all nibbles in both strings match, but
	    // returns false if not possible to test.
		
        if (strOFS1.length() != strOFS2.length())
                return false;
        else
        {
			for (int i = 0; i < strOFS1.length(); i++)
			{
             // Comparing digits rather than characters makes two spellings that differ only in
             // character row count as equal.
             if (CharToNibble(strOFS1.charAt(i)) != CharToNibble(strOFS2.charAt(i)))
					return false;
			}
		}
		
	    return true;
	 }  
	  
	 public String DeObfuscateString(String strIn)
	 {
	    // Returns a string that is the unobfuscation
	    // of the input string.
		
        // Initialize some local structures
        
        int lAccum;
		int lastchar;
        int i;
        int j;
		int b;
		int nResult;
		int len;
        int saltindex;
        int saltlen;
        
		String strOut = "";
		
        try
        {
			int[] salt = new int[32];
			int[] wheel = new int[256];
			int[] wheelptr = new int[256];
			int[] wheelscr = new int[256];
        
			salt[0] = HexToByte(strIn);
        
			lAccum = salt[0];
        
			// salt[1] is read before saltlen is known because an even salt[0] takes saltlen from
			// it; the encoder always writes it since saltlen is at least 4.
			salt[1] = HexToByte(strIn.substring(2));
        
			saltlen = ((salt[0] & 1) !=0) ? ((salt[0]) & 15) + 1 : ((salt[1] / 8) & 15)-1;
        
			if (saltlen < 4)
				saltlen += 6;  // At least 4 salt bytes

			saltindex = 1;
			// With saltlen 7, salt bytes sit at pairs 0, 1, 3, 4, 5, 7, 8 and 9, fillers at 2, 6
			// and 10, and data starts at pair 11.
			for(i = 1; i <= saltlen; i++)
			{
				salt[i] = HexToByte(strIn.substring(saltindex*2));
				saltindex++;
            
				if (i % 3 == 1) saltindex++;
            
				lAccum = lAccum + salt[i];
			}
	
			for (i = 0; i < 256; i++)
				wheelscr[i] = (i+salt[0])&255;

			for (j = 1; j < 256; j *= 2)
			{
				int back = 255;
				int front = 0;
				for (i = 0; i < 256; i++)
				{
					if ((salt[i % saltlen] & j) != 0)
						wheel[i] = wheelscr[front++];
					else
						wheel[i] = wheelscr[back--];
				}
                
				wheelscr = new int[wheel.length];
                System.arraycopy(wheel, 0, wheelscr, 0, wheel.length);
			}
			  
			// Invert the wheel for decoding
			for (i = 0; i < 256; i++)
	            wheelptr[wheel[i]] = i;
	
			i = 1;
			lastchar = 0;
			
			do
			{
				salt[i % saltlen] = (salt[i % saltlen] + ((lastchar - 1)&255))&255;
				nResult = HexToByte(strIn.substring(saltindex*2));
				saltindex++;
				// wheelptr undoes the permutation and subtracting i undoes the position offset,
				// mod 256.
				lastchar = (wheelptr[nResult]-i)&255;

				// Each decoded byte is prepended, and becomes a String through the platform
				// default charset.
				if (lastchar != 0)
					strOut = new String(new byte[] {(byte)lastchar}) + strOut;
                
				// These filler rules must match the encoder exactly, or saltindex drifts and every
				// later pair is misread.
				if (nResult % 7 == 0)
					nResult = nResult - 23;
	            
				if ((nResult + 1) % 5 == 0)
				{
					b = HexToByte(strIn.substring(saltindex*2));
					saltindex++;
	               
					if (b % 3 == 1)
					{
						saltindex++;
					}
				}
				
				lAccum = lAccum + nResult;
				i++;
				
				if (lastchar == 0)
				{
					// End of the string data; next is the padding length
					salt[i % saltlen] = (salt[i % saltlen] + ((lastchar - 1)&255))&255;
	            
					nResult = HexToByte(strIn.substring(saltindex*2));
					saltindex++;
					lastchar = (wheelptr[nResult]-i)&255;
					// The decoded padding length sets how many padding pairs follow.
					len = lastchar;
	            
	                if (nResult % 7 == 0)
					   nResult = nResult - 23;
	            
					if ((nResult + 1) % 5 == 0)
					{
						b = HexToByte(strIn.substring(saltindex*2));
						saltindex++;
						if (b % 3 == 1)
						{
							saltindex++;
						}
					}
	            
					lAccum = lAccum + nResult;
					i++;
					// Padding values only feed lAccum and the filler skipping, using the encoder's
					// 6, 27 and 9 rule.
					for (j=0; j < len; j++)
					{
						salt[i % saltlen] = (salt[i % saltlen] + ((lastchar - 1)&255))&255;
	               
						nResult = HexToByte(strIn.substring(saltindex*2));
						saltindex++;
	               
						lastchar = (wheelptr[nResult]-i)&255;
	
						if (nResult % 6 == 0)
							nResult = nResult - 27;
	               
						if ((nResult + 1) % 9 == 0)
						{
							b = HexToByte(strIn.substring(saltindex*2));
							saltindex++;
							if (b % 3 == 1)
							{
								saltindex++;
							}
						}
						
						lAccum = lAccum + nResult;
						i++;
					}
	            
					// Low byte of the accumulated values is the first integrity check:
					salt[i % saltlen] = (salt[i % saltlen] + ((lastchar - 1)&255))&255;
					nResult = HexToByte(strIn.substring(saltindex*2));
					saltindex++;
					lastchar = (wheelptr[nResult]-i)&255;

					if (lastchar != (lAccum&255))
						return "";
	                
					if (nResult % 7 == 0)
					  nResult = nResult - 23;
	               
					if ((nResult + 1) % 5 == 0)
					{
					     b = HexToByte(strIn.substring(saltindex*2));
					     saltindex++;
					     if (b % 3 == 1)
					     {
							saltindex++;
					     }
					 }
	               
					lAccum = lAccum + nResult;
	               
					// Second byte of the accumulated values is the last integrity check:
	               
					i++;
					salt[i % saltlen] = (salt[i % saltlen] + ((lastchar - 1)&255))&255;
					nResult = HexToByte(strIn.substring(saltindex*2));
					saltindex++;
	                
					lastchar = (wheelptr[nResult]-i)&255;
					if (lastchar != ((lAccum/256)&255))
	                 strOut = "";
					
					return strOut;
	            }
	         } while(saltindex <= (strIn.length()/2));
	
			// Reached when the pairs run out before a zero terminator is decoded.
			return "";
        }
        catch (Exception ex)
        {
            // Return "" if an error in deobfuscation
            return "";
        }
	}
	
	/**
	 * Each listed character gives a base-17 digit, both cases of every listed letter give the same
	 * digit, and any character not listed gives 0.
	 */
	private byte CharToNibble(char chIn)
	{
		byte bytIn;
		
		switch (chIn)
		{
	   	case 'G':
	   	case 'g':
	   	case 'Y':
	   	case 'y':
	   	case 'L':
	   	case 'l':
	      bytIn = 5;
	     	break;
	   	case 'B':
	   	case 'b':
	   	case '0':
	   	case 'U':
	   	case 'u':
	   	     bytIn = 7;
	     	break;
	   	case 'H':
	   	case 'h':
	   	case '8':
	   	case 'S':
	   	case 's':
	   	     bytIn = 4;
	     	break;
	   	case '%':
	   	case '$':
	   	case '<':
	     
	     	bytIn = 10;
	     	break;
	   	case 'C':
	   	case 'c':
	   	case 'K':
	   	case 'k':
	     
	     	bytIn = 13;
	     	break;
	   	case '9':
	   	case 'i':
	   	case 'I':
	     
	     	bytIn = 14;
	     	break;
	   	case 'Q':
	   	case 'q':
	   	case '>':
	   	case 'V':
	   	case 'v':
	     
	     	bytIn = 12;
	     	break;
	   	case '3':
	   	case 'P':
	   	case 'p':
	     
	     	bytIn = 2;
	     	break;
	   	case 'R':
	   	case 'r':
	   	case 'W':
	   	case 'w':
	   	case '2':
	     
	     	bytIn = 1;
	     	break;
	   	case 'd':
	   	case 'D':
	   	case 'e':
	   	case 'E':
	     
	     	bytIn = 11;
	     	break;
	   	case '6':
	   	case 'O':
	   	case 'o':
	     
	     	bytIn = 6;
	     	break;
	   	case 'j':
	   	case 'J':
	   	case 'X':
	   	case 'x':
	     
	     	bytIn = 16;
	     	break;
	   	case '!':
	   	case 'n':
	   	case 'N':
	   	case '*':
	     
	     	bytIn = 15;
	     	break;
	   	case 'z':
	   	case 'Z':
	   	case '#':
	   	case '1':
	     
	     	bytIn =  8;
	     	break;
	   	case 'a':
	   	case 'A':
	   	case '7':
	     
	     	bytIn =  9;
	     	break;
	   	case 'F':
	   	case 'f':
	   	case '-':
	     
	     	bytIn = 3;
	     	break;
	   	default:
	     
	     	bytIn = 0;
	     	break;
	   }
		
		return bytIn;
	}

	private int HexToByte(String strNibbles)
	{
		int nChar1 = CharToNibble(strNibbles.charAt(0));
		int nChar2 = CharToNibble(strNibbles.charAt(1));

		return 17 * nChar1 + nChar2;
	}
	
	/**
	 * A random row means repeated encodings of one digit can differ; the digit must be 0 to 16.
	 */
	private char NibbleToChar(int bytNibble)
	{
		char chRet;
		
		chRet = NibbleTable[random.nextInt(3)][bytNibble];
		
		return chRet;
	}
	
	private char NibbleToCharSteadyState(int bytNibble)
	{
	   char chRet;
	
	   chRet = NibbleTable[0][bytNibble];
	
	   return chRet;
	}

	/**
	 * Splits a byte into two base-17 digits; 255 = 15 * 17 + 0 is the largest, so the high digit
	 * stays 0 to 15 and the low digit 0 to 16, and 200 gives 11 and 13.
	 */
	private String TwoByteHex(int nByte)
	{
		String strHex;
		int temp;
		int remainder;
		int nNibble1;
		int nNibble2;
		char chNibble1;
		char chNibble2;
		
		// Masking keeps any int within 0 to 255 before splitting.
		nByte = nByte&255;
		temp =  nByte/17;
		remainder = nByte - 17*temp;
		
		nNibble1 = temp;
		nNibble2 = remainder;

		// Store each base-17 digit as an ANSI character:
	
		chNibble1 = NibbleToChar(nNibble1);
		chNibble2 = NibbleToChar(nNibble2);
		
		strHex = String.format("%c%c", chNibble1, chNibble2);
		
		return strHex;
	}

}
