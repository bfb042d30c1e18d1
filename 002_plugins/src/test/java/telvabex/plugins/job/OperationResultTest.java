/*
 * Checks that a result built with a single error still accepts more errors and lists them in the
 * order they were added.
 */
package telvabex.plugins.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The result that scheduling and purging report back.
 */
public class OperationResultTest {

	@Test
	public void testErrorsCanBeAddedToAResultBuiltWithOneError() {
		OperationResult result = new OperationResult(false, 0, new JobError("first"));
		result.addErrors(List.of(new JobError("second")));
		assertEquals(List.of("first", "second"), result.getErrors().stream().map(JobError::getMessage).toList());
	}
}
