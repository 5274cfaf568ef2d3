/*
 * Decodes Base64 bytes through Android's decoder with its default flags.
 */
package util;

public class Base64 {
	public static byte[] decode(byte[] input) {
		return android.util.Base64.decode(input, android.util.Base64.DEFAULT);
	}
}
