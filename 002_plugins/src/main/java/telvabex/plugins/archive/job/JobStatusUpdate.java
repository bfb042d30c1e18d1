/*
 * Records one job status transition as an old and a new status code, plus a flag for a recovered
 * job. isChanged is true when the codes differ or the job was recovered. For example, (QUEUED,
 * QUEUED) is unchanged unless recovered. The other checks test for the first queueing or a
 * finished new state.
 */
package telvabex.plugins.archive.job;

import telvabex.plugins.job.Job;

public class JobStatusUpdate
{

    /**
     * Both codes are 0 and recovered is false, so isChanged returns false.
     */
    public static JobStatusUpdate NO_CHANGE = new JobStatusUpdate();
    
    private int oldStatusCode = 0;
    private int newStatusCode = 0;
    private boolean recovered = false;
    
    public JobStatusUpdate()
    {
        
    }
    
    public JobStatusUpdate(boolean recovered)
    {
        this.recovered = recovered;
    }
    
    public JobStatusUpdate(int oldStatusCode, int newStatusCode)
    {
        this.oldStatusCode = oldStatusCode;
        this.newStatusCode = newStatusCode;
    }
    
    public int getOldStatusCode(){ return oldStatusCode;}
    public int getNewStatusCode(){ return newStatusCode;}
            
    public boolean isChanged() 
    { 
        return (oldStatusCode != newStatusCode) || recovered;
    }
    
    public boolean isFirstQueue()
    {
        // True only for the step from unknown to queued, not for a later re-queue.
        return (oldStatusCode == Job.STATUS_CODE_UNKNOWN) && (newStatusCode == Job.STATUS_CODE_QUEUED);
    }
    
    public boolean isCompleteOrFailed()
    {
        return 
            (newStatusCode == Job.STATUS_CODE_COMPLETE) 
            || (newStatusCode == Job.STATUS_CODE_FAILED);
    }
    
    public boolean isRecovered()
    {
        return recovered;
    }
}
