/*
 * Standalone main that prints to standard error how java.net.URI splits four sample strings that
 * use a custom scheme. For each sample it prints the scheme, host, path, query and fragment, then
 * the URI rendered back to text. Each sample runs in its own try block, so a parse failure prints
 * one line and the remaining samples still run.
 */
package com.briberia.streaming.mediaplayer.core.util;

import java.net.URI;

public class AAA_Tester_URI {

	public static void main(String[] args) {
		System.err.println("=============== ================= ===============");
		testThis("icontrol://10.2.0.254/10.2.0.254_10.2.5.54_Densite_SLOT_15");
		testThis("icontrol://10.2.0.254/10.2.0.254_10.2.5.54_Densite_SLOT_15?type=caca");
		// This sample has an authority but no path, so getPath prints an empty string while query
		// and fragment print null.
		testThis("icontrol://10.2.0.254");
		testThis("icontrol://10.2.0.254/10.2.0.254_10.2.5.54_Densite_SLOT_15?type=caca#fragment");
		
		System.err.println("=============== That's all folks! ===============");
	}

	private static void testThis(String input) {
		try {
			System.err.println("Input: " + input);
			URI uri = new URI(input);
			System.err.println("   Proto ==> " + uri.getScheme());
			System.err.println("   Host  ==> " + uri.getHost());
			System.err.println("   Path  ==> " + uri.getPath());
			System.err.println("   Query ==> " + uri.getQuery());
			System.err.println("   Frag  ==> " + uri.getFragment());
			System.err.println("   ========> " + uri);
			System.err.println();
		} catch (Exception e) {
			System.err.println("Exception: " + e);
		}

	}
}
