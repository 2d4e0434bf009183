package com.norvavel.postern;

import java.util.Random;

/**
 * Helpers shared by the screens and the parsers of native buffers.
 */
public class PosternUtils {
	/**
	 * One generator for the whole process, e.g. for temp file names.
	 */
	public static Random random = new Random();

	private static final String IP_PART = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";

	/**
	 * True only for a dotted IPv4 address: four parts of 0 to 255, such as 8.8.8.8.
	 */
	public static boolean validateIp(String ip) {
		return ip.matches("(" + IP_PART + "\\.){3}" + IP_PART);
	}

	/**
	 * Reads 4 big-endian bytes at offset as an int.
	 */
	public static int ntohl(byte[] buf, int offset) {
		return ((buf[offset] & 0xFF) << 24) | ((buf[offset + 1] & 0xFF) << 16)
				| ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF);
	}

	/**
	 * Reads 2 big-endian bytes at offset as an unsigned value.
	 */
	public static int ntohs(byte[] buf, int offset) {
		return ((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF);
	}
}
