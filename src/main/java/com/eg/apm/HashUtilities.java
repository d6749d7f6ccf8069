package com.eg.apm;

import java.security.MessageDigest;

/**
 * Hash of a drill-down text (SQL query, exception, stack trace), so that the same text is
 * uploaded once and afterwards referred to by its hash.
 */
public final class HashUtilities
{
	private HashUtilities()
	{
	}

	/**
	 * The SHA-256 digest of the UTF-8 text as lower-case hex; null for null text.
	 */
	public static String getHashOutput(String text)
	{
		if (text == null)
		{
			return null;
		}
		try
		{
			// A new MessageDigest per call, so threads share no digest state.
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (int i = 0; i < digest.length; i++)
			{
				// High nibble first; the mask drops the sign bits of negative bytes. 32 digest
				// bytes give 64 hex characters.
				hex.append(Character.forDigit((digest[i] >> 4) & 0xf, 16));
				hex.append(Character.forDigit(digest[i] & 0xf, 16));
			}
			return hex.toString();
		}
		catch (Exception e)
		{
			APMUtils.btmLogger.error("[HashUtilities] Unable to hash the text {}", e);
			return null;
		}
	}
}
