package telvabex.plugins.shared.test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import telvabex.plugins.service.ServiceClip;

/**
 * Test data locations for the mock archive and mock clips. The root comes from a system property
 * (default ./test/data); "archived" copies of clip files live in its backup folder under the
 * clip's file name.
 */
public class PluginTestHelper {

	public static String getTestDataDirName() {
		return System.getProperty("catdv.test.data_dir", "./test/data");
	}

	public static String getBackupFilePath(ServiceClip clip) {
		return getTestDataDirName() + "/backup/" + new File(clip.getMediaPath()).getName();
	}

	/**
	 * Copies the backup copy over the clip's media file, creating its folder if needed.
	 */
	public static void restoreFile(ServiceClip clip) throws IOException {
		File target = clip.getMediaFile();
		if (target.getParentFile() != null)
			Files.createDirectories(target.getParentFile().toPath());
		Files.copy(new File(getBackupFilePath(clip)).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
