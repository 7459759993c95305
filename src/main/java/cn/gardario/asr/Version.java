package cn.gardario.asr;

/**
 * Holds the version string and prints it, without a newline, when run as a program.
 */
public class Version {
	
	public static final String VERSION = "1.3.29";
	
	public static void main(String[] args) {
		System.out.print(VERSION);
	}

}
