/*
 * Small helpers: form-style URL encoding in UTF-8, integer powers and base-62 text.
 */
package com.belnovia.client;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class wUtil
{
	private static final String B62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	public static String encode(String s)
	{
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	public static String decode(String s)
	{
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/**
	 * The signed byte value raised to the given power.
	 */
	public static long power(byte b, int exponent)
	{
		long result = 1;
		for (int i = 0; i < exponent; i++) {
			// Multiplies in long arithmetic, so -2 to the 3 gives -8, an exponent of 0 or less
			// gives 1, and overflow wraps silently.
			result *= b;
		}
		return result;
	}

	/**
	 * The value written in base 62 (digits, upper case, lower case), most significant first.
	 */
	public static String b62(long value)
	{
		StringBuilder sb = new StringBuilder();
		long v = Math.abs(value);
		// The sign is dropped, and do-while emits at least one digit: 0 gives "0", and both 62 and
		// -62 give "10".
		do {
			sb.insert(0, B62.charAt((int) (v % 62)));
			v /= 62;
		} while (v > 0);
		return sb.toString();
	}
}
