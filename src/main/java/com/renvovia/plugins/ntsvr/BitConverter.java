package com.renvovia.plugins.ntsvr;

/// <summary>
/// Converts the 4-byte length prefix of a NetServer frame. The byte order is little-endian
/// (least significant byte first), the order .NET System.BitConverter uses on little-endian
/// machines.
/// </summary>
public class BitConverter
{
	/// <summary>
	/// Returns the four bytes of an int, least significant byte first.
	/// </summary>
	/// <param name="nValue">The value to convert.</param>
	/// <returns>A new array of exactly 4 bytes.</returns>
	public static byte[] toByteArray(int nValue)
	{
		// Each byte is shifted down and masked; >>> fills with zeros, so a negative value splits
		// the same way. Example: 0x01020304 gives {0x04, 0x03, 0x02, 0x01}.
		byte[] result = new byte[4];
		result[0] = (byte) (nValue & 0xFF);
		result[1] = (byte) ((nValue >>> 8) & 0xFF);
		result[2] = (byte) ((nValue >>> 16) & 0xFF);
		result[3] = (byte) ((nValue >>> 24) & 0xFF);
		return result;
	}

	/// <summary>
	/// Reads an int from the first four bytes of the array, least significant byte first. Each
	/// byte is taken as unsigned (0..255). An array shorter than 4 bytes throws
	/// ArrayIndexOutOfBoundsException; bytes after the fourth are ignored.
	/// </summary>
	/// <param name="bytes">At least 4 bytes, as written by toByteArray.</param>
	/// <returns>The decoded value; a set top bit in the fourth byte gives a negative int.</returns>
	public static int fromByteArray(byte[] bytes)
	{
		// & 0xFF keeps Java from sign-extending a byte: 0x80 would otherwise become 0xFFFFFF80 and
		// set the higher bytes.
		return (bytes[0] & 0xFF)
			| ((bytes[1] & 0xFF) << 8)
			| ((bytes[2] & 0xFF) << 16)
			| ((bytes[3] & 0xFF) << 24);
	}
}
