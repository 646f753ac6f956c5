/*
 * Declares the native proxy calls, and the class loads the native library when it is first used.
 * If loading fails, the error is only printed to stderr, and later native calls then throw
 * UnsatisfiedLinkError.
 */
package com.talroro.p2p;

public class P2PProxy{
	static{
		
		try {
			System.loadLibrary("p2pproxy_ray2");
		} catch (UnsatisfiedLinkError e) {
			System.err.println("Cannot load p2p library: " + e.toString());
		}
		
	}


	public static native int RunProxy(int proxy_port, String devid,
			int loginsvrid, int devport);

	public static native int Close();

	public static native int IsConnected();
	public static native int GetHttpDlPort();
	public static native int GetHttpV4Port();
	public static native String GetHostString();
}
