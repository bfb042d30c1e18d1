/*
 * Wraps one error message in an OperationResult built with false, 0 and a one-element list holding
 * that message as a JobError.
 */
package telvabex.plugins.archive.plugin.test;

import java.util.Collections;

import telvabex.plugins.job.JobError;
import telvabex.plugins.job.OperationResult;

public class BasicOperationResult extends OperationResult {
    public BasicOperationResult(String error){
        super(false, 0, Collections.singletonList(new JobError(error)));
    }
}
