/*
 * Static helpers for the plugins: parsing and formatting millisecond durations, lenient number
 * parsing, path checks and rewriting between Windows and Unix forms, directory creation and
 * deletion, loading a properties file into system properties, SHA-1 hex digests and stream
 * copying. The class holds no mutable state, only constants shared by several methods, so no call
 * order is needed. The platform check decides which path form counts as valid.
 */
package telvabex.plugins.shared.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AccessMode;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class Util  {

	/**
	 * Millisecond units used by formatDuration to split a value into hours, minutes and seconds.
	 */
	private static final int		ONE_HOUR	= 1000 * 60 * 60;
	private static final int		ONE_MINUTE	= 1000 * 60;
	private static final int		ONE_SECOND	= 1000;

	/**
	 * One mebibyte, 1,048,576 bytes; GB still fits in int arithmetic before widening to long.
	 */
	public static final int			MB			= 0x100000;
	public static final long		GB			= 1024 * 1024 * 1024;
	
	private static final char WINDOWS_SEPARATOR = '\\';
	private static final char UNIX_MAC_SEPARATOR = '/';

	public static int parseDuration(String duration) throws Exception {
		try {

			// A blank string means zero; a null argument throws NullPointerException here, outside
			// the catch.
			if (duration.trim().isEmpty())
				return 0;
			
			// Any h, m or s letter switches to ISO-8601 parsing: "1h 30m" becomes "PT1h30m", which
			// Duration.parse accepts in lower case, giving 5400000.
			if (duration.contains("h") || duration.contains("m") || duration.contains("s")) {
				duration = "PT" + StringUtils.deleteWhitespace(duration);
				return (int) Duration.parse(duration).toMillis();
			}

			// just a number means milliseconds
			return (int) Long.parseLong(duration);
		} catch (DateTimeParseException | NumberFormatException ex) {
			// In the h/m/s branch the message shows the string after the PT prefix was added.
			throw new Exception("Failed to parse duration '" + duration + "', require a number of milliseconds or format '<n>h <n>m <n>s' where at least one of h, m, s is present");
		}
	}
	
	public static String formatDuration(long millis) {
		return formatDuration(millis, false);
	}
	
	/**
	 * Each unit is emitted only when the remainder reaches it, and every part ends with a space.
	 * For 3723500 ms this gives "1h 2m 3s ", or "1h 2m 3.5s " with includeMillis. Zero gives an
	 * empty string unless includeMillis is set, which gives "0s ".
	 */
	public static String formatDuration(long millis, boolean includeMillis) {
		String result = "";

		if (millis >= ONE_HOUR) {
			long hours = millis / ONE_HOUR;
			result += hours + "h ";
			millis = millis % ONE_HOUR;
		}

		if (millis >= ONE_MINUTE) {
			long minutes = millis / ONE_MINUTE;
			result += minutes + "m ";
			millis = millis % ONE_MINUTE;
		}

		if (includeMillis) {
			double seconds = (double) millis / ONE_SECOND;
			result += new DecimalFormat("#.###").format(seconds) + "s ";

		} else if (millis >= ONE_SECOND) {
			long seconds = millis / ONE_SECOND;
			result += seconds + "s ";
		}

		return result;
	}

	/**
	 * Unparseable text falls back to the default instead of throwing.
	 */
	public static double getValueAsDouble(String stringValue, double defaultValue) {
		double value;
		try {
			value = Double.parseDouble(stringValue);
		} catch (NumberFormatException ex) {
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Integer.parseInt reports null and empty input as NumberFormatException, so both fall back to
	 * the default.
	 */
	public static int getValueAsInt(String stringValue, int defaultValue) {
		int value;
		try {
			value = Integer.parseInt(stringValue);
		} catch (NumberFormatException ex) {
			value = defaultValue;
		}
		return value;
	}

	public static long getValueAsLong(String stringValue, long defaultValue) {
		long value;
		try {
			value = Long.parseLong(stringValue);
		} catch (NumberFormatException ex) {
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Counts every occurrence of key; the backward scan order does not affect the result.
	 */
	public static int countChar(String value, char key) {
		int count = 0;
		for (int i = value.length() - 1; i >= 0; i--) {
			if (value.charAt(i) == key) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Removes the tree bottom-up: files are deleted as visited and each directory only in
	 * postVisitDirectory, after its contents, because Files.delete fails on a non-empty directory.
	 */
	public static void deleteDirectoryWithContents(Path directory) throws IOException {
		Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
				Files.delete(dir);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Creates the parent directories of a file path, not the path itself: "a/b/c.txt" creates
	 * "a/b". A bare name such as "c.txt" has no parent and throws.
	 */
	public static void makeDirectory(String filePath) {
		Path parentPath = Paths.get(filePath).getParent();
		if (parentPath == null) {
			throw new RuntimeException("Failed to get parent directory from path: " + filePath);
		}
		if (!Files.exists(parentPath)) {
			try {
				Files.createDirectories(parentPath);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException("Failed to create directory '" + parentPath + "': " + ex.getMessage());
			}
		}
	}

	/**
	 * For "/a/b" with ancestors 2, "/a" then "/" exist, so it returns true. Zero or negative
	 * counts never reach 1 and return false once the root is passed.
	 */
	public static boolean pathHasAncestors(Path path, int ancestors) {
		// ancestors int specifies the number of parent steps to go up the folder
		// hierarchy to check for existence of parent
		if (path.getParent() == null) {
			return false;
		}
		if (ancestors == 1) {
			return true;
		}
		return pathHasAncestors(path.getParent(), ancestors - 1);
	}

	public static boolean isUnixPath(String path) {
		return path.startsWith("/");
	}

	public static boolean pathIsWritable(String rootPath) {
		// The path style must match the platform: on Windows a leading "/" is rejected, elsewhere
		// one is required.
		if (Platform.isWindows() && isUnixPath(rootPath) || !Platform.isWindows() && !isUnixPath(rootPath)) {
			return false;
		}
		return pathIsWritable(Paths.get(rootPath));
	}

	/**
	 * Walks up to the nearest existing ancestor and tests that, since a missing path would be
	 * created inside it; for "/data/new/sub" with only "/data" present, "/data" decides.
	 */
	private static boolean pathIsWritable(Path rootPath) {
		if (Files.exists(rootPath)) {
			return Files.isWritable(rootPath);
		} else if (rootPath.getParent() != null) {
			return pathIsWritable(rootPath.getParent());
		} else {
			// can't write
			return false;
		}
	}

	/**
	 * Modify a path starting with startsWith to use replaceWith. Convert forward slashes to
	 * back slashes or vice versa depending upon destination.
	 *
	 * @param srcPath
	 * @param startsWith
	 * @param replaceWith
	 */
	public static String replacePathRoot(String srcPath, String startsWith, String replaceWith) {
		// Drops startsWith.length() characters without checking that srcPath really starts with
		// it.
		String tail = srcPath.substring(startsWith.length());
		// The new root's leading character picks the separator: "C:\media\a\b.mp3" with startsWith
		// "C:\media" and replaceWith "/mnt/media" yields "/mnt/media/a/b.mp3".
		String tailSep = replaceWith.startsWith("/") ? "/" : "\\";
		String replaceSep = replaceWith.startsWith("/") ? "\\" : "/";
		// With an empty prefix and no leading separator in the tail, one is inserted so root and
		// tail do not run together.
		if (startsWith.length() == 0 && !tail.startsWith("/") && !tail.startsWith("\\"))
			replaceWith = replaceWith + tailSep;
		return replaceWith + tail.replace(replaceSep, tailSep);
	}
	
	public static String generateBatchId(Date batchDate) {
		// Produces "yyyy-MM-dd/HH:mm:ss.SSS" in the default time zone.
		String day = new SimpleDateFormat("yyyy-MM-dd").format(batchDate);
		String time = new SimpleDateFormat("HH:mm:ss.SSS").format(batchDate);
		return day + "/" + time;
	}

	public static String getReadError(Path path) {
		try {
			// checkAccess is used for its exception type, which tells a missing file apart from
			// other failures; an empty string means the file is readable.
			path.getFileSystem().provider().checkAccess(path, AccessMode.READ);
			return "";
		} catch (Exception ex) {
			return ex instanceof NoSuchFileException ? "File not found" : "[" + ex.getClass().getSimpleName() + "] " + ex.getMessage();
		}
	}

	public static boolean matchesPath(String mediaPath, String mediaStorePath) {
		// Case-insensitive prefix match that only counts at a path boundary: store "/media/music"
		// matches "/media/music/x" but not "/media/musicals/x". The length-zero test comes before
		// charAt so an empty store path never reads index -1.
		return mediaPath.toLowerCase().startsWith(mediaStorePath.toLowerCase()) && (mediaPath.length() == mediaStorePath.length() 
				|| mediaStorePath.length() == 0
				|| isPathSeparator(mediaStorePath.charAt(mediaStorePath.length() - 1))
				|| isPathSeparator(mediaPath.charAt(mediaStorePath.length())));
	}

	public static boolean isPathSeparator(char ch) {
		return ch == WINDOWS_SEPARATOR || ch == UNIX_MAC_SEPARATOR;
	}

	public static char getPathSeparator() {
		return Platform.isWindows() ? WINDOWS_SEPARATOR : UNIX_MAC_SEPARATOR;
	}

	/**
	 * A missing file or a directory is silently skipped; loaded entries overwrite existing system
	 * properties with the same name.
	 */
	public static void loadProperties(String propertyFilePath) throws IOException {
		File apiPropertyFile = new File(propertyFilePath);
		if (apiPropertyFile.isFile()) {
			Properties properties = new Properties();
			try (FileInputStream in = new FileInputStream(apiPropertyFile)) {
				properties.load(in);
			}
			for (String name : properties.stringPropertyNames()) {
				String value = properties.getProperty(name);
				System.setProperty(name, value);
			}
		}
	}

	/**
	 * Create SHA-1 digest of the file
	 * @param file
	 * @return String digest of file represented as hex value
	 * @throws Exception
	 */
	public static String createSha1(File file) throws Exception {
	    MessageDigest digest = MessageDigest.getInstance("SHA-1");
	    try (InputStream fis = new FileInputStream(file)) {
	        int n = 0;
	        byte[] buffer = new byte[8192];
	        // Reads 8192-byte chunks until read returns -1; zero-length reads add nothing to the
	        // digest.
	        while (n != -1) {
	            n = fis.read(buffer);
	            if (n > 0) {
	                digest.update(buffer, 0, n);
	            }
	        }
	    }
	    return printHexBinary(digest.digest());
	}

	/**
	 * Create SHA-1 digest of the byte array
	 * @param bytes
	 * @return String digest of bytes represented as hex value
	 * @throws Exception
	 */
	public static String createSha1(byte[] bytes) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		digest.update(bytes, 0, bytes.length);
		return printHexBinary(digest.digest());
	}

	private static final char[] hexCode = "0123456789ABCDEF".toCharArray();

	/**
	 * Two uppercase digits per byte, so a SHA-1 digest gives 40 characters.
	 */
	private static String printHexBinary(byte[] data) {
	    StringBuilder r = new StringBuilder(data.length*2);
	    for (byte b : data) {
	        // The mask strips sign extension: byte 0xA5 is -91, and (b >> 4) is -6, which masks to
	        // 0xA, giving "A5".
	        r.append(hexCode[(b >> 4) & 0xF]);
	        r.append(hexCode[(b & 0xF)]);
	    }
	    return r.toString();
	}

	/**
	 * Convert an int to a string in hex format (because there is no
	 * toHexString(i, length) function).
	 *
	 * @param i     the value to convert
	 * @param len   the output size
	 * @return the string representation.
	 */
	public static String toHexString(int i, int len) {
		char[] buff = new char[len];
		char[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		// Fills digits right to left, so toHexString(255, 4) gives "00FF" and higher bits beyond
		// len digits are dropped.
		for (int p = len - 1; p >= 0; p--) {
			int x = i % 16;
			// Java's remainder keeps the dividend's sign, so a negative value is shifted into
			// 0..15; with the arithmetic shift, -16 at length 2 gives "F0".
			if (x < 0) {
				x += 16;
			}
			buff[p] = HEX[x];
			i = i >> 4;
		}
		return new String(buff);
	}

   public static String readableFileSize(double fileSize) {
   	int index = 0;
   	String[] sizes = { "B", "KB", "MB", "GB", "TB" };
   
   	// Divides by 1024 until below 1024 or at TB: 1536 becomes 1.5 KB, shown as "2KB" with no
   	// decimals below MB, while 5242880 gives "5.00MB" using the default locale.
   	while(fileSize >= 1024.0 && index < sizes.length - 1) {
   		index++;
   		fileSize /= 1024.0;
       }
       return index < 2 ? String.format("%.0f", fileSize) + sizes[index] : String.format("%.2f", fileSize) + sizes[index];
   }

   public static long transfer(long size, InputStream in, OutputStream out) throws IOException {
      int bufferSize;
      // Size only picks the buffer: above 65535 uses 65535, 4096 to 65535 uses 4095, below 255,
      // including zero or negative, uses 255, otherwise the size itself.
      if (size > 65535L) {
         bufferSize = 65535;
      } else if (size > 4095L) {
         bufferSize = 4095;
      } else if (size < 255L) {
         bufferSize = 255;
      } else {
         bufferSize = (int) size;
      }
      return transfer(in, out, bufferSize);
   }

   /**
    * Copies until the source reports end of stream, whatever size was passed, and returns the byte
    * count; neither stream is flushed or closed here.
    */
   private static long transfer(InputStream source, OutputStream sink, int bufferSize) throws IOException {
      long nread = 0L;
      byte[] buf = new byte[bufferSize];
      int n;
      while ((n = source.read(buf)) > 0) {
            sink.write(buf, 0, n);
            nread += n;
      }
      return nread;
   }
   
}
