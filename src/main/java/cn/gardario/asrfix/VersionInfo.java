/*
 * Holds the version string and prints it without a trailing newline.
 */
package cn.gardario.asrfix;

public class VersionInfo {
	public static final String version="1.5.110_Auto";

	public static void printVersion(String[] args)
	{
		System.out.print(version);
	}

}
