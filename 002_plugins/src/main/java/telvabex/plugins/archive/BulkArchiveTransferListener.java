/*
 * Keeps in-memory tallies of archive transfer job ids in six lists: three for excluded jobs
 * (complete, failed, retryable) and three for jobs reported during this run. The excluded lists
 * can be restored from a JSON object with "complete", "failed" and "retryable" arrays.
 * getExcludedJobIDsAsJSON writes them back in the same shape, so the two round-trip. The is...
 * methods record an id rather than test it. The count methods read list sizes, so a repeated id is
 * counted each time it is recorded.
 */
package telvabex.plugins.archive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import telvabex.plugins.job.JobError;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public abstract class BulkArchiveTransferListener implements ArchiveTransferListener {
    private final List<Integer> excludedCompleteJobIDs;
    private final List<Integer> excludedFailedJobIDs;
    private final List<Integer> excludedRetryableJobIDs;

    private final List<Integer> completeJobIDs;
    private final List<Integer> failedJobIDs;
    private final List<Integer> failedRetryableJobIDs;

    public BulkArchiveTransferListener() {
        this.excludedCompleteJobIDs = new ArrayList<>();
        this.excludedFailedJobIDs = new ArrayList<>();
        this.excludedRetryableJobIDs = new ArrayList<>();
        this.completeJobIDs = new ArrayList<>();
        this.failedJobIDs = new ArrayList<>();
        this.failedRetryableJobIDs = new ArrayList<>();
    }

    /**
     * Each array is copied into a new mutable list, so later is... calls can append to the
     * restored exclusions.
     */
    public BulkArchiveTransferListener(JSONObject jsonExcludedJobIDs) {
        int[] jobIDs = jsonExcludedJobIDs.getJSONArray("complete").toIntArray();
        this.excludedCompleteJobIDs = Arrays.stream(jobIDs).boxed().collect( Collectors.toList() );
        jobIDs = jsonExcludedJobIDs.getJSONArray("failed").toIntArray();
        this.excludedFailedJobIDs = Arrays.stream(jobIDs).boxed().collect( Collectors.toList() );
        jobIDs = jsonExcludedJobIDs.getJSONArray("retryable").toIntArray();
        this.excludedRetryableJobIDs = Arrays.stream(jobIDs).boxed().collect( Collectors.toList() );
        this.completeJobIDs = new ArrayList<>();
        this.failedJobIDs = new ArrayList<>();
        this.failedRetryableJobIDs = new ArrayList<>();
    }

    public int getNumExcluded() {
        // Excluded retryable ids are left out of this total; they are counted through
        // getNumRetryable instead.
        return getNumExcludedComplete() + getNumExcludedFailed();
    }

    public List<Integer> getExcludedJobIDs() {
        // Builds a new list on each call, with complete ids first and failed ids after them;
        // retryable exclusions are not included.
        final List<Integer> excludedJobIDs = new ArrayList<>();
        excludedJobIDs.addAll(this.excludedCompleteJobIDs);
        excludedJobIDs.addAll(this.excludedFailedJobIDs);
        return excludedJobIDs;
    }

    public JSONObject getExcludedJobIDsAsJSON() {
        final JSONObject jsonExcludedJobIDs = new JSONObject();
        jsonExcludedJobIDs.put("complete", new JSONArray(excludedCompleteJobIDs.toArray(new Integer [0])));
        jsonExcludedJobIDs.put("failed", new JSONArray(excludedFailedJobIDs.toArray(new Integer [0])));
        jsonExcludedJobIDs.put("retryable", new JSONArray(excludedRetryableJobIDs.toArray(new Integer [0])));
        return jsonExcludedJobIDs;
    }

    public int getNumExcludedComplete() {
        return excludedCompleteJobIDs.size();
    }

    public List<Integer> getExcludedCompleteJobIDs() {
        // Returns the live list, so changes made by the caller alter getNumExcludedComplete.
        return excludedCompleteJobIDs;
    }

    public void isExcludedComplete(int jobID) {
        excludedCompleteJobIDs.add(jobID);
    }

    public int getNumExcludedFailed() {
        return excludedFailedJobIDs.size();
    }

    public void isExcludedFailed(int jobID) {
        excludedFailedJobIDs.add(jobID);
    }

    public int getNumExcludedRetryable() {
        return excludedRetryableJobIDs.size();
    }

    public void isExcludedRetryable(int jobID) {
        excludedRetryableJobIDs.add(jobID);
    }

    public List<Integer> getCompleteJobIDs() {
        // Returns the live list, so changes made by the caller alter getNumComplete.
        return completeJobIDs;
    }

    public int getNumComplete() {
        return completeJobIDs.size();
    }

    public void isComplete(int jobID) {
        completeJobIDs.add(jobID);
    }

    public int getNumFailed() { return failedJobIDs.size(); }

    public void isFailed(int jobID, JobError jobError) {
        // Every failure is counted in failedJobIDs, but only non-fatal errors are also added to
        // the retryable list. For example, a non-fatal failure of job 7 raises both getNumFailed
        // and getNumRetryable by one. jobError must not be null.
        failedJobIDs.add(jobID);

        if (!jobError.isFatal()) {
            failedRetryableJobIDs.add(jobID);
        }
    }

    public int getNumRetryable() {
        // With two restored retryable exclusions and one non-fatal failure, this returns 3.
        return getNumExcludedRetryable() + failedRetryableJobIDs.size();
    }
}
