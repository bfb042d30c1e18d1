package telvabex.plugins.service;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a service path of the form serviceType://accountIdentifier/containerName/folderPath,
 * or for nearlinebackup of the form serviceType://containerName/folderPath, for example:
 * nearlinebackup://my-nearlinebackup-container/somepath
 */
public class ServicePath {
    public String path = null;
    public String serviceType = null;
    public String accountIdentifier = null;
    public String containerName = null;
    public String folderPath = null;

    public ServicePath() {}

    /**
     * Create a new ServicePath and, if the path matches, set the
     * serviceType, accountIdentifier, containerName and folderPath (if any).
     * @param serviceType the service type, which selects the path format.
     * @param servicePath the path to be parsed.
     */
    public ServicePath(String serviceType, String servicePath) {
        path = servicePath;

        // Nearline backup paths have no account segment. The first segment after "://" is the
        // container, and the account is fixed to "nearline-backup".
        if (serviceType.equals("nearlinebackup")) {
            Pattern pattern = Pattern.compile("^(.*):\\/\\/([^\\/]*)(\\/.*)*");
            Matcher matcher = pattern.matcher(servicePath);
            // When there is no match, every field except path stays null.
            if (matcher.find()) {
                this.serviceType = matcher.group(1);
                this.accountIdentifier = "nearline-backup";
                this.containerName = matcher.group(2);
                this.folderPath = (matcher.group(3) != null && matcher.group(3).length() > 0) ? matcher.group(3).substring(1) : null;
            }
        } else {
            Pattern pattern = Pattern.compile("^(.*):\\/\\/([^\\/]*)\\/([^\\/]*)(\\/.*)*");
            Matcher matcher = pattern.matcher(servicePath);
            if (matcher.find()) {
                this.serviceType = matcher.group(1);
                this.accountIdentifier = matcher.group(2);
                this.containerName = matcher.group(3);
                this.folderPath = (matcher.group(4) != null && matcher.group(4).length() > 0) ? matcher.group(4).substring(1) : null;
            }
        }
    }

    @Override
    public String toString() {
        String details = "";
        details += "serviceType: " + ((this.serviceType != null) ? this.serviceType : "null");
        details += ", accountIdentifier: " + ((this.accountIdentifier != null) ? this.accountIdentifier : "null");
        details += ", containerName: " + ((this.containerName != null) ? this.containerName : "null");
        details += ", folderPath: " + ((this.folderPath != null) ? this.folderPath : "null");

        return details;
    }
}
