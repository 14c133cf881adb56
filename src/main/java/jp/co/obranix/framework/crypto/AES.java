/*
 * Encrypts with AES in CBC mode using a fresh random 16-byte IV on each call. The IV is returned
 * in front of the ciphertext, so a decrypter takes the first 16 bytes as the IV.
 */
package jp.co.obranix.framework.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// AES/CBC/PKCS5Padding 暗号化 (出力 = IV16バイト + 暗号文)
public final class AES {

	public enum KeyBitSize {
		KEY_256_BIT(32);

		final int bytes;

		KeyBitSize(int bytes) {
			this.bytes = bytes;
		}
	}

	private final SecretKeySpec key_;

	/**
	 * The key bytes are cut or zero-padded to the key size.
	 */
	public AES(byte[] key, KeyBitSize size) {
		// Arrays.copyOf gives exactly size.bytes bytes: for example, a 20-byte key gets 12 zero
		// bytes added, and a 40-byte key loses its last 8.
		key_ = new SecretKeySpec(Arrays.copyOf(key, size.bytes), "AES");
	}

	public byte[] encrypt(byte[] data) throws GeneralSecurityException {
		final byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key_, new IvParameterSpec(iv));
		// PKCS5 padding always adds 1 to 16 bytes, so 20 bytes of data give 32 bytes here and 48
		// in total.
		final byte[] enc = cipher.doFinal(data);
		final byte[] out = Arrays.copyOf(iv, iv.length + enc.length);
		System.arraycopy(enc, 0, out, iv.length, enc.length);
		return out;
	}
}
