/*
 * Turns a string key into a DES key and encrypts bytes with it, returning raw bytes or an
 * uppercase hex string. The static helpers build a fresh cipher for every call.
 */
package cn.gardario.proguard;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesCipher {
	SecretKey desKey;
	
	public DesCipher(String key) {
		try {
			// DESKeySpec reads the first 8 bytes of the key and throws if there are fewer. That
			// exception is caught below and leaves desKey null.
			DESKeySpec dks = new DESKeySpec(key.getBytes());
	        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
	        desKey = (SecretKey)skf.generateSecret(dks);
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * When desKey is null, encryptBytes returns null, toHex then throws, and the catch turns the
	 * result into an empty string.
	 */
	public String encrypt(String text) {
		try {
			return toHex(encryptBytes(text.getBytes()));
		}
		catch (Exception e){
			e.printStackTrace();
			return "";
		}
	}
	
	private byte[] encryptBytes(byte[] bytes){
		byte[] result = null;
		try {
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, desKey);
            result = cipher.doFinal(bytes);
        }
		catch (Exception e){
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Each byte is masked to 0 to 255 and padded to two hex digits. For example, bytes {-1, 10}
	 * become "ff" and "0a", and the method returns "FF0A".
	 */
	public static String toHex(byte[] bts) {
        String des = "";
        String tmp = "";
        for (int i = 0; i < bts.length; i++) {
            tmp = (Integer.toHexString(bts[i] & 0xFF));
            if (tmp.length() == 1) {
                des += "0";
            }
            des += tmp;
        }
        return des.toUpperCase();
    }
	
	public static String encryptText(String text, String key){
		DesCipher cipher = new DesCipher(key);
		return cipher.encrypt(text);
	}
	
	/**
	 * Unlike encryptText, this returns null rather than an empty result when encryption fails.
	 */
	public static byte[] encryptBytesWithKey(byte[] bytes, String key){
		DesCipher cipher = new DesCipher(key);
		return cipher.encryptBytes(bytes);
	}

}
