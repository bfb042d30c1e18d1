/*
 * Builds a read-only dialog listing each bucket of the default S3 account with its object keys.
 * getArgumentForm does all the work: it reads the S3 config from the service manager's state,
 * resolves the default account, asks an S3Archiver for bucket names and then for each bucket's
 * contents, and returns a form with one multiline field and a Close button. execute only reacts to
 * that button.
 */
package telvabex.plugins.archive.plugin.s3;

import java.util.List;

import telvabex.catdv.plugin.AbstractCommand3;
import telvabex.catdv.plugin.ArgumentForm;
import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.CommandParameters3;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.s3.S3Account;
import telvabex.plugins.archive.s3.S3ArchiveServiceConfig;
import telvabex.plugins.archive.s3.S3Archiver;
import telvabex.plugins.service.ServiceManager;

public class ListS3BucketsContentsCommand extends AbstractCommand3 {

	private final ServiceManager serviceManager;
	
	public ListS3BucketsContentsCommand(ServiceManager serviceManager) {
		super("List Buckets with Contents", 774, 4);
		this.serviceManager = serviceManager;
	}

	@Override
	public ArgumentForm getArgumentForm(ClientContext3 context) throws Exception {

		// Get the default account configuration
    	S3ArchiveServiceConfig serviceConfig = (S3ArchiveServiceConfig) serviceManager.getServiceState().getConfig();
    	// Assumes the config has a default account identifier; the lookup below depends on it.
    	String defaultAccountIdentifier = serviceConfig.getDefaultAccountIdentifier().get();
		// Wraps the stored account settings with the label "Amazon S3" so S3Archiver can connect
		// with them.
		S3Account defaultAccount = new S3Account(serviceConfig.getAccount(defaultAccountIdentifier), "Amazon S3");

		// Get all buckets with contents
		S3Archiver s3Archiver = new S3Archiver(defaultAccount, serviceConfig.getServiceLog());
		// Makes one contents request per bucket below, so the number of calls grows with the
		// bucket count.
		List<String> bucketNames = s3Archiver.getBucketNames();

		// Generate the detailed list of buckets and their contents
		StringBuilder details = new StringBuilder();
		for (String bucketName : bucketNames) {
			details.append(bucketName).append("\n\n");
			// An empty prefix is passed here. For a bucket "media" holding keys a and b, the text
			// gains "media\n\na\nb\n"; an empty bucket gives "media\n\nBucket is empty\n".
			List<String> contents = s3Archiver.getBucketContents(bucketName, "");
			for (String key : contents) {
				details.append(key).append("\n");
			}
			if (contents.isEmpty()) {
				details.append("Bucket is empty\n");
			}
		}
						
		return new ArgumentForm("List Buckets with Contents",
				"resizable", // style
				new ArgumentFormItem[] {
				
					new ArgumentFormItem(
						"details", // label
						"Details", // caption
						ArgumentForm.TYPE_MULTILINE, // type
						"readonly", // style
						details.toString()), // value
					
					new ArgumentFormItem(
						"buttons", // name
						ArgumentForm.TYPE_SUBMIT, // type
						new String[] { "Close" }), // list1			
					}
				);
	}
	
	@Override
	public CommandResponse execute(ClientContext3 context, CommandParameters3 params) throws Exception {
		CommandResponse response = new CommandResponse();
		// The last argument carries the caption of the pressed button. On "Close", resultMode is
		// set to 0 and the message cleared; any other value returns the default response.
		if (params.arguments[params.arguments.length-1].equals("Close")) {
			response.resultMode = 0;
			response.message = null;
		}
		return response;
	}

}
