/*
 * Decodes lz-string's URI-safe form: each char becomes its 6-bit index in the alphabet, and
 * decompress reads those bits as LZW codes whose width grows as the dictionary fills.
 */
package renreto.export.util.compress;

import java.util.ArrayList;
import java.util.List;

/**
 * 브라우저에서 lz-string의 compressToEncodedURIComponent로 압축한 파라미터를 푼다.
 * URI 안전 알파벳의 한 글자가 6비트를 나른다.
 */
public final class LZString {
	private LZString() {}

	private static final String KEY_STR_URI_SAFE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-$";

	/**
	 * @param input 압축된 문자열
	 * @return 풀린 문자열, 풀 수 없는 입력이면 null
	 */
	public static String decompressFromEncodedURIComponent(String input) {
		if (input == null) {
			return "";
		}
		if ("".equals(input)) {
			return null;
		}
		// Form decoding turns '+' into a space, so spaces are turned back before lookup.
		String data = input.replace(' ', '+');
		int[] values = new int[data.length()];
		for (int i = 0; i < values.length; i++) {
			// One char outside the alphabet makes the whole input undecodable.
			values[i] = KEY_STR_URI_SAFE.indexOf(data.charAt(i));
			if (values[i] < 0) {
				return null;
			}
		}
		return decompress(values);
	}

	private static String decompress(int[] values) {
		BitReader reader = new BitReader(values);
		List<String> dictionary = new ArrayList<String>();
		// Codes 0, 1 and 2 are reserved: 8-bit literal, 16-bit literal, end of stream.
		for (int i = 0; i < 3; i++) {
			dictionary.add(String.valueOf((char) i));
		}
		// Width starts at 3 bits; when enlargeIn hits 0 it becomes 1 << numBits and numBits grows,
		// e.g. 8 more codes at width 4.
		int enlargeIn = 4;
		int numBits = 3;

		String w;
		switch (reader.read(2)) {
		case 0:
			w = String.valueOf((char) reader.read(8));
			break;
		case 1:
			w = String.valueOf((char) reader.read(16));
			break;
		default:
			return "";
		}
		dictionary.add(w);
		StringBuilder result = new StringBuilder(w);

		while (true) {
			// Once reading has run past the last value, decoding gives up with an empty string.
			if (reader.index > values.length) {
				return "";
			}
			int c = reader.read(numBits);
			if (c == 0 || c == 1) {
				dictionary.add(String.valueOf((char) reader.read(c == 0 ? 8 : 16)));
				c = dictionary.size() - 1;
				enlargeIn--;
			} else if (c == 2) {
				return result.toString();
			}
			if (enlargeIn == 0) {
				enlargeIn = 1 << numBits;
				numBits++;
			}

			String entry;
			if (c < dictionary.size()) {
				entry = dictionary.get(c);
			} else if (c == dictionary.size()) {
				entry = w + w.charAt(0);
			} else {
				return null;
			}
			result.append(entry);
			dictionary.add(w + entry.charAt(0));
			enlargeIn--;
			w = entry;

			if (enlargeIn == 0) {
				enlargeIn = 1 << numBits;
				numBits++;
			}
		}
	}

	/**
	 * 6비트 값들을 높은 비트부터 읽고, 읽은 비트는 낮은 자리부터 채운다.
	 */
	private static final class BitReader {
		private final int[] values;
		private int val;
		private int position = 32;
		private int index = 1;

		BitReader(int[] values) {
			this.values = values;
			this.val = values[0];
		}

		int read(int bitCount) {
			int bits = 0;
			for (int power = 0; power < bitCount; power++) {
				int bit = val & position;
				position >>= 1;
				if (position == 0) {
					position = 32;
					// Past the end zeros are fed in, and index keeps counting so decompress can
					// see the overrun.
					val = index < values.length ? values[index] : 0;
					index++;
				}
				if (bit > 0) {
					bits |= 1 << power;
				}
			}
			return bits;
		}
	}
}
