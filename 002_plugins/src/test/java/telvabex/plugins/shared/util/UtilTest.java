/*
 * Checks JobLocks reference counting, how Encryption tells stored secrets from plain values, and
 * that Util.createSha1 releases the file it reads.
 */
package telvabex.plugins.shared.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The shared helpers whose rules the jobs and the service config rest on.
 */
public class UtilTest {

	@Test
	public void testJobLockIsHeldUntilItsLastRelease() {
		JobLocks locks = JobLocks.get();
		Object outer = locks.getJobLock("/media/a.mov");
		Object inner = locks.getJobLock("/media/a.mov");
		// Two gets make the count 2, and this release leaves 1, so the ID still maps to the same
		// entry.
		locks.releaseJobLock("/media/a.mov");
		assertSame(outer, inner, "Nested holders of one ID share one lock");
		assertSame(outer, locks.getJobLock("/media/a.mov"), "The lock stays while a holder remains");
		// The get above raised the count back to 2; these two releases bring it to 0, which
		// removes the entry.
		locks.releaseJobLock("/media/a.mov");
		locks.releaseJobLock("/media/a.mov");
		assertNotSame(outer, locks.getJobLock("/media/a.mov"), "A released ID gets a new lock");
		// Matches the last get, so the shared singleton keeps no entry for this ID after the test.
		locks.releaseJobLock("/media/a.mov");
	}

	@Test
	public void testStoredSecretsDecryptAndPlainValuesAreRefused() {
		String stored = Encryption.simpleEncrypt("secret", "aws.secret_key");
		assertEquals("secret", Encryption.simpleDecrypt(stored));
		// A value without the enc1: marker is refused before any Base64 decoding, so plain text
		// never reaches the cipher.
		assertThrows(IllegalArgumentException.class, () -> Encryption.simpleDecrypt("secret"),
				"A value stored before encryption is told apart");
	}

	@Test
	public void testSha1OfAFileLeavesTheFileClosed() throws Exception {
		File file = File.createTempFile("sha1", ".txt");
		Files.writeString(file.toPath(), "abc");
		// Open descriptors are counted by listing /proc/self/fd, which exists only on Linux.
		int openFiles = new File("/proc/self/fd").list().length;
		// equalsIgnoreCase accepts the hex digest in either letter case.
		assertTrue(Util.createSha1(file).equalsIgnoreCase("a9993e364706816aba3e25717850c26c9cd0d89d"));
		assertEquals(openFiles, new File("/proc/self/fd").list().length, "No file handle is left open");
		file.delete();
	}
}
