/*
 * Shows one service's job queue as an interactive dialog: it lists jobs, and the user can filter
 * them, expand parent jobs into child rows, view a job's details and results, cancel jobs, and
 * change job priority. getArgumentForm loads the service state, builds a JobContext and the first
 * job rows. processEvent then sends each client event to a synchronized handler; each handler
 * changes the shared state (jobTableRows, selectedJobRowIndexes, jobResults,
 * selectedJobResultRowIndex) and appends ArgumentFormItemUpdate entries for the client. Row
 * indexes are flat positions in the displayed table, counting the child rows of expanded parents,
 * so handlers always resolve them through getJobTableRowAtIndex against the current rows.
 * refreshJobTable re-fetches the rows and maps the selection across by job ID. execute only reacts
 * to the Close button.
 */
package telvabex.plugins.service.command;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import telvabex.catdv.plugin.AbstractCommand3;
import telvabex.catdv.plugin.ArgumentForm;
import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.ArgumentFormItemUpdate;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.CommandParameters3;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobContextFactory;
import telvabex.plugins.job.JobContextFactoryRegistry;
import telvabex.plugins.job.JobPriority;
import telvabex.plugins.job.JobResult;
import telvabex.plugins.service.ClientPluginContext;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class ServiceJobQueueCommand extends AbstractCommand3 {

    /**
     * Per-job outcomes returned by cancelJob and by the four-argument updateJobPriority; the bulk
     * handlers count FAILED and SUCCEEDED in their result message, and SKIPPED jobs are silently
     * left out of both counts.
     */
    private final static int OPERATION_STATUS_FAILED = 0;
    private final static int OPERATION_STATUS_SUCCEEDED = 1;
    private final static int OPERATION_STATUS_SKIPPED = 2;

    private final ServiceManager serviceManager;
    private final String serviceType;
    private final ServiceJobQueueCommandOptions options;
    /**
     * Created in getArgumentForm and used by every query and change afterwards, so the form must
     * have been built before any event handler runs.
     */
    private JobContext jobContext;
    /**
     * Top-level rows only, in query order; the child rows of an expanded parent hang off that
     * parent rather than appearing in this list. This stays null until getArgumentForm gets past
     * the job query.
     */
    private List<JobTableRow> jobTableRows;
    /**
     * Flat indexes into the displayed table, as the client sends them; for example, a parent at
     * index 0 expanded with two children puts the next top-level row at index 3. Every writer
     * replaces this list rather than adding to a list it did not create.
     */
    private List<Integer> selectedJobRowIndexes = new ArrayList<>();
    /**
     * Results of the single selected job, in the order findJobResults returns them;
     * getJobResultStatus treats position 0 as the latest result.
     */
    private List<JobResult> jobResults = new ArrayList<>();
    /**
     * Index into jobResults, or null when no result row is selected.
     */
    private Integer selectedJobResultRowIndex = null;
    /**
     * True while a cancel or priority update runs, so that a REFRESH event handled meanwhile does
     * not rebuild the table underneath the bulk loop.
     */
    private boolean bulkOperationInProgress = false;


    public ServiceJobQueueCommand(ServiceManager serviceManager, String commandName) {
        // Uses default options, so the listing is built from the default filter and clip settings.
        this(serviceManager, commandName, new ServiceJobQueueCommandOptions());
    }

    public ServiceJobQueueCommand(ServiceManager serviceManager, String commandName, ServiceJobQueueCommandOptions options) {
        super(commandName, 774, options.clipMode);

        this.serviceManager = serviceManager;
        // The service type is read once and passed to every job query, so all listings stay scoped
        // to this service.
        this.serviceType = serviceManager.getServiceState().getConfig().getType();
        this.options = options;
    }


    //	COMMAND EXECUTION
    //  =================

    @Override
    public ArgumentForm getArgumentForm(ClientContext3 context) {

        // The outer try turns any failure, including the no-accounts exception below, into a plain
        // error form; the inner try gives service-load failures their own message.
        try {
            try {
                serviceManager.getServiceState().load();
            }
            catch (ServiceException ex) {
                return new ArgumentForm("Error",
                    "refresh:0", new ArgumentFormItem[] { new ArgumentFormItem("error", "Failed to load service - " + ex.getMessage(), ArgumentForm.TYPE_LABEL),
                        new ArgumentFormItem("buttons", ArgumentForm.TYPE_SUBMIT, new String[] { "Close" }) });
            }

            ServiceConfig serviceConfig = serviceManager.getServiceState().getConfig();
            // Thrown deliberately so that the outer catch shows this message as the error label.
            if (serviceConfig.getAccounts().isEmpty()) {
                throw new Exception("No '" + serviceConfig.getName() + "' service accounts have been added");
            }

            // Copies the configured limit into options; the job queries use it, and so does the
            // label at the bottom of the form.
            options.maxJobsToDisplay = serviceConfig.getMaxJobsToDisplay();
            RestAPI catDVapi = new RestAPI(new ClientPluginContext(context));
            JobContextFactory factory = JobContextFactoryRegistry.get(serviceConfig.getType());
            // A fresh JobContext is built each time the form opens, replacing any earlier one.
            jobContext = factory.createJobContext(catDVapi, serviceConfig);

            // getFilteredJobRows queries through jobContext, so it must run after the context is
            // created above.
            jobTableRows = getFilteredJobRows();
            // Selection and results are reset because the newly built table starts with nothing
            // selected, and any old indexes would point at the wrong rows.
            selectedJobRowIndexes = new ArrayList<>();
            jobResults = new ArrayList<>();
            selectedJobResultRowIndex = null;
            String serviceHTML = getServiceHTML(serviceConfig);
            // Reads jobTableRows, so it must come after the rows are loaded above.
            String[][] jobTableData = generateJobTableData();

            // The item names here are the event names processEvent matches, for example jobButtons
            // with "Cancel Job" becomes the event "jobButtons.Cancel Job", so renaming an item or
            // button label requires the same change there.
            return new ArgumentForm(getName(),
                "resizable,refresh:6000", new ArgumentFormItem[] { new ArgumentFormItem("serviceDetails", serviceHTML, ArgumentForm.TYPE_HTML),
                    new ArgumentFormItem("jobFilter", "Filter:", ArgumentForm.TYPE_LIST, "events", options.filterField, options.filterOptions),
                    new ArgumentFormItem("jobTable", null, ArgumentForm.TYPE_DATATABLE,
                        "vfill,hierarchical,events,multi-select", new String[] { "Date Created", "Date Updated", "Description", "Status", "File size", "Priority", "%" }, jobTableData),
                    new ArgumentFormItem("jobActionPanel", ArgumentForm.TYPE_PANEL, "", new ArgumentFormItem[] {
                        new ArgumentFormItem("jobActionRow", ArgumentForm.TYPE_ROW, "events", new ArgumentFormItem[] { new ArgumentFormItem("jobPriority", "Priority (plugin only)", ArgumentForm.TYPE_LIST, "", "Low", JobPriority.labels),
                            new ArgumentFormItem("jobButtons", "", ArgumentForm.TYPE_BUTTONS, "events", new String[] { "Update Priority", "Cancel Job" }) }) }),

                    new ArgumentFormItem("jobResultPanel", ArgumentForm.TYPE_PANEL, "", new ArgumentFormItem[] {
                        new ArgumentFormItem("jobResultLabel", "Result: ", ArgumentForm.TYPE_LABEL) }),
                    new ArgumentFormItem("jobResults", "Job Results", ArgumentForm.TYPE_TAB, "vfill,cols:2", new ArgumentFormItem[]{
                            new ArgumentFormItem("jobResultTable", null, ArgumentForm.TYPE_DATATABLE,"vfill,events", new String[] { "Date", "Result", "Output" }, new String[0][0]),
                            new ArgumentFormItem("jobResultDetails", null, ArgumentForm.TYPE_PANEL, "", new ArgumentFormItem[]{
                                new ArgumentFormItem("jobResultDate", "Date", ArgumentForm.TYPE_TEXT, "readonly"),
                                new ArgumentFormItem("jobResultResult", "Result", ArgumentForm.TYPE_TEXT, "readonly"),
                                new ArgumentFormItem("jobResultOutput", "Output", ArgumentForm.TYPE_MULTILINE, "readonly")
                        })
                    }),
                    new ArgumentFormItem("jobDetails", "Job Details", ArgumentForm.TYPE_TAB, "vfill", new ArgumentFormItem[] {
                            new ArgumentFormItem("jobDescription", "Description", ArgumentForm.TYPE_TEXT, "readonly"),
                            new ArgumentFormItem("jobStatus", "Status", ArgumentForm.TYPE_TEXT, "readonly"),
                            new ArgumentFormItem("jobDataTable", "Job Data",ArgumentForm.TYPE_DATATABLE, "vfill", new String[] { "Item", "Value" }, new String[0][0])
                    }),
                    new ArgumentFormItem("daysToDisplayLabel", "** Listing max total of " + options.maxJobsToDisplay + " jobs", ArgumentForm.TYPE_LABEL),
                    new ArgumentFormItem("buttons", ArgumentForm.TYPE_SUBMIT, new String[] { "Close" }) });
        }
        catch (Exception ex) {
            // Any failure while building the form, including a missing factory or a failed query,
            // ends here and is shown as its message.
            ex.printStackTrace();
            return new ArgumentForm("Error",
                "", new ArgumentFormItem[] { new ArgumentFormItem("error", ex.getMessage(), ArgumentForm.TYPE_LABEL),
                    new ArgumentFormItem("buttons", ArgumentForm.TYPE_SUBMIT, new String[] { "Close" }) });
        }
    }

    @Override
    public ArgumentFormItemUpdate[] processEvent(ClientContext3 context, String event, Map<String, String> params) throws Exception {
        // Each handler appends the form changes it wants to this list, which is returned to the
        // client as one array.
        List<ArgumentFormItemUpdate> updates = new ArrayList<>();

        if (event.equals("REFRESH")) {
            // A refresh is skipped while a cancel or priority update is in progress; those
            // operations refresh the table themselves when they finish.
            if (!bulkOperationInProgress) {
                refreshJobTable(updates);
            }
        } else if (event.equals("jobFilter") && params.get("jobFilter") != null) {
            filterJobTable(params.get("jobFilter"), updates);
        } else if (event.equals("jobTable")) {
            // With no jobTable parameter the selection becomes empty; otherwise, for example,
            // "2,5" parses to rows 2 and 5. A non-numeric entry throws NumberFormatException out
            // of processEvent.
            Integer[] jobRowIndexes = new Integer[0];
            if (params.get("jobTable") != null) {
                String[] rowValues = params.get("jobTable").split(",");
                jobRowIndexes = new Integer[rowValues.length];
                for (int i = 0; i < rowValues.length; i++) {
                    jobRowIndexes[i] = Integer.parseInt(rowValues[i]);
                }
            }
            selectJobRows(jobRowIndexes, updates);
        } else if (event.startsWith("jobTable.discloser.")) {
            // For example, the event "jobTable.discloser.3" toggles the expansion of flat row 3.
            int rowIndex = Integer.parseInt(event.substring("jobTable.discloser.".length()));
            toggleJobRowExpansion(rowIndex, updates);
        } else if (event.equals("jobResultTable")) {
            // A missing parameter passes null, which clears the result detail fields.
            Integer jobResultRowIndex = (params.get("jobResultTable") != null) ? Integer.parseInt(params.get("jobResultTable")) : null;
            selectJobResultRow(jobResultRowIndex, updates);
        } else if (event.equals("jobButtons.Cancel Job")) {
            try {
                // The flag is cleared in finally, so a failing cancel cannot leave periodic
                // refreshes disabled.
                bulkOperationInProgress = true;
                cancelJobs(updates);
            } finally {
                bulkOperationInProgress = false;
            }
        } else if (event.equals("jobButtons.Update Priority")) {
           try {
                bulkOperationInProgress = true;
                updateJobPriority(params.get("jobPriority"), updates);
            } finally {
                bulkOperationInProgress = false;
            }
        }

        return updates.toArray(new ArgumentFormItemUpdate[0]);
    }

    /**
     * Resolves each selected flat index against the current rows and cancels that job, counting
     * the outcomes, then refreshes the table and reports, for example "Done. Cancelled 2 jobs.
     * Failed to cancel 1 jobs.". Indexes that no longer resolve to a row are ignored.
     */
    private synchronized void cancelJobs(List<ArgumentFormItemUpdate> updates) throws Exception {
        int numCancelled = 0, numFailed = 0;

        for (Integer selectedJobRowIndex : selectedJobRowIndexes) {
            JobTableRow selectedJobTableRow = (selectedJobRowIndex != null) ? getJobTableRowAtIndex(selectedJobRowIndex) : null;
            if (selectedJobTableRow != null) {
                int cancelStatus = cancelJob(selectedJobTableRow.getJobId());
                if (cancelStatus == OPERATION_STATUS_SUCCEEDED) {
                    numCancelled++;
                } else if (cancelStatus == OPERATION_STATUS_FAILED) {
                    numFailed++;
                }
            }
        }
        // The selection is cleared before the refresh, so the refreshed table has nothing selected
        // and selectJob clears the detail panes.
        selectedJobRowIndexes = new ArrayList<>();

        refreshJobTable(updates);

        String result = "Done. ";
        if (numCancelled > 0) {
            result += "Cancelled " + numCancelled + " jobs. ";
        }
        if (numFailed > 0) {
            result += "Failed to cancel " + numFailed + " jobs.";
        }
        updates.add(new ArgumentFormItemUpdate("jobResultLabel", "Result: " + result));
    }
    
    /**
     * Child jobs, meaning those with a non-null parent ID, are never cancelled here and count as
     * SKIPPED, as does a false return from the service state's cancel. Any exception, including
     * one from the lookup or from the notification, counts as FAILED and is logged.
     */
    private int cancelJob(int jobID) {
        try {
            Job job = jobContext.findJobById(jobID);

            boolean cancelled = (job.getParentJobId() != null) ? false : serviceManager.getServiceState().cancelJob(jobContext, job);
            if (!cancelled) {
                return OPERATION_STATUS_SKIPPED;
            }
            
            // The notification is sent only after a successful cancel. If the notification throws,
            // the job is still reported as failed, even though the cancel itself succeeded.
            serviceManager.sendNotification(job.getStatusNotificationDetails());
        } catch (Exception ex) {
            if (serviceManager.getServiceState().getConfig().getDebug()) {
                ex.printStackTrace();
            }
            info("Failed to cancel job [" + jobID + "]: " + ex.getMessage());
            return OPERATION_STATUS_FAILED;
        }
        return OPERATION_STATUS_SUCCEEDED;
    }
    
    private synchronized void filterJobTable(String filter, List<ArgumentFormItemUpdate> updates) throws Exception {
        // Stores the filter in options, so that later refreshes re-query with the same filter.
        options.filterField = filter;
        
        jobTableRows = getFilteredJobRows();
        updates.add(new ArgumentFormItemUpdate("jobTable", "", generateJobTableData()));
        // Old flat indexes are meaningless in the re-queried table, so the selection is dropped
        // and the detail panes are cleared.
        selectedJobRowIndexes = new ArrayList<>();
        selectJob(null, false, updates);
    }

    private synchronized void selectJobRows(Integer[] jobRowIndexes, List<ArgumentFormItemUpdate> updates) throws Exception {
        // Arrays.asList gives a fixed-size view of the array; this is workable because every later
        // writer of selectedJobRowIndexes assigns a new list instead of adding to this one.
        selectedJobRowIndexes = Arrays.asList(jobRowIndexes);

        JobTableRow selectedJobTableRow = null;
        // Job details are shown only when exactly one row is selected; both an empty selection and
        // a multi-selection clear the panes.
        if (selectedJobRowIndexes.size() == 1) {
            selectedJobTableRow = getJobTableRowAtIndex(selectedJobRowIndexes.get(0));
            selectJob(selectedJobTableRow, false, updates);
        } else {
            selectJob(null, false, updates);
        }
        // Clears any message left from a previous cancel or priority update.
        updates.add(new ArgumentFormItemUpdate("jobResultLabel", "Result: "));
    }
    
    private synchronized void selectJobResultRow(Integer jobResultRowIndex, List<ArgumentFormItemUpdate> updates) throws Exception {
        selectedJobResultRowIndex = jobResultRowIndex;
        selectJobResult(selectedJobResultRowIndex, updates);
    }

    /**
     * Only rows that report isExpandable react. Expanding a row fetches its children from the
     * service; collapsing it drops them. In both cases the rows below the toggled one shift: for
     * example, expanding row 0 with three children moves the old row 1 to index 4.
     */
    private synchronized void toggleJobRowExpansion(int rowIndex, List<ArgumentFormItemUpdate> updates) throws Exception {
        JobTableRow jobTableRowAtIndex = getJobTableRowAtIndex(rowIndex);
        if (jobTableRowAtIndex != null && jobTableRowAtIndex.isExpandable()) {
            if (!jobTableRowAtIndex.isExpanded()) {
                jobTableRowAtIndex.setExpanded(true);
                List<JobTableRow> childJobTableRows = getChildJobRows(jobTableRowAtIndex.getJobId());
                jobTableRowAtIndex.setChildren(childJobTableRows);
            } else {
                jobTableRowAtIndex.setExpanded(false);
                jobTableRowAtIndex.setChildren(null);
            }
            // Because the indexes below the toggled row shift, the selection collapses to the
            // toggled row, and the table update selects that same row.
            selectedJobRowIndexes = Collections.singletonList(rowIndex);
            updates.add(new ArgumentFormItemUpdate("jobTable", Integer.toString(rowIndex), generateJobTableData()));
        }
    }
    
    /**
     * The first pass maps the selected indexes to their rows and drops indexes that no longer
     * resolve. When the service supports bulk jobs and any selected row is a child job, the whole
     * update is refused and nothing changes. The second pass updates each job, then the table is
     * refreshed, keeping the selection by job ID.
     */
    private synchronized void updateJobPriority(String priorityLabel, List<ArgumentFormItemUpdate> updates) throws Exception {
        debug("updateJobPriority", priorityLabel + ", rows: " + selectedJobRowIndexes);

        Map<Integer, JobTableRow> rowIndexesToTableRows = new HashMap<>();
        int jobID, numFailed = 0, numUpdated = 0;

        for (Integer jobRowIndex : selectedJobRowIndexes) {
            JobTableRow selectedJobTableRow = (jobRowIndex != null) ? getJobTableRowAtIndex(jobRowIndex) : null;
            if (selectedJobTableRow != null) {
                rowIndexesToTableRows.put(jobRowIndex, selectedJobTableRow);
            }
        }

        if (serviceManager.getServiceState().getConfig().supportsBulkJobs()) {
            if (selectionIncludesChildJobs(rowIndexesToTableRows)) {
                updates.add(new ArgumentFormItemUpdate("jobResultLabel", "Result: priority not updated, selection includes child job(s)"));
                return;
            }
        }

        for (Integer jobRowIndex : selectedJobRowIndexes) {
            JobTableRow selectedJobTableRow = rowIndexesToTableRows.get(jobRowIndex);
            if (selectedJobTableRow != null) {
                jobID = selectedJobTableRow.getJobId();
                JSONObject jsonJob = selectedJobTableRow.getJSONJob();
                // Calls the four-argument overload below, which decides from the row's cached JSON
                // whether the job can be re-prioritised.
                int updateStatus = updateJobPriority(jobRowIndex, jobID, jsonJob, priorityLabel);
                if (updateStatus == OPERATION_STATUS_SUCCEEDED) {
                    numUpdated++;
                } else if (updateStatus == OPERATION_STATUS_FAILED) {
                    numFailed++;
                }
            }
        }

        refreshJobTable(updates);

        String result = "Done. ";
        if (numUpdated > 0) {
            result += "Updated " + numUpdated + " jobs. ";
        }
        if (numFailed > 0) {
            // Jobs rejected because of their status are counted here; jobs that already have the
            // requested priority are skipped and are not counted.
            result += numFailed + " jobs not updated, status not queued or waiting.";
        }
        updates.add(new ArgumentFormItemUpdate("jobResultLabel", "Result: " + result));
    }

    private int updateJobPriority(int jobRowIndex, int jobID, JSONObject jsonJob, String priorityLabel) throws Exception {
        // The status comes from the JSON cached when the rows were last loaded, not from a fresh
        // query, and defaults to 0 when the key is missing.
        int jobStatusCode = jsonJob.getInt("statusCode", 0);
        // Running, complete and failed jobs cannot be re-prioritised
        if (jobStatusCode == Job.STATUS_CODE_FAILED || jobStatusCode == Job.STATUS_CODE_RUNNING || jobStatusCode == Job.STATUS_CODE_COMPLETE) {
            debug("updateJobPriority", "row:  " + jobRowIndex + ", jobID: " + jobID + " - failed, invalid status");
            return OPERATION_STATUS_FAILED;
        }

        // A missing priority defaults to 998. If the requested priority equals the current one, no
        // call is made and the job counts as SKIPPED.
        int jobPriority = jsonJob.getInt("priority", 998);
        int newJobPriority = JobPriority.priorityForLabel(priorityLabel);
        debug("updateJobPriority", "row:  " + jobRowIndex + ", jobID: " + jobID + ", from: " + jobPriority + ", to: " + newJobPriority);

        if (newJobPriority != jobPriority) {
            jobContext.updateJobPriority(jobID, newJobPriority);
            return OPERATION_STATUS_SUCCEEDED;
        }
        return OPERATION_STATUS_SKIPPED;
    }

    /**
     * Returns true at the first selected row whose JSON carries a parentJobID; otherwise result is
     * never changed and false is returned.
     */
    private boolean selectionIncludesChildJobs(Map<Integer, JobTableRow> rowIndexesToTableRows) {
        boolean result = false;
        for (Integer jobRowIndex : selectedJobRowIndexes) {
            JobTableRow selectedJobTableRow = rowIndexesToTableRows.get(jobRowIndex);
            if (selectedJobTableRow != null) {
                JSONObject jsonJob = selectedJobTableRow.getJSONJob();
                Integer parentJobID = jsonJob.getInteger("parentJobID");
                if (parentJobID != null) {
                    return true;
                }
            }
        }
        return result;
    }

    @Override
    public CommandResponse execute(ClientContext3 context, CommandParameters3 params) throws Exception {
        CommandResponse response = new CommandResponse();
        // Only a final argument of "Close" changes the response, setting resultMode to 0 and
        // clearing the message; anything else returns a default CommandResponse.
        if (params.arguments[params.arguments.length - 1].equals("Close")) {
            response.resultMode = 0;
            response.message = null;
        }
        return response;
    }

    /**
     * For a row with JSON, this reloads that job's results and fills every detail field. With
     * maintainingSelection, as refreshJobTable passes, it keeps the same result selected by its
     * ID; otherwise it selects the first result, or none when there are no results. A null row
     * clears everything.
     */
    private synchronized void selectJob(JobTableRow jobTableRow, boolean maintainingSelection, List<ArgumentFormItemUpdate> updates) throws Exception {
        if (jobTableRow != null && jobTableRow.getJSONJob() != null) {
            debug("selectJob", "ID = " + jobTableRow.getJobId());
            // Must be read before the next line replaces jobResults, because it indexes into the
            // old list using the old selected index.
            int lastSelectedJRID = getSelectedJobResultID();
            jobResults = getJobResults(jobTableRow.getJobId());
            String[][] jobResultTableData = generateJobResultTableData();
            // If the previously selected result ID is not found in the new list, the index becomes
            // null and the result fields are cleared. With no previous selection the ID is 0,
            // which matches only a result whose ID is 0.
            selectedJobResultRowIndex = (maintainingSelection) ? getRowIndexOfJobResult(lastSelectedJRID)
                                                                : (jobResultTableData.length > 0) ? 0 : null;
            updates.add(new ArgumentFormItemUpdate("jobPriority", jobTableRow.getJobPriority()));
            updates.add(new ArgumentFormItemUpdate("jobResultTable", "" + selectedJobResultRowIndex, jobResultTableData));
            updates.add(new ArgumentFormItemUpdate("jobDescription", jobTableRow.getJobDescription()));
            updates.add(new ArgumentFormItemUpdate("jobStatus", jobTableRow.getJobStatus()));
            updates.add(new ArgumentFormItemUpdate("jobDataTable", null, jobTableRow.generateJobDataTableData()));

            selectJobResult(selectedJobResultRowIndex, updates);
        } else {
            // jobResults is emptied here, so a later selectJobResultRow with a stale index has no
            // results to read from.
            jobResults = new ArrayList<>();
            updates.add(new ArgumentFormItemUpdate("jobResultTable", "", new String[0][3]));
            updates.add(new ArgumentFormItemUpdate("jobDescription", ""));
            updates.add(new ArgumentFormItemUpdate("jobStatus", ""));
            updates.add(new ArgumentFormItemUpdate("jobDataTable", null, new String[0][2]));

            selectJobResult(null, updates);
        }
    }
    
    private int getSelectedJobResultID() {
        // Returns 0 when there are no results or no selected result row.
        return (jobResults != null && !jobResults.isEmpty() && selectedJobResultRowIndex != null) ? jobResults.get(selectedJobResultRowIndex).getId() : 0;
    }

    /**
     * Linear scan of the current jobResults that returns the index of the first result with this
     * ID, or null when none matches.
     */
    private Integer getRowIndexOfJobResult(Integer jobResultID) {
        Integer rowIndex = null;
        if (jobResults != null) {
            for (int i = 0; i < jobResults.size(); i++) {
                if (jobResultID == jobResults.get(i).getId()) {
                    rowIndex =  i;
                    break;
                }
            }
        }
        return rowIndex;
    }

    /**
     * A non-null index must be a valid position in jobResults; a null index blanks the three
     * result detail fields.
     */
    private void selectJobResult(Integer selectedIndex, List<ArgumentFormItemUpdate> updates) {
        if (selectedIndex != null) {
            JobResult jobResult = jobResults.get(selectedIndex);
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            updates.add(new ArgumentFormItemUpdate("jobResultDate", dateFormatter.format(jobResult.getTimestamp())));
            updates.add(new ArgumentFormItemUpdate("jobResultResult", getJobResultStatus(jobResult, selectedIndex)));
            updates.add(new ArgumentFormItemUpdate("jobResultOutput", jobResult.getOutput()));
        } else {
            updates.add(new ArgumentFormItemUpdate("jobResultDate", ""));
            updates.add(new ArgumentFormItemUpdate("jobResultResult", ""));
            updates.add(new ArgumentFormItemUpdate("jobResultOutput", ""));
        }
    }

    /**
     * Records the selected job IDs and the expanded parents' IDs from the old layout, re-queries
     * the rows, then walks the new rows in display order. It re-expands remembered parents,
     * fetching their children fresh, and reselects jobs by ID at their new flat indexes. For
     * example, if job 42 was selected at index 3 and a new job now sorts above it, 42 is
     * reselected at index 4.
     */
    private synchronized void refreshJobTable(List<ArgumentFormItemUpdate> updates) throws Exception {
        Set<Integer> selectedJobIDs = new HashSet<>();

        // The selected indexes must be resolved here, before jobTableRows is replaced, because
        // they refer to the old layout.
        if (!selectedJobRowIndexes.isEmpty()) {
            for (int rowIndex : selectedJobRowIndexes) {
                JobTableRow selectedJobTableRow = getJobTableRowAtIndex(rowIndex);
                if (selectedJobTableRow != null) {
                    selectedJobIDs.add(selectedJobTableRow.getJobId());
                }
            }
        }
        
        Set<Integer> expandedJobIDs = new HashSet<>();
        for (JobTableRow jobTableRow : jobTableRows) {
            if (jobTableRow.isExpanded()) {
                expandedJobIDs.add(jobTableRow.getJobId());
            }
        }

        jobTableRows = getFilteredJobRows();
        int rowIndex = 0;

        // A new mutable list, since the selection may hold a fixed-size or singleton list at this
        // point.
        selectedJobRowIndexes = new ArrayList<>();
        for (JobTableRow jobTableRow : jobTableRows) {
            int jobId = jobTableRow.getJobId();

            if (selectedJobIDs.contains(jobId)) {
                selectedJobRowIndexes.add(rowIndex);
            }
            // The parent's own index is consumed before its children, matching the order used by
            // generateJobTableData and getJobTableRowAtIndex.
            rowIndex++;

            if (expandedJobIDs.contains(jobId)) {
                jobTableRow.setExpanded(true);
                List<JobTableRow> childJobTableRows = getChildJobRows(jobId);
                jobTableRow.setChildren(childJobTableRows);

                for (JobTableRow childJobTableRow : childJobTableRows) {
                    int childJobId = childJobTableRow.getJobId();

                    if (selectedJobIDs.contains(childJobId)) {
                        selectedJobRowIndexes.add(rowIndex);
                    }
                    rowIndex++;
                }
            }
        }

        String selectedJobRowIndexesStr = selectedJobRowIndexes.toString();
        // Turns, for example, "[1, 4]" into "1,4", the same comma-separated form that processEvent
        // parses from the client.
        selectedJobRowIndexesStr = selectedJobRowIndexesStr.replaceAll("\\[|\\]| ", "");
        updates.add(new ArgumentFormItemUpdate("jobTable", selectedJobRowIndexesStr, generateJobTableData()));

        // With one row still selected, its details are rebuilt and the selected result is kept by
        // ID; otherwise the detail panes are cleared.
        if (selectedJobRowIndexes.size() == 1) {
            JobTableRow selectedJobTableRow = getJobTableRowAtIndex(selectedJobRowIndexes.get(0));
            selectJob(selectedJobTableRow, true, updates);
        }
        else {
            selectJob(null, false, updates);
        }
    }


    //  HELPER METHODS
    //  ==============

    private String getServiceHTML(ServiceConfig serviceConfig) {
        // The selected-clip row is added only when the command is scoped to clips.
        return "<html><head></head><body><table>" + serviceConfig.getSummaryHTML() + ((options.clipIDs != null) ? "<tr><td>Selected clip: </td><td> " + options.clipsSummary + "</td></tr>" : "") + "</table></body></html>";
    }


    //  JOB ROWS
    //  ========

    private List<JobTableRow> getFilteredJobRows() throws Exception {
        // Top-level rows are built at depth 0, either from the clip-scoped queries or from the
        // service-wide queries, depending on whether clipIDs is set.
        JSONArray matchingJobs;
        if (options.clipIDs != null) {
            matchingJobs = getFilteredJobsForClips(options.clipIDs);
        }
        else {
            matchingJobs = getFilteredJobsForAnyClip();
        }
        return getJobRows(matchingJobs, 0);
    }

    private List<JobTableRow> getChildJobRows(Integer parentJobID) throws Exception {
        // Child rows are built at depth 1, from a query keyed on the parent's ID.
        JSONArray childJobs = getChildJobs(parentJobID);
        return getJobRows(childJobs, 1);
    }
    
    private List<JobTableRow> getJobRows(JSONArray jobs, int depth) {
        List<JobTableRow> jobTableRows = new ArrayList<>();
        for (int jobIndex = 0; jobIndex < jobs.size(); jobIndex++) {
            JSONObject jsonJob = jobs.getJsonObject(jobIndex);
            jobTableRows.add(new JobTableRow(jsonJob, depth));
        }
        return jobTableRows;
    }

    private JSONArray getChildJobs(int parentJobID) throws Exception {
        // The parent ID goes in as a string, with an empty period and a null limit.
        return jobContext.findAllJobsForDisplay(serviceType, parentJobID + "", "", null);
    }

    private JSONArray getFilteredJobsForAnyClip() throws Exception {
        JSONArray matchingJobs;
        
        // Top-level queries pass the string "null" as the parent argument; "Recent" also passes
        // "1d". Any filter value not listed here, including the clip-only statuses, falls through
        // to All.
        switch (options.filterField) {
            case "Recent": matchingJobs = jobContext.findAllJobsForDisplay(serviceType, "null", "1d", options.maxJobsToDisplay); break;
            case "Pending": matchingJobs = jobContext.findPendingJobsForDisplay(serviceType, "null", "", options.maxJobsToDisplay); break;
            case "Complete": matchingJobs = jobContext.findCompleteJobsForDisplay(serviceType, "null", "", options.maxJobsToDisplay); break;
            case "Failed": matchingJobs = jobContext.findFailedJobsForDisplay(serviceType, "null", "", options.maxJobsToDisplay); break;
            case "All": default:  matchingJobs = jobContext.findAllJobsForDisplay(serviceType, "null", "", options.maxJobsToDisplay); break;
        }
        return matchingJobs;
    }
    
    private JSONArray getFilteredJobsForClips(List<Integer> clipIDs) throws Exception {
        JSONArray matchingJobs = new JSONArray();
        // An empty clip list returns no jobs without running a query.
        if (clipIDs.isEmpty()) {
            return matchingJobs;
        }

        switch (options.filterField) {
            case "Running": matchingJobs = jobContext.findJobsForDisplayForClips(serviceType, clipIDs, Job.STATUS_CODE_RUNNING, options.maxJobsToDisplay); break;
            case "Waiting": matchingJobs = jobContext.findJobsForDisplayForClips(serviceType, clipIDs, Job.STATUS_CODE_WAITING, options.maxJobsToDisplay); break;
            case "Queued": matchingJobs = jobContext.findJobsForDisplayForClips(serviceType, clipIDs, Job.STATUS_CODE_QUEUED, options.maxJobsToDisplay); break;
            case "Complete": matchingJobs = jobContext.findJobsForDisplayForClips(serviceType, clipIDs, Job.STATUS_CODE_COMPLETE, options.maxJobsToDisplay); break;
            case "Failed": matchingJobs = jobContext.findJobsForDisplayForClips(serviceType, clipIDs, Job.STATUS_CODE_FAILED, options.maxJobsToDisplay); break;
            // Concatenates running, then waiting, then pending queued jobs, giving each later
            // query only the remaining limit. For example, with a maximum of 50 and 20 running
            // jobs, the waiting query is limited to 30; if it returns 30, the queued query is not
            // run.
            case "Pending": 
                matchingJobs = jobContext.findJobsForDisplayForClips(serviceType, clipIDs, Job.STATUS_CODE_RUNNING, options.maxJobsToDisplay);
                int remainingLimit = options.maxJobsToDisplay - matchingJobs.size();
                if (remainingLimit > 0) {
                    matchingJobs.addAll(jobContext.findJobsForDisplayForClips(serviceType, clipIDs, Job.STATUS_CODE_WAITING, remainingLimit));
                }
                remainingLimit = options.maxJobsToDisplay - matchingJobs.size();
                if (remainingLimit > 0) {
                    matchingJobs.addAll(jobContext.findPendingQueuedJobsForDisplayForClips(serviceType, clipIDs, remainingLimit));
                }
                break;
            case "All": default: matchingJobs = jobContext.findJobsForDisplayForClips(serviceType, clipIDs, options.maxJobsToDisplay); break;
        }
        
        return matchingJobs;
    }
            
    /**
     * Flattens parents, followed by the children of expanded parents, in exactly the order
     * getJobTableRowAtIndex counts; the two must stay in step, or flat indexes resolve to the
     * wrong jobs.
     */
    private String[][] generateJobTableData() {
        ArrayList<String[]> jobTableData = new ArrayList<>();

        for (JobTableRow jobTableRow : jobTableRows) {
            jobTableData.add(jobTableRow.toArray());
            
            if (jobTableRow.isExpanded()) {
                List<JobTableRow> childJobRows = jobTableRow.getChildren();
                for (JobTableRow childJobRow : childJobRows) {
                    jobTableData.add(childJobRow.toArray());
                }
            }
        }
        return jobTableData.toArray(new String[jobTableData.size()][4]);
    }

    /**
     * Counts rows in display order. For rows A (expanded, children a1 and a2) and B, index 0 is A,
     * 1 is a1, 2 is a2, and 3 is B. An index beyond the last row logs a debug line and returns
     * null.
     */
    private JobTableRow getJobTableRowAtIndex(int rowIndex) {
        int currentIndex = 0;
        for (JobTableRow jobTableRow : jobTableRows) {
            if (currentIndex++ == rowIndex) {
                return jobTableRow;
            }

            if (jobTableRow.isExpanded()) {
                List<JobTableRow> childJobRows = jobTableRow.getChildren();
                for (JobTableRow childJobRow : childJobRows) {
                    if (currentIndex++ == rowIndex) {
                        return childJobRow;
                    }
                }
            }
        }
        debug("getJobTableRowAtIndex", "Job row at index " + rowIndex + " not found.");
        return null;
    }

    
    //  JOB RESULTS
    //  ===========

    private ArrayList<JobResult> getJobResults(int jobId) throws Exception {
        // Results are always fetched fresh from the job context, never cached across selections.
        return jobContext.findJobResults(jobId);
    }
    
    /**
     * Builds one row per result: the formatted time, a status label, and the output. Output longer
     * than 120 characters is cut by StringUtils.abbreviate to 120, ellipsis included, and
     * non-empty output is prefixed with " - ".
     */
    private String[][] generateJobResultTableData() {
        List<String[]> jobResultTableData = new ArrayList<>();
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (int jrIndex = 0; jrIndex < jobResults.size(); jrIndex++) {
            JobResult jobResult = jobResults.get(jrIndex);
            String abbreviatedOutput = jobResult.getOutput();
            if (jobResult.getOutput().length() > 120) {
                abbreviatedOutput = StringUtils.abbreviate(jobResult.getOutput(), 120);
            }
            String[] jobResultData = new String[3];
            jobResultData[0] = dateFormatter.format(jobResult.getTimestamp());
            jobResultData[1] = getJobResultStatus(jobResult, jrIndex);
            jobResultData[2] = (!abbreviatedOutput.isEmpty()) ? " - " + abbreviatedOutput : "";
            jobResultTableData.add(jobResultData);
        }
        return jobResultTableData.toArray(new String[jobResultTableData.size()][3]);
    }  

    /**
     * The job status comes from the first selected table row rather than from the result itself;
     * an empty selection gives "". For a failed job with three unsuccessful results, the labels
     * read "Fail", "Retry", "Retry".
     */
    private String getJobResultStatus(JobResult jobResult, int jobResultIndex) {
        if (selectedJobRowIndexes.isEmpty()) {
            return "";
        }
     
        JobTableRow jobTableRow = getJobTableRowAtIndex(selectedJobRowIndexes.get(0));
        int jobStatusCode = (jobTableRow != null) ? jobTableRow.getJobStatusCode() : 0;

        // Only the latest result of a failed job counts as the final failure
        return (jobResult.getSucceeded()) ? "Success" : (jobStatusCode == Job.STATUS_CODE_FAILED && jobResultIndex == 0) ? "Fail" : "Retry";
    }

    
    //  OTHER
    //  =====

    private void debug(String method, String message) {
        // Debug lines are tagged with the class and method name, and go through the service
        // config's logger.
        serviceManager.getServiceState().getConfig().debug("ServiceJobQueueCommand", method, message);
    }

    private void info(String message) {
        serviceManager.getServiceState().getConfig().info(message);
    }

    public List<Integer> getSelectedJobRowIndexes() {
        // Returns the live list, not a copy; a caller can see it replaced by the next event, and a
        // fixed-size list from selectJobRows cannot be grown.
        return selectedJobRowIndexes;
    }
}
