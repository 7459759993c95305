/*
 * Pull tokenizer contract: callers loop on nextToken until it returns null and read start right
 * after each call to locate that token.
 */
package cn.gardario.proguard;

/**
 * Tokens of a text: nextToken gives the next one, or null at the end; start gives the offset of
 * the last token given.
 */
public interface TokenStream {
	String nextToken();

	int start();
}
