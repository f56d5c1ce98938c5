/*
 * Holds no state and reads nothing; callers must treat the null result as plain data.
 */
package io.dcloud.encryption;

import android.content.Context;

/**
 * Decrypts app files that the build encrypted. This project holds no key and no encrypted
 * format, so every file is plain and decrypt answers null ("not encrypted").
 */
public class Decryptor {
	public static String decrypt(Context context, byte[] data) {
		return null;
	}
}
