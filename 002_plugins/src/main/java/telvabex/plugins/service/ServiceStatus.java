/*
 * Holds a service status as a numeric code, a display name, a details text and a JSON data object,
 * and the constructors never leave the data null. getStatus maps each known code to its display
 * name and a fixed details text, naming the service where relevant. getSummary and
 * getServiceStartedMessage turn a status into text for display, and the latter reads an Error
 * entry from the data when the service has stopped.
 */
package telvabex.plugins.service;

import java.util.Map;

import org.apache.commons.text.WordUtils;

import telvabex.plugins.shared.rest.serialization.JSONObject;

public class ServiceStatus {

    //general info about the state of the service i.e. "fault, or not accessible etc"
    public static final int CODE_CONFIGURED = 10;  //not loaded
    public static final int CODE_RUNNING = 20;  //loaded but can't contact
    public static final int CODE_ONLINE = 30;       //loaded and running.
    public static final int CODE_PAUSING = 35; //service is in process of pausing
    public static final int CODE_PAUSED = 36; //service is paused
    public static final int CODE_STOPPING = 45; //service is in the process of stopping (closing)
    /**
     * STOPPING is numbered 45, above STOPPED at 40, so these codes do not rise in the order a
     * service moves through them; getStatus matches them by exact value.
     */
    public static final int CODE_STOPPED = 40;     //service has been closed/stopped.

    //these are the display strings (should match the types above)
    public static final String NAME_CONFIGURED = "Configured";
    public static final String NAME_RUNNING = "Running (default account offline)";
    public static final String NAME_ONLINE = "Running (default account online)";
    public static final String NAME_PAUSING = "Pausing";
    public static final String NAME_PAUSED = "Paused";
    public static final String NAME_STOPPING = "Stopping";
    public static final String NAME_STOPPED = "Stopped";

    /**
     * Key in the data object whose value getServiceStartedMessage reports as the reason for a
     * failure.
     */
    public static final String DATA_ERR_MSG = "Error";

    protected int code;
    protected String name;
    protected String details;
    protected JSONObject data;

    public ServiceStatus(int code, String name) {
        this.code = code;
        this.name = name;
        // Details default to an empty string and data to an empty object, so getSummary gives the
        // name followed by a dash with nothing after it.
        this.details = "";
        this.data = new JSONObject();
    }

    public ServiceStatus(int code, String name, String details, JSONObject data) {
        this.code = code;
        this.name = name;
        this.details = details;
        this.data = data;
        // A null data argument is replaced by an empty object, so getSummary and
        // getServiceStartedMessage can use it without checks; details is kept as given, and a null
        // details prints as null in getSummary.
        if(this.data == null) {
            this.data = new JSONObject();
        }
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDetails() {
        return details;
    }

    public JSONObject getData() {
        return data;
    }

    public String getSummary() {
        StringBuilder summary = new StringBuilder();
        summary.append(name);
        summary.append(" - ");
        summary.append(details);

        // Each data entry adds a comma, its key, a colon and its value; for example, name Stopped,
        // details Service stopped and data holding Error timeout give Stopped - Service stopped,
        // Error: timeout.
        for (Map.Entry statusDataEntry : data.entrySet()) {
            summary.append(", ");
            summary.append(statusDataEntry.getKey()).append(": ").append(statusDataEntry.getValue().toString());
        }

        return summary.toString();
    }

    @Override
    public String toString() {
        String result="";
        // Every part, the last included, ends with a comma and no space.
        result += "code: " + code + ",";
        result += "name: " + name + ",";
        result += "details: " + details + ",";
        result += "data: " + data + ",";
        return result;
    }

    public static ServiceStatus getStatus(int statusCode, JSONObject statusData, String serviceName) {
        ServiceStatus newStatus = null;
        // A code with no case leaves newStatus null, so callers get null for an unknown code; for
        // example, getStatus(30, null, "Archive") gives the name Running (default account online),
        // the details Service alive, Archive accessible, and an empty data object.
        switch(statusCode) {
            case ServiceStatus.CODE_CONFIGURED:
                newStatus = new ServiceStatus(ServiceStatus.CODE_CONFIGURED, ServiceStatus.NAME_CONFIGURED, "Service configured, not running", statusData);
                break;
            case ServiceStatus.CODE_RUNNING:
                newStatus = new ServiceStatus(ServiceStatus.CODE_RUNNING, ServiceStatus.NAME_RUNNING, "Service alive, " + serviceName + " NOT accessible", statusData);
                break;
            case ServiceStatus.CODE_ONLINE:
                newStatus = new ServiceStatus(ServiceStatus.CODE_ONLINE, ServiceStatus.NAME_ONLINE, "Service alive, " + serviceName + " accessible", statusData);
                break;
            case ServiceStatus.CODE_PAUSING:
                newStatus = new ServiceStatus(ServiceStatus.CODE_PAUSING, ServiceStatus.NAME_PAUSING, "Service pausing", statusData);
                break;
            case ServiceStatus.CODE_PAUSED:
                newStatus = new ServiceStatus(ServiceStatus.CODE_PAUSED, ServiceStatus.NAME_PAUSED, "Service paused", statusData);
                break;
            case ServiceStatus.CODE_STOPPED:
                newStatus = new ServiceStatus(ServiceStatus.CODE_STOPPED, ServiceStatus.NAME_STOPPED, "Service stopped", statusData);
                break;
            case ServiceStatus.CODE_STOPPING:
                newStatus = new ServiceStatus(ServiceStatus.CODE_STOPPING, ServiceStatus.NAME_STOPPING, "Service stopping", statusData);
                break;
            default:
                break;
        }
        return newStatus;
    }

    public String getServiceStartedMessage(String serviceName) {
        String message;
        if (this.getCode() == ServiceStatus.CODE_STOPPED) {
            // A stopped status reports the data's Error value as the reason the start failed, or
            // unexpected failure when there is none.
            String statusError = this.getData().containsKey(ServiceStatus.DATA_ERR_MSG) ? this.getData().getString(ServiceStatus.DATA_ERR_MSG) : "unexpected failure";
            // WordUtils.wrap breaks the text into lines of at most 120 characters where spaces
            // allow.
            message = WordUtils.wrap("Configuration saved, " + serviceName + " service failed to start - " + statusError, 120);
        } else {
            message = WordUtils.wrap("Configuration saved, " + serviceName + " service started - " + this.getName(), 120);
        }
        return message;
    }
}
