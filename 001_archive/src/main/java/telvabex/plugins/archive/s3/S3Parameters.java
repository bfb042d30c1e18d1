package telvabex.plugins.archive.s3;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class S3Parameters extends ArchiveParameters {
	private static final String PARAM_REGION_NAME = "regionName";
	private static final String PARAM_ENDPOINT = "endpoint";
	private static final String PARAM_BUCKET_NAME = "bucketName";

	private boolean is3rdPartyFixed = false;

	/**
	 * Create empty param object for client-side serialisation
	 */
	public S3Parameters(String archiveType) {
		super(archiveType);
	}

	/**
	 * Create param object from server-side map
	 */
	public S3Parameters(String archiveType, Map<String, String> params) {
		super(archiveType, params);
		// Keeps the endpoint in step with the region whenever parameters are loaded or updated.
		generateEndpointFromRegion();
	}

	/**
	 * When set, the region field is not offered in the field definitions.
	 */
	public void is3rdPartyFixed(boolean value) {
		is3rdPartyFixed = value;
	}

	public void update(ArchiveParameters params) {
		super.update(params);
		generateEndpointFromRegion();
	}


	public void setRegionName(String regionName) {
		params.put(getParamName(PARAM_REGION_NAME), regionName);
		generateEndpointFromRegion();
	}

	public String getRegionName() {
		return getString(getParamName(PARAM_REGION_NAME), "");
	}

	public void setBucketName(String bucketName) {
		params.put(getParamName(PARAM_BUCKET_NAME), bucketName);
	}

	public String getBucketName() {
		return getString(getParamName(PARAM_BUCKET_NAME), "");
	}

	@Override
	public String getGrouping() {
		return getBucketName();
	}

	public void setEndpoint(String endpoint) {
		params.put(getParamName(PARAM_ENDPOINT), endpoint);
	}

	public String getEndpoint() {
		return getString(getParamName(PARAM_ENDPOINT), "");
	}

	public String getLocation() {
		// A full location needs a service name, a bucket, and either a region or an endpoint;
		// otherwise only the service type is returned.
		if (params.containsKey(getParamName("serviceName"))
				&& (params.containsKey(getParamName(PARAM_REGION_NAME)) || params.containsKey(getParamName(PARAM_ENDPOINT)))
				&& params.containsKey(getParamName(PARAM_BUCKET_NAME))) {
			return getEndpoint() + "/" + getBucketName() + "/" + getObjectId();

		} else {
			return getServiceType();
		}
	}

	@Override
	public void setParamsForRestore(ArchiveParameters paramsIn) {
		super.setParamsForRestore(paramsIn);
		S3Parameters s3ParamsIn = (S3Parameters) paramsIn;

		// Region goes first because setting it regenerates the endpoint; the source's stored
		// endpoint is then copied over it.
		setRegionName(s3ParamsIn.getRegionName());
		setEndpoint(s3ParamsIn.getEndpoint());
		setBucketName(s3ParamsIn.getBucketName());
	}

	/**
	 * Return a {@link List} of field definitions for generating screen components to configure a file for archiving.
	 */
	@Override
	public List<JSONObject> getFieldDefinitionValues() {
		List<JSONObject> jsonFieldDefinitions = super.getFieldDefinitionValues();

		String namePrefix = getFieldDefinitionNamePrefix();

		// Insert the service specific definitions at fixed positions among the base class definitions.
		if (!is3rdPartyFixed) {
			// Inserting at fixed indexes needs enough entries: the base list must hold at least
			// four definitions, or five when the region is left out, or IndexOutOfBoundsException
			// is thrown.
			jsonFieldDefinitions.add(4, getFieldDefinitionValues(getParamName(PARAM_REGION_NAME),
					namePrefix + " Region", getServiceName() + " archive region", "text"));
		}
		jsonFieldDefinitions.add(5, getFieldDefinitionValues(getParamName(PARAM_ENDPOINT),
				namePrefix + " Endpoint", getServiceName() + " archive endpoint", "text"));
		jsonFieldDefinitions.add(6, getFieldDefinitionValues(getParamName(PARAM_BUCKET_NAME),
				namePrefix + " Bucket Name", getServiceName() + " archive bucket", "text"));

		return jsonFieldDefinitions;
	}

	private void generateEndpointFromRegion() {
		if (params.containsKey(getParamName(PARAM_REGION_NAME)) && ! getRegionName().isEmpty()) {
			String endpoint = "https://s3-" + getRegionName() + ".amazonaws.com";
			setEndpoint(endpoint);
		}
	}

	/**
	 * Update the {@link ArchiveParameters} from the passed archive status elements (service name, container,
	 * location and date).
	 */
	public void updateFromArchiveStatusElements(String serviceName, String container, String location, String date) {
		// If the passed parameters don't relate to this file, just ignore them.
		if (! serviceName.equals(getServiceName())) {
			return;
		}

		String endpoint, objectId, fullLocation = location;
		if (container == null || container.isEmpty()) {
			// No container given, so take the endpoint, bucket and key from the location.
			endpoint = "";
			if (location.startsWith("http://")) {
				endpoint = "http://";
			} else if (location.startsWith("https://")) {
				endpoint = "https://";
			}
			location = location.substring(endpoint.length());
			endpoint += location.substring(0, location.indexOf("/"));
			location = location.substring(location.indexOf("/") + 1);
			container = location.substring(0, location.indexOf("/"));
			objectId = location.substring(location.indexOf("/") + 1);
		} else {
			String [] locationParts = location.split("/" + container + "/");
			endpoint = locationParts[0];
			objectId = locationParts[1];
		}
		// The region is read from a regional endpoint host, "s3-<region>" or "s3.<region>".
		String regionName = endpoint.matches("https?://s3[-.][^.]+\\.amazonaws\\.com") ? endpoint.replaceFirst("https?://s3[-.]([^.]+)\\..*", "$1") : "";

		if (! container.isEmpty()) {
			setBucketName(container);
		}
		// setRegionName regenerates the endpoint from the region, so setEndpoint must come after
		// it or the parsed endpoint would be replaced.
		setRegionName(regionName);
		setEndpoint(endpoint);

		// The full location passed in is stored, in both branches.
		setLocation(fullLocation);
		setObjectId(objectId);
		setBatchId("");
		setDateLastArchived(date);

		// A file found on the archive counts as archived at least once, and higher counts are
		// kept.
		if (getNumArchives() == 0) {
			setNumArchives(1);
		}
	}

	public List<String> getMissingParamsToFindOnArchive() {
		List<String> missing = new ArrayList<>();

		if (getObjectId().isEmpty()) {
			missing.add("archive key");
		}
		if (getBucketName().isEmpty()) {
			missing.add("bucket name");
		}
		return missing;
	}

	public void setGrouping(String grouping) {
		setBucketName(grouping);
	}

}
