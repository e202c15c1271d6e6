/*
 * Builds hash codes by chained steps that multiply the running value by 37 and add the next value,
 * starting from a seed such as HASH_SEED. Each call's result is passed as the seed of the next
 * call. It also computes MD5 digests of strings and streams as lowercase hex text.
 */
package unnamed;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers to combine hash codes of primitives, objects and arrays,
 * plus MD5 hex helpers.
 */
public final class HashUtils {

	private static final int HASH_FACTOR = 37;

	public static final int HASH_SEED = 23;

	public static int hash(int seed, boolean booleanValue) {
		return applyFactor(seed) + (booleanValue ? 1 : 0);
	}

	public static int hash(int seed, char charValue) {
		return applyFactor(seed) + charValue;
	}

	public static int hash(int seed, int intValue) {
		// Example: hash(HASH_SEED, 5) is 23 * 37 + 5 = 856, and int overflow simply wraps.
		return applyFactor(seed) + intValue;
	}


	public static int hash(int seed, long longValue) {
		// XOR with the upper half lets both 32-bit halves of the long affect the int that is
		// added.
		return applyFactor(seed) + (int) (longValue ^ (longValue >>> 32));
	}

	public static int hash(int seed, float floatValue) {
		// Hashing the raw bit pattern means 0.0f and -0.0f give different results, unlike a
		// numeric comparison.
		return hash(seed, Float.floatToIntBits(floatValue));
	}

	public static int hash(int seed, double doubleValue) {
		return hash(seed, Double.doubleToLongBits(doubleValue));
	}

	public static int hash(int seed, Object object) {
		int result = seed;
		// Null counts as 0. Arrays are walked element by element through reflection, recursing
		// into nested arrays, so arrays with equal contents hash alike. An empty array returns the
		// seed unchanged.
		if (object == null) {
			result = hash(result, 0);
		} else if (!isArrayObject(object)) {
			result = hash(result, object.hashCode());
		} else {
			int length = Array.getLength(object);
			for (int i = 0; i < length; i++) {
				result = hash(result, Array.get(object, i));
			}
		}
		return result;
	}

	public static String md5Hex(final String str){
		try{
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			// The bytes come from the platform default charset.
			digest.update(str.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for(int i = 0; i < messageDigest.length; i++){
				// the bit-operation is used to avoid negative values!
				int val = (256 | (int)(messageDigest[i] & 0xff));
				String hexInt = Integer.toHexString(val);
				hexString.append(hexInt.substring(1,3));
			}
			return hexString.toString();
		}catch(NoSuchAlgorithmException ex){
			// Null is returned only when the runtime offers no MD5 algorithm.
			return null;
		}
	}

	public static byte[] md5Digest(InputStream inputStream) throws Exception{
		byte buffer[] = new byte[1024];
		MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
		int rest;
		try{
			do{
				// Reads until read returns -1. A zero-length read is skipped, and the stream is
				// closed in the finally block even when reading fails.
				rest = inputStream.read(buffer);
				if(rest > 0){
					digest.update(buffer, 0, rest);
				}
			}while(rest != -1);
		}finally{
			inputStream.close();
		}
		return digest.digest();
	}

	public static String md5HexOfStream(InputStream inputStream) throws Exception{
		final byte[] messageDigest = md5Digest(inputStream);

		String md5 = "";
		for (int i = 0; i < messageDigest.length; i++){
			// Adding 0x100 pads in the same way as md5Hex. Example: 0x05 becomes "105" and then
			// "05".
			md5 += Integer.toString( ( messageDigest[i] & 0xff ) + 0x100, 16).substring( 1 );
		}
		return md5;
	}

	private static int applyFactor(int seed) {
		return seed * HASH_FACTOR;
	}

	private static boolean isArrayObject(Object obj) {
		return obj.getClass().isArray();
	}
}
