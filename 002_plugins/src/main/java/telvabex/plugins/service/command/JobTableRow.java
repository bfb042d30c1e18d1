/*
 * Wraps one job's JSON record as a row in a job table, turning it into display strings and
 * exposing selected fields. Rows form a tree: setChildren links each child back to its parent, and
 * depth controls the indentation prefix. The expanded flag only changes the marker drawn for rows
 * whose job type contains "Bulk". Child rows show their root ancestor's priority rather than their
 * own.
 */
package telvabex.plugins.service.command;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobPriority;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Util;

public class JobTableRow {

	private JSONObject jsonJob; 
	
	private List<JobTableRow> children = null;
	private JobTableRow parent = null;
	private int depth;
	
	private boolean expanded = false;
	
	public JobTableRow(JSONObject jsonJob, int depth) {
		this.jsonJob = jsonJob;
		this.depth = depth;
	}

	public String[] toArray() {
		// The first column gets one '|' per depth level, then a marker for expandable rows; a
		// collapsed bulk row at depth 2 starts with "||[+]" before its created date.
		String hierarchyInfo = "";
		for(int i = 0; i < depth; i++) {
			hierarchyInfo += "|";
		}
		if(isExpandable()) {
			hierarchyInfo += (expanded ? "[-]" : "[+]");
		}
		
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A missing or non-positive "File size" entry in the job data leaves the size column empty
        // instead of showing a zero size.
        long fileSize = jsonJob.getJSONObject("data").getLong("File size", 0L);
		return new String[] {
				hierarchyInfo + dateFormatter.format(jsonJob.getLong("createdDate", 0L)), 
				dateFormatter.format(jsonJob.getLong("lastModifiedDate", 0L)),
				jsonJob.getString("description"), 
				Job.JobHelper.generateStatusDetails(jsonJob.getString("jobType"), jsonJob.getInt("statusCode", 0), jsonJob.getString("status"), ""),
				fileSize > 0 ? Util.readableFileSize(fileSize) : "",
				getJobPriority(), 
				jsonJob.getInt("percentComplete", 0) + "%" 
		};
	}
	
	public int getJobId() {
		return jsonJob.getInt("ID", 0);
	}
	
	public JSONObject getJobData() {
		return jsonJob.getJSONObject("data");
	}
	
	public String getJobDescription() {
		return jsonJob.getString("description");
	}
	
	public int getJobStatusCode() {
		return jsonJob.getInt("statusCode", 0);
	}
	
	public String getJobStatus() {
		return jsonJob.getString("status");
	}

	public String getJobPriority() {
		// Only the root row reads its own "priority" field, defaulting to 1, as an index into
		// JobPriority.labels; every descendant walks up the parent chain and shows the root's
		// label.
		return parent == null ? JobPriority.labels[jsonJob.getInt("priority", 1)] : parent.getJobPriority();
	}
	
	public JSONObject getJSONJob() {
		return jsonJob;
	}
	
	public int getDepth() {
		return depth;
	}
	
	public void setChildren(List<JobTableRow> children) {
		// Setting children also points each child's parent at this row, which getJobPriority
		// relies on; passing null clears the list without changing the former children.
		this.children = children;
		if(children != null) {
			for(JobTableRow child : children) {
				child.setParent(this);
			}
		}
	}

	public void setParent(JobTableRow parent) {
		this.parent = parent;
	}
	
	public List<JobTableRow> getChildren() {
		return children;
	}
	
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	
	public boolean isExpanded() {
		return expanded;
	}
	
	public boolean isExpandable() {
		String jobType = jsonJob.getString("jobType");
		return (jobType.contains("Bulk"));
	}
	
	public String[][] generateJobDataTableData() {
		JSONObject jobData = getJobData();
		
		// One {key, value text} pair is made per data entry, in the entry set's iteration order,
		// with null values shown as an empty string.
		String[][] jobDataTableData = new String[jobData.size()][2];
        int index = 0;
		for(Map.Entry<String, Object> jobDataEntry : jobData.entrySet()) {
			jobDataTableData[index][0] = jobDataEntry.getKey();
			jobDataTableData[index][1] = jobDataEntry.getValue() != null ? jobDataEntry.getValue().toString() : "";
			index++;
		}
		return jobDataTableData;
	}
}
