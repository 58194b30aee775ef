/*
 * Computes a file's MD5 by streaming it through a DigestInputStream in 8 KB reads, so the file is
 * never loaded whole.
 */
package com.dalsato.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DfsMD5 {
	private static Logger logger = LoggerFactory.getLogger(DfsMD5.class.getName());

	/**
	 * The lowercase hex MD5 of the file's bytes, or "" when the file cannot be read.
	 */
	public static String getMd5(String path)
	{
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			try (InputStream in = new DigestInputStream(Files.newInputStream(Paths.get(path)), md5))
			{
				byte[] buffer = new byte[8192];
				// The empty body is enough, because each read already feeds the digest.
				while (in.read(buffer) != -1)
				{
				}
			}
			// %032x restores the leading zero digits that BigInteger drops, so a digest whose
			// first byte is below 0x10 still gives 32 characters.
			return String.format("%032x", new BigInteger(1, md5.digest()));
		} catch (IOException | NoSuchAlgorithmException e) {
			logger.error("md5 of {} fail: {}", path, e.getMessage());
			return "";
		}
	}
}
