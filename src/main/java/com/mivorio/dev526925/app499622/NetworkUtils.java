/*
 * Walks every network interface and returns true at the first one that is up and not loopback; a
 * SocketException while asking counts as offline.
 */
package com.mivorio.dev526925.app499622;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device is online: some network interface other than loopback is up.
 */
public final class NetworkUtils {
	private NetworkUtils() {
	}

	public static boolean isNetworkAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// The null check covers getNetworkInterfaces returning null when the machine has no
			// interfaces.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return false;
	}
}
