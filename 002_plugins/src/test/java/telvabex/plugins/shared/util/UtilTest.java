package telvabex.plugins.shared.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
		locks.releaseJobLock("/media/a.mov");
		assertSame(outer, inner, "Nested holders of one ID share one lock");
		assertSame(outer, locks.getJobLock("/media/a.mov"), "The lock stays while a holder remains");
		locks.releaseJobLock("/media/a.mov");
		locks.releaseJobLock("/media/a.mov");
		assertNotSame(outer, locks.getJobLock("/media/a.mov"), "A released ID gets a new lock");
		locks.releaseJobLock("/media/a.mov");
	}

	@Test
	public void testStoredSecretsDecryptAndPlainValuesAreRefused() {
		String stored = Encryption.simpleEncrypt("secret", "aws.secret_key");
		assertEquals("secret", Encryption.simpleDecrypt(stored));
		assertThrows(IllegalArgumentException.class, () -> Encryption.simpleDecrypt("secret"),
				"A value stored before encryption is told apart");
	}
}
