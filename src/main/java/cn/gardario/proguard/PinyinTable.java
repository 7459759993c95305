/*
 * Tokenizes a slice of a char array lazily, so each nextToken call scans forward from the end of
 * the previous token.
 */
package cn.gardario.proguard;

import java.io.Serializable;

/**
 * Splits a pinyin code string into syllables: a syllable begins at each initial code (the chars
 * in [initialStart, initialEnd)) and runs up to the next one.
 */
public class PinyinTable implements Serializable {
	private final char initialStart;
	private final char initialEnd;

	public PinyinTable(char initialStart, char initialEnd) {
		this.initialStart = initialStart;
		this.initialEnd = initialEnd;
	}

	private boolean isInitial(char c) {
		return c >= initialStart && c < initialEnd;
	}

	public TokenStream tokenize(final char[] text, final int offset, final int length) {
		return new TokenStream() {
			private int next = 0;
			private int start = -1;

			// The first token always starts at offset, even when that char is not an initial. For
			// example, with initials A and B and other codes x, AxxBx gives Axx (start 0), then Bx
			// (start 3), then null.
			public String nextToken() {
				if (next >= length) {
					return null;
				}
				start = next;
				int end = next + 1;
				while (end < length && !isInitial(text[offset + end])) {
					end++;
				}
				next = end;
				return new String(text, offset + start, end - start);
			}

			public int start() {
				return start;
			}
		};
	}
}
