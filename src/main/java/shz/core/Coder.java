package shz.core;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import shz.core.constant.ArrayConstant;

/**
 * 编码
 */
public final class Coder {
	/**
	 * Throws so the class cannot be instantiated, even through reflection.
	 */
	private Coder() {
		throw new IllegalStateException();
	}

	/**
	 * Wraps the checked lookup failure so callers can pass any algorithm name without a throws
	 * clause; an unknown name surfaces as a PRException.
	 */
	private static MessageDigest getInstance(String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw PRException.of(e);
		}
	}

	/**
	 * 字节数组哈希
	 * @param bytes 字节数组
	 * @param algorithm 算法
	 * @return hash值
	 */
	public static byte[] hash(byte[] bytes, String algorithm) {
		// A fresh MessageDigest is used on each call, so no digest state carries between calls.
		MessageDigest instance = getInstance(algorithm);
		instance.update(bytes);
		return instance.digest();
	}

	/**
	 * 字节数组十六进制编码
	 * @param bytes 字节数组
	 * @return 十六进制字符串
	 */
	public static String hexEncode(byte[] bytes) {
		// Null or empty input gives an empty string rather than failing.
		if (NullHelp.isEmpty(bytes)) {
			return "";
		}
		// Each byte becomes two characters, high nibble first. The mask is needed because the byte
		// widens with its sign bits: byte -1 becomes int 0xFFFFFFFF, so (b>>>4)&0xF is 15 and
		// b&0xF is 15, and both pick index 15 of CHAR_ARRAY_16.
		char[] chars = new char[bytes.length << 1];
		int idx = 0;
		for (byte b : bytes) {
			chars[idx++] = ArrayConstant.CHAR_ARRAY_16[(b>>>4)&0xF];
			chars[idx++] = ArrayConstant.CHAR_ARRAY_16[b&0xF];
		}
		return new String(chars);
	}

	/**
	 * 十六进制编码的字符串解码
	 * @param s 十六进制字符串
	 * @return 原字节数组
	 */
	public static byte[] hexDecode(String s) {
		// Blank text, including whitespace only, decodes to the shared empty array.
		if (NullHelp.isBlank(s)) {
			return ArrayConstant.EMPTY_BYTE_ARRAY;
		}
		// Each byte needs exactly two digits, so an odd length is rejected before any work.
		if ((s.length() & 0x1) != 0) {
			throw new IllegalArgumentException(Help.format("非法十六进制编码,长度%d", s.length()));
		}
		byte[] bytes = new byte[s.length() >>> 0x1];
		for (int i = 0; i < s.length(); i += 0x2) {
			// Character.digit returns -1 for non-hex characters and accepts both letter cases. For
			// "a1", h is 10 and l is 1, giving 0xA1, which is stored as byte -95.
			int h = Character.digit(s.charAt(i), 0x10);
			int l = Character.digit(s.charAt(i + 0x1), 0x10);
			if (h < 0 || l < 0) {
				throw new IllegalArgumentException(Help.format("%d或%d位置出现非法字符", i, i + 0x1));
			}
			bytes[i >>> 0x1] = (byte) ((h << 0x4) | l);
		}
		return bytes;
	}

	/**
	 * 获取字节数组的md5哈希
	 * @param bytes 字节数组
	 * @return md5哈希
	 */
	public static String md5(byte[] bytes) {
		return hexEncode(hash(bytes, "MD5"));
	}

	/**
	 * 获取字节数组的sha256哈希
	 * @param bytes 字节数组
	 * @return sha256哈希
	 */
	public static String sha256(byte[] bytes) {
		return hexEncode(hash(bytes, "SHA-256"));
	}

	/**
	 * 获取字节数组的HmacSha1
	 * @param bytes 字节数组
	 * @param key 密钥
	 * @return 十六进制HmacSha1值
	 */
	public static String hmacSha1(byte[] bytes, byte[] key) {
		// A new Mac is created and keyed on every call, so callers share no MAC state; algorithm
		// or key failures are wrapped in PRException.
		Mac mac;
		try {
			mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			throw PRException.of(e);
		}
		return hexEncode(mac.doFinal(bytes));
	}

	/**
	 * 获取字节数组的HmacSha256
	 * @param bytes 字节数组
	 * @param key 密钥
	 * @return 十六进制HmacSha256值
	 */
	public static String hmacSha256(byte[] bytes, byte[] key) {
		// Same steps as hmacSha1 with the SHA-256 based MAC; its 32-byte output gives 64 hex
		// characters.
		Mac mac;
		try {
			mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			throw PRException.of(e);
		}
		return hexEncode(mac.doFinal(bytes));
	}

	/**
	 * 封装输入流进行字节数组哈希
	 * @param is 输入流
	 * @param algorithm 算法
	 * @return hash值
	 */
	public static byte[] hash(final InputStream is, String algorithm) {
		MessageDigest instance = getInstance(algorithm);
		// IOHelp.read supplies each chunk with its byte count, and only the first len bytes of the
		// buffer are fed to the digest.
		IOHelp.<InputStream>read(is,
				(buffer, len)->instance.update(buffer, 0, len.intValue()));
		return instance.digest();
	}

	/**
	 * 封装输入流获取md5哈希
	 * @param is 输入流
	 * @return md5哈希
	 */
	public static String md5(final InputStream is) {
		return hexEncode(hash(is, "MD5"));
	}

	/**
	 * 封装文件进行字节数组哈希
	 * @param file 文件
	 * @param algorithm 算法
	 * @return hash值
	 */
	public static byte[] hash(final File file, String algorithm) {
		// Opens the file through IOHelp.getBis and hashes it through the stream overload.
		return hash(IOHelp.getBis(file), algorithm);
	}

	/**
	 * 封装文件获取md5哈希
	 * @param file 文件
	 * @return md5哈希
	 */
	public static String md5(final File file) {
		return hexEncode(hash(file, "MD5"));
	}

	/**
	 * unicode编码
	 * @param s 待编码字符串
	 * @return unicode编码字符串
	 */
	public static String unicodeEncode(String s) {
		if (NullHelp.isEmpty(s)) {
			return s;
		}
		// Every char becomes exactly six characters: the backslash-u prefix and four hex digits.
		StringBuilder sb = new StringBuilder(s.length()*6);
		for(int i = 0; i < s.length(); i++) {
			sb.append("\\u");
			String hex = Integer.toHexString(s.charAt(i));
			if (hex.length() != 4) {
				if (hex.length() == 0x2) {
					sb.append("00");
				} else if (hex.length() == 0x1) {
					sb.append("000");
				} else {
					sb.append("0");
				}
			}
			sb.append(hex);
		}
		return sb.toString();
	}

	/**
	 * unicode解码
	 * @param s 待解码串
	 * @return unicode解码
	 */
	public static String unicodeDecode(String s) {
		// Null or blank input is returned unchanged.
		if (NullHelp.isBlank(s)) {
			return s;
		}

		// The buffer holds at most IOHelp.DEFAULT_DATA_SIZE chars, or fewer for short input; when
		// it fills, addBuffer hands the whole array to sb::append.
		char[] buffer = new char[Math.min(IOHelp.DEFAULT_DATA_SIZE, s.length())];
		AtomicInteger bufferOffset = new AtomicInteger();

		char[] array4 = new char[0x4];
		AtomicInteger array4Offset = new AtomicInteger();

		AtomicReference<Character> last = new AtomicReference<>();

		StringBuilder sb = new StringBuilder();
		unicodeDecode0(s, buffer, bufferOffset, array4, array4Offset, last, sb::append);
		if (bufferOffset.get() > 0) {
			sb.append(buffer, 0, bufferOffset.get());
		}
		if (array4Offset.get() > 0) {
			sb.append("\\u").append(array4, 0, array4Offset.get());
		}
		if (last.get() != null) {
			sb.append(last.get());
		}
		return sb.toString();
	}

	/**
	 * @param s 此次迭代需处理的字符串
	 * @param buffer 结果缓存(去除转义标识)
	 * @param array4 当由于字符串遍历结束而无法完全解析一个字符时，使用此数组接收
	 * @param last 为防止"\\u"拆开，当字符串遍历后可能剩余一个0x5c的字符需延至下次迭代处理，会因临界条件出现则不会出现拆分原子字符串的情况
	 */
	private static void unicodeDecode0(
			String s,
			char[] buffer, AtomicInteger bufferOffset,
			char[] array4, AtomicInteger array4Offset,
			AtomicReference<Character> last,
			Consumer<char[]> consumer) {
		// When a character is carried in last, it counts as index 0 and the string shifts right by
		// one, so the logical length grows by one; getChar applies the same mapping.
		int len = last.get() == null ? s.length() : s.length()+1;
		int i = 0;
		// 需要上次转义至此时补齐的字符
		if (array4Offset.get() > 0) {
			int min = Math.min(0x4 - array4Offset.get(), len);
			for (; i < min; i++) {
				array4[array4Offset.getAndIncrement()+i] = getChar(s, i, last);
			}
			// 未填满则结束此次迭代
			if (array4Offset.get() != 0x4) {
				last.set(null);
				return;
			}
			addBuffer(buffer, bufferOffset, parseChar(array4), consumer);
			array4Offset.set(0);
		}
		// The loop stops one short of the end so that both cur and next exist when testing for a
		// backslash followed by u or U (0x5c, 0x75, 0x55).
		while (i < len-1) {
			char cur = getChar(s, i, last);
			char next;
			if (cur == 0x5c
				&& ((next=getChar(s, i+1, last)) == 0x75 || next == 0x55)) {
				i += 0x2;
				// Up to four digits are read after the prefix. If the input ends first, the number
				// read is saved in array4Offset and the pass stops, leaving those digits in array4
				// for the caller.
				int min = Math.min(len, i+0x4);
				int mark = i;
				for (; i < min; i++) {
					array4[i-mark] = getChar(s, i, last);
				}
				if (min < mark+4) {
					array4Offset.set(i-mark);
					break;
				}
				// Four digits were read, so parseChar turns them into one char; a non-hex digit
				// makes Integer.parseInt throw NumberFormatException.
				addBuffer(buffer, bufferOffset, parseChar(array4), consumer);
			} else {
				addBuffer(buffer, bufferOffset, cur, consumer);
				i++;
			}
		}
		// 判断是否存在临界条件
		if (i == len-1) {
			last.set(getChar(s, i, last));
		} else {
			last.set(null);
		}
	}

	/**
	 * Maps a logical index to a character. With nothing carried it is s.charAt(i); otherwise index
	 * 0 is the carried char and index i is s.charAt(i-1).
	 */
	private static char getChar(String s, int i, AtomicReference<Character> last) {
		if (last.get() == null) {
			return s.charAt(i);
		} else {
			if (i == 0) {
				return last.get();
			} else {
				return s.charAt(i-1);
			}
		}
	}

	private static char parseChar(char[] array4) {
		return (char)Integer.parseInt(new String(array4), 0x10);
	}

	private static void addBuffer(
			char[] buffer, AtomicInteger bufferOffset,
			char c,
			Consumer<char[]> consumer) {
		// The buffer is flushed only when full, so the consumer always receives a completely
		// filled array; partial contents stay for the caller to flush using bufferOffset.
		if (bufferOffset.get() == buffer.length) {
			consumer.accept(buffer);
			bufferOffset.set(0);
		}
		buffer[bufferOffset.getAndIncrement()] = c;
	}

	/**
	 * URL编码
	 * @param url 待编码串
	 * @param charset 字符集
	 * @return 编码结果
	 */
	public static String urlEncode(String url, Charset charset) {
		try {
			// URLEncoder applies form encoding, so a space becomes '+'. The charset is passed by
			// name, and an unsupported name is wrapped in PRException.
			return URLEncoder.encode(url, charset.name());
		} catch (UnsupportedEncodingException e) {
			throw PRException.of(e);
		}
	}

	/**
	 * URL编码,使用UTF8字符集
	 * @param url 待编码串
	 * @return 编码结果
	 */
	public static String urlEncode(String url) {
		return urlEncode(url, StandardCharsets.UTF_8);
	}

	/**
	 * URL解码
	 * @param url 待解码串
	 * @param charset 字符集
	 * @return 解码结果
	 */
	public static String urlDecode(String url, Charset charset) {
		try {
			// Form decoding turns '+' into a space and decodes percent escapes as bytes in the
			// given charset.
			return URLDecoder.decode(url, charset.name());
		} catch (UnsupportedEncodingException e) {
			throw PRException.of(e);
		}
	}

	/**
	 * URL解码, 使用UTF8字符集
	 * @param url 待解码串
	 * @return 解码结果
	 */
	public static String urlDecode(String url) {
		return urlDecode(url, StandardCharsets.UTF_8);
	}
}
