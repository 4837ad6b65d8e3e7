/*
 * Looks up per-domain server addresses in the shared jw.properties; wCommsProxy.lconnect asks for
 * the domain's own entry first and falls back to the default one.
 */
package com.belnovia.client;

import com.belnovia.jw.JW;

/**
 * Server addresses set in jw.properties in place of the address a domain code stands for:
 * override.CODE=address for one domain, override.default=address for all the others.
 */
public class DomainOverrides
{
	public static Override getOverride(String domainCode)
	{
		return find("override." + domainCode);
	}

	public static Override getDefaultOverride()
	{
		return find("override.default");
	}

	private static Override find(String key)
	{
		String address = JW.getJwProperties().getProperty(key);
		// A missing, empty or blank value counts as no override; a set value is trimmed, so
		// "override.X= host " yields "host".
		return address == null || address.trim().isEmpty() ? null : new Override(key, address.trim());
	}

	public static class Override
	{
		private final String key;
		private final String ipAddress;

		Override(String key, String ipAddress)
		{
			this.key = key;
			this.ipAddress = ipAddress;
		}

		public String getIpAddress()
		{
			return ipAddress;
		}

		@java.lang.Override
		public String toString()
		{
			return key + "=" + ipAddress;
		}
	}
}
