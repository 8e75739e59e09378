package com.elderix.mb.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * File copy and the encoded files of the statistics. An encoded file is the UTF-8 text encrypted
 * with AES/CBC: the AES key is the MD5 of key and the IV the MD5 of param.
 */
public class FileUtil {

	public static final String LOG_TAG = "com.elderix.FileUtil";

	private static final String CIPHER = "AES/CBC/PKCS5Padding";

	public static void copyFile(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Encodes the plain text file plainFileName into fileName. The plain file is deleted once the
	 * encoded one is written.
	 */
	public static void encodeFile(String fileName, String plainFileName, String key, String param)
			throws IOException {
		File plainFile = new File(plainFileName);
		byte[] plain = readBytes(plainFile);
		byte[] encoded;
		try {
			encoded = cipher(Cipher.ENCRYPT_MODE, key, param).doFinal(plain);
		} catch (GeneralSecurityException e) {
			throw new IOException("can not encode " + plainFileName, e);
		}
		File file = new File(fileName);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(encoded);
		} finally {
			out.close();
		}
		plainFile.delete();
	}

	/**
	 * The decoded text of the file; "" when the file is missing or can not be decoded.
	 */
	public static String readEncodedFile(String fileName, String key, String param) {
		File file = new File(fileName);
		if (!file.exists()) {
			return "";
		}
		try {
			byte[] plain = cipher(Cipher.DECRYPT_MODE, key, param).doFinal(readBytes(file));
			return new String(plain, "UTF-8");
		} catch (IOException e) {
			AppUtils.logStackTrace(e, LOG_TAG);
		} catch (GeneralSecurityException e) {
			AppUtils.logStackTrace(e, LOG_TAG);
		}
		return "";
	}

	private static Cipher cipher(int mode, String key, String param) throws GeneralSecurityException,
			IOException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] keyBytes = md5.digest(key.getBytes("UTF-8"));
		byte[] ivBytes = md5.digest(param.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
		return cipher;
	}

	static byte[] readBytes(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** Closes c when there is one; a failure to close is only logged. */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				AppUtils.logStackTrace(e, LOG_TAG);
			}
		}
	}
}
