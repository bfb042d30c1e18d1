/*
 * Provides an archive service configuration of type TEST, together with a factory that builds it
 * from a uid, from JSON, or from every stored field. Its parameter methods build ArchiveParameters
 * with the service name and location set to the fixed display name and the date set to the current
 * time. No real archive settings are needed for this. All instances share one static lock object.
 */
package telvabex.plugins.archive;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;

import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceConfigFactory;
import telvabex.plugins.service.ServicePath;
import telvabex.plugins.service.ServiceStatus;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Archive Config that allows testing
 */
public class TestArchiveServiceConfig extends ArchiveServiceConfig {
    /**
     * Because this is static, every TestArchiveServiceConfig hands out the same monitor, and
     * callers synchronizing on it serialize across all instances.
     */
    private static final Object LOCK = new Object();

    public static final String UID = "test_uid";
    public static final String TYPE = "TEST";
    public static final String CLIENT_CODE = "ARCS3";
    public static final String NAME = "Test archive";

    public static class TestArchiveServiceConfigFactory implements ServiceConfigFactory {

        @Override
        public ServiceConfig createServiceConfig(String uid) {
            // The uid-only variant builds through the three-argument constructor, which gives a
            // default configured record.
            return new TestArchiveServiceConfig(uid, TYPE, NAME);
        }

        @Override
        public ServiceConfig createServiceConfig(JSONObject jsonService) {
            return new TestArchiveServiceConfig(jsonService);
        }

        @Override
        public ServiceConfig createServiceConfig(Integer id, String uid, String type, String name, String description, long dateCreated, long dateLastUpdated, ServiceStatus status, JSONObject params, JSONObject data, String jobDataTemplate) {
            return new TestArchiveServiceConfig(id, uid, type, name, description, dateCreated, dateLastUpdated, status, params, data, jobDataTemplate);
        }
    }

    public TestArchiveServiceConfig() {
        this(UID, TYPE, NAME);
    }

    public TestArchiveServiceConfig(String uid, String type, String name) {
        // Creates an unsaved record with a null id and status configured. Params and data are
        // empty, the job data template is empty, and the creation and update times are both set to
        // the current time.
        super(null, uid, TYPE, NAME, "Test archive description", System.currentTimeMillis(), System.currentTimeMillis(),
                new ServiceStatus(ServiceStatus.CODE_CONFIGURED, ServiceStatus.NAME_CONFIGURED),
                new JSONObject(), new JSONObject(), "");
    }

    public TestArchiveServiceConfig(JSONObject jsonService) {
        super(jsonService);
    }

    public TestArchiveServiceConfig(Integer id, String uid, String type, String name, String description, long dateCreated, long dateLastUpdated, ServiceStatus status, JSONObject params, JSONObject data, String jobDataTemplate) {
        super(id, uid, type, name, description, dateCreated, dateLastUpdated, status, params, data, jobDataTemplate);
    }

    public String getGrouping() {
        return "";
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public ArchiveParameters createServiceMediaParameters() {
        final ArchiveParameters parameters = new ArchiveParameters(getType());

        final long nowInMillis = Calendar.getInstance().getTimeInMillis();
        parameters.setServiceName(NAME);
        // SimpleDateFormat.format receives the boxed long, which DateFormat treats as epoch
        // milliseconds, and renders it in the default time zone as "yyyy-MM-dd HH:mm:ss". A new
        // formatter is created on each call.
        parameters.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(nowInMillis));
        parameters.setLocation(NAME);

        return parameters;
    }

    @Override
    public ArchiveParameters createServiceMediaParameters(String mediaPath, Map<String, String> paramsIn) {
        final ArchiveParameters parameters = new ArchiveParameters(getType(), paramsIn);

        final long nowInMillis = Calendar.getInstance().getTimeInMillis();
        // Values supplied in paramsIn are kept. Only a name, date or location that comes back
        // empty is filled with the same default as the no-argument method.
        if (parameters.getServiceName().isEmpty()) {
            parameters.setServiceName(NAME);
        }
        if (parameters.getDate().isEmpty()) {
            parameters.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(nowInMillis));
        }
        if (parameters.getLocation().isEmpty()) {
            parameters.setLocation(NAME);
        }

        return parameters;
    }

    @Override
    public ArchiveParameters createArchiveParameters(ServicePath servicePath) {
        // Delegates to the no-argument factory, so every path gets the default parameter set.
        return createServiceMediaParameters();
    }

    /**
     * Overrides are not applied, and the parameters are left as they were passed.
     */
    @Override
    public void applyOverrides(ArchiveParameters parameters, JSONObject overrides) { }

    @Override
    public Object getServiceLockObject() {
        return LOCK;
    }

    @Override
    public String getAccountIdentifierParamName() {
        return "test.account_identifier";
    }

    @Override
    public ArchiveAccount createAccount() {
        throw new NotImplementedException("");
    }

    @Override
    public ArchiveAccount createAccount(JSONObject jsonAccount) {
        throw new NotImplementedException("");
    }
}
