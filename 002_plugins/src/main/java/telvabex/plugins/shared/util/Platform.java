package telvabex.plugins.shared.util;

/**
 * Operating system checks, from the os.name system property.
 */
public class Platform {

	public static boolean isWindows() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}

	public static boolean isMacOS() {
		return System.getProperty("os.name", "").startsWith("Mac");
	}
}
