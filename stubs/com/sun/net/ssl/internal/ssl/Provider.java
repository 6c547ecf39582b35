/*
 * Stand-in for com.sun.net.ssl.internal.ssl.Provider, the JSSE provider class that left the JDK in
 * version 13. It holds no TLS code of its own: every service is handed on to the JDK's JSSE provider.
 */
package com.sun.net.ssl.internal.ssl;

import java.security.Security;
import java.util.Set;

public final class Provider extends java.security.Provider {

	public Provider() {
		// The JDK class of this name registers as SunJSSE, not under this name.
		super("SunJSSE-StandIn", "17", "stand-in handing TLS on to SunJSSE");
	}

	public Service getService(String type, String algorithm) {
		return Security.getProvider("SunJSSE").getService(type, algorithm);
	}

	public Set<Service> getServices() {
		return Security.getProvider("SunJSSE").getServices();
	}
}
