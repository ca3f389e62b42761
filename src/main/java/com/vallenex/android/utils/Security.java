package com.vallenex.android.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Security {
	
	public static String Encrypt(String strSrc, String encName) {
		Security ms = new Security();
		MessageDigest md = null;
		String strDes = null;
		// Uses the platform default charset, so the same string can hash differently across
		// platforms.
		byte[] bt = strSrc.getBytes();
		try {
			// A null or empty algorithm name falls back to MD5.
			if (encName == null || encName.equals("")) {
				encName = "MD5";
			}
			md = MessageDigest.getInstance(encName);
			md.update(bt);
			strDes = ms.bytes2Hex(md.digest()); // to HexString
		} catch (NoSuchAlgorithmException e) {
			System.out.println("Invalid algorithm./n" + e.getMessage());
			// Returns null for an unknown algorithm name.
			return null;
		}
		return strDes;
	}

	private String bytes2Hex(byte[] bts) {
		String des = "";
		String tmp = null;
		for (int i = 0; i < bts.length; i++) {
			tmp = (Integer.toHexString(bts[i] & 0xFF));
			// Pads single-digit bytes, e.g. 0x0A becomes "0a", so each byte yields exactly two hex
			// characters.
			if (tmp.length() == 1) {
				des += "0";
			}
			des += tmp;
		}
		return des;
	}

}
