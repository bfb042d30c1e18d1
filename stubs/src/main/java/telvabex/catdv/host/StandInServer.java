// Stand-in for the host media server (not the real server), used to run and test the plug-ins:
// in-memory data answering the REST subset the plug-ins call in-process, plus notification routing.
package telvabex.catdv.host;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.NotificationListener;

/**
 * In-memory stand-in server. Records are JSON-like maps (document order kept, integers as Long);
 * every reply and every getter hands out copies. REST calls are serialised on this object.
 */
public class StandInServer {
    public static final String LICENCE_REFUSAL =
            "The stand-in host has no licence server and refuses every licence";

    private static final Object[][] CLIP_TYPES = {
            {10L, "Movie", "clip"}, {30L, "Metaclip", "metaclip"},
            {40L, "Directory", "Directory"}, {60L, "Image Sequence Lite", "Image Sequence Lite"}};
    private static final Pattern CRITERION = Pattern.compile("(\\D+)(\\d+)");
    private static final Pattern PERIOD = Pattern.compile("(\\d+)\\s*([smhdw]?)");

    @SuppressWarnings("rawtypes")
    private static final ContainerFactory ORDERED = new ContainerFactory() {
        public Map createObjectContainer() {
            return new LinkedHashMap();
        }

        public List creatArrayContainer() {
            return new ArrayList();
        }
    };

    private record Registration(List<Map<String, Object>> filters, NotificationListener listener) {
    }

    private static class RestError extends Exception {
        final String status;

        RestError(String status, String message) {
            super(message);
            this.status = status;
        }
    }

    // Tables: services, jobs, results, clips, media, mediastores, fieldgroups, fields, panelsets, panels.
    private final Map<String, TreeMap<Long, Map<String, Object>>> tables = new HashMap<>();
    private final Map<String, Long> lastIDs = new HashMap<>();
    private final List<Registration> listeners = new CopyOnWriteArrayList<>();

    // ---------------------------------------------------------------------------------------
    // REST

    /**
     * Answers one REST call: queryString is the path after the API root with its query string,
     * e.g. "/jobs/12?reassignFromService=x"; returns the envelope {"status":"OK","data":...} or
     * {"status":"ERROR"|"MODIFIED","errorMessage":...}.
     */
    public synchronized String callRESTAPI(String method, String queryString, String jsonPostData) {
        Map<String, Object> reply = new LinkedHashMap<>();
        try {
            Object body = jsonPostData == null || jsonPostData.isBlank() ? null : parse(jsonPostData);
            int q = queryString.indexOf('?');
            List<String> path = new ArrayList<>();
            for (String s : (q < 0 ? queryString : queryString.substring(0, q)).split("/")) {
                if (!s.isEmpty()) {
                    path.add(s);
                }
            }
            Object data = route(method.toUpperCase(), path, queryParams(q < 0 ? "" : queryString.substring(q + 1)), body);
            reply.put("status", "OK");
            reply.put("data", data);
        } catch (RestError e) {
            reply.put("status", e.status);
            reply.put("errorMessage", e.getMessage());
        } catch (Exception e) {
            reply.put("status", "ERROR");
            reply.put("errorMessage", e.toString());
        }
        return JSONValue.toJSONString(reply);
    }

    @SuppressWarnings("unchecked")
    private Object route(String method, List<String> p, Map<String, String> q, Object body) throws Exception {
        if (method.equals("GET") && p.size() == 3 && p.get(0).equals("info") && p.get(1).equals("restApiLicence")) {
            return map("valid", false, "error", LICENCE_REFUSAL);
        }
        String key = method + " " + String.join("/", p.stream().map(s -> s.matches("\\d+") ? "#" : s).toList());
        long id = p.size() > 1 && p.get(1).matches("\\d+") ? Long.parseLong(p.get(1)) : 0;
        long sub = p.size() > 3 && p.get(3).matches("\\d+") ? Long.parseLong(p.get(3)) : 0;
        Map<String, Object> in = body instanceof Map ? (Map<String, Object>) body : new LinkedHashMap<>();
        switch (key) {
            case "GET info/clipTypes": {
                List<Object> types = new ArrayList<>();
                for (Object[] t : CLIP_TYPES) {
                    types.add(map("ID", t[0], "name", t[1]));
                }
                return types;
            }
            case "GET users/#":
                return map("ID", id, "name", "user" + id);

            case "GET services":
                return copy(table("services").values().stream()
                        .filter(s -> !q.containsKey("serviceUID") || q.get("serviceUID").equals(s.get("serviceUID")))
                        .toList());
            case "POST services": {
                if (findService((String) in.get("serviceUID")) != null) {
                    throw new RestError("ERROR", "A service with UID '" + in.get("serviceUID") + "' already exists");
                }
                in.put("createdDate", now());
                in.put("lastModifiedDate", now());
                return copy(insert("services", in));
            }
            case "PUT services/#": {
                Map<String, Object> service = get("services", id);
                mergeTopLevel(service, in);
                service.put("lastModifiedDate", now());
                return copy(service);
            }

            case "GET jobs":
                return findJobs(q);
            case "POST jobs": {
                in.putIfAbsent("createdDate", now());
                in.put("lastModifiedDate", now());
                in.putIfAbsent("priority", 1L);
                if (in.get("data") == null) {
                    in.put("data", new LinkedHashMap<>());
                }
                return copy(insert("jobs", in));
            }
            case "GET jobs/#":
                return copy(get("jobs", id));
            case "PUT jobs/#":
                return updateJob(id, in, q);
            case "DELETE jobs/#":
                get("jobs", id);
                table("results").values().removeIf(r -> asLong(r.get("jobID")) == id);
                return remove("jobs", id) != null;
            case "POST jobs/#/results": {
                get("jobs", id);
                in.put("jobID", id);
                in.putIfAbsent("createdDate", now());
                return copy(insert("results", in));
            }
            case "GET jobs/#/results":
                return copy(table("results").values().stream().filter(r -> asLong(r.get("jobID")) == id).toList());

            case "GET clips":
                return map("items", filterClips(q.getOrDefault("filter", "")).stream().map(this::renderClip).toList());
            case "GET clips/#":
                return renderClip(get("clips", id));
            case "GET clips/#/members": {
                List<Object> members = new ArrayList<>();
                for (Map<String, Object> m : liteMembers(get("clips", id))) {
                    members.add(map("clipID", id, "memberIndex", (long) members.size(), "name", m.get("name")));
                }
                return members;
            }
            case "GET clips/#/members/#":
                return renderLiteMember(get("clips", id), (int) sub);
            case "PUT clips/#/members/#": {
                Map<String, Object> fields = (Map<String, Object>) liteMember(get("clips", id), (int) sub).get("fields");
                Object sent = in.containsKey("fields") ? in.get("fields") : in.get("metadata");
                if (sent instanceof Map) {
                    mergeStrings(fields, (Map<String, Object>) sent);
                }
                return 1L;
            }
            case "PUT sourcemedia/#":
                return updateSourceMedia(id, in);

            case "GET mediastores":
                return copy(new ArrayList<>(table("mediastores").values()));
            case "GET fieldgroups":
                return copy(new ArrayList<>(table("fieldgroups").values()));
            case "POST fieldgroups":
                return insert("fieldgroups", in).get("ID");
            case "GET fields": {
                String prefix = q.getOrDefault("filter", "");
                return map("items", copy(table("fields").values().stream()
                        .filter(f -> String.valueOf(f.get("identifier")).startsWith(prefix)).toList()));
            }
            case "GET fields/#":
                return copy(get("fields", id));
            case "POST fields":
                return insert("fields", in).get("ID");
            case "GET panelsets":
                return copy(new ArrayList<>(table("panelsets").values()));
            case "POST panelsets":
                return insert("panelsets", in).get("ID");
            case "GET panels":
                return copy(new ArrayList<>(table("panels").values()));
            case "GET panels/#":
                return copy(get("panels", id));
            case "POST panels":
                if (!(in.get("fields") instanceof List)) {
                    in.put("fields", new ArrayList<>());
                }
                return insert("panels", in).get("ID");
            case "GET panels/#/fields":
                return copy(get("panels", id).get("fields"));
            case "PUT panels/#/fields":
                get("panels", id).put("fields", body instanceof List ? body : new ArrayList<>());
                return id;
            default:
                throw new RestError("ERROR", "The stand-in host does not support " + method + " /" + String.join("/", p));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Jobs

    /** /jobs?queries=N&<field>N=..&sortByN=..&sortDirN=..&newerN=..&skip=..&take=..: queries concatenated, duplicates dropped. */
    private Map<String, Object> findJobs(Map<String, String> q) {
        Map<Integer, Map<String, String>> criteria = new TreeMap<>();
        for (Map.Entry<String, String> e : q.entrySet()) {
            Matcher m = CRITERION.matcher(e.getKey());
            if (m.matches()) {
                criteria.computeIfAbsent(Integer.parseInt(m.group(2)), k -> new LinkedHashMap<>()).put(m.group(1), e.getValue());
            }
        }
        List<Map<String, Object>> jobs = new ArrayList<>(table("jobs").values());
        List<Map<String, Object>> found = new ArrayList<>();
        if (!q.containsKey("queries")) {
            found.addAll(jobs);
        }
        Set<Object> seen = new HashSet<>();
        int count = Integer.parseInt(q.getOrDefault("queries", "0"));
        for (int n = 1; n <= count; n++) {
            Map<String, String> c = criteria.getOrDefault(n, Map.of());
            for (Map<String, Object> job : jobs.stream().filter(j -> jobMatches(j, c)).sorted(jobOrder(c)).toList()) {
                if (seen.add(job.get("ID"))) {
                    found.add(job);
                }
            }
        }
        long skip = q.containsKey("skip") ? Long.parseLong(q.get("skip")) : 0;
        long take = q.containsKey("take") ? Long.parseLong(q.get("take")) : Long.MAX_VALUE;
        return map("items", copy(found.stream().skip(Math.max(0, skip)).limit(Math.max(0, take)).toList()),
                "totalItems", (long) found.size());
    }

    private static boolean jobMatches(Map<String, Object> job, Map<String, String> criteria) {
        for (Map.Entry<String, String> c : criteria.entrySet()) {
            String field = c.getKey();
            String value = c.getValue();
            Object actual = job.get(field);
            if (field.equals("sortBy") || field.equals("sortDir")) {
                continue;
            } else if (field.equals("newer")) {
                Matcher m = PERIOD.matcher(value.trim());
                if (m.matches()) {
                    long unit = switch (m.group(2)) {
                        case "s" -> 1000L;
                        case "m" -> 60_000L;
                        case "h" -> 3_600_000L;
                        case "w" -> 7 * 86_400_000L;
                        default -> 86_400_000L;
                    };
                    if (asLong(job.get("lastModifiedDate")) < now() - Long.parseLong(m.group(1)) * unit) {
                        return false;
                    }
                }
            } else if (value.equals("null")) {
                if (actual != null && !"".equals(actual) && !(actual instanceof Number && ((Number) actual).longValue() == 0)) {
                    return false;
                }
            } else if (actual == null || !(actual instanceof Number ? sameValue(actual, parseNumber(value)) : actual.toString().equals(value))) {
                return false;
            }
        }
        return true;
    }

    private static Comparator<Map<String, Object>> jobOrder(Map<String, String> criteria) {
        Comparator<Map<String, Object>> order = (a, b) -> 0;
        String[] keys = criteria.getOrDefault("sortBy", "").split(",");
        String[] dirs = criteria.getOrDefault("sortDir", "").split(",");
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i].trim();
            if (!key.isEmpty()) {
                Comparator<Map<String, Object>> c = (a, b) -> compareValues(a.get(key), b.get(key));
                order = order.thenComparing(i < dirs.length && dirs[i].trim().equalsIgnoreCase("DESC") ? c.reversed() : c);
            }
        }
        return order;
    }

    /** PUT /jobs/{id}: merges top-level fields ("data" replaced whole); allocation clash answers MODIFIED. */
    private Map<String, Object> updateJob(long id, Map<String, Object> in, Map<String, String> q) throws RestError {
        Map<String, Object> job = get("jobs", id);
        Object allocated = job.get("allocatedToService");
        Object wanted = in.get("allocatedToService");
        if (!isEmpty(wanted) && !isEmpty(allocated) && !wanted.equals(allocated)) {
            throw new RestError("MODIFIED", "Job " + id + " is already allocated to service '" + allocated + "'");
        }
        mergeTopLevel(job, in);
        if (q.containsKey("reassignFromService")) {
            job.put("allocatedToService", null);
        }
        if (!Objects.equals(allocated, job.get("allocatedToService"))) {
            job.put("allocatedDate", isEmpty(job.get("allocatedToService")) ? null : now());
        }
        if (job.get("data") == null) {
            job.put("data", new LinkedHashMap<>());
        }
        if (!in.containsKey("lastModifiedDate")) {
            job.put("lastModifiedDate", now());
        }
        return copy(job);
    }

    // ---------------------------------------------------------------------------------------
    // Clips and source media

    /**
     * The clip filter text of the project's ClipQuery: clauses "and((field)operation(value))", all of
     * which must hold; the two the plug-ins build are (clip.id)isOneOf(1,2,3) and (media.filePath)eq(path).
     */
    private List<Map<String, Object>> filterClips(String filter) throws RestError {
        List<String[]> terms = new ArrayList<>();
        if (!filter.isEmpty()) {
            if (!filter.startsWith("and((") || !filter.endsWith("))")) {
                throw new RestError("ERROR", "The stand-in host cannot read the clip filter '" + filter + "'");
            }
            for (String clause : filter.substring(5, filter.length() - 2).split(Pattern.quote("))and(("), -1)) {
                int close = clause.indexOf(')');
                int open = close < 0 ? -1 : clause.indexOf('(', close);
                if (open < 0) {
                    throw new RestError("ERROR", "The stand-in host cannot read the clip filter '" + filter + "'");
                }
                terms.add(new String[] {clause.substring(0, close) + " " + clause.substring(close + 1, open), clause.substring(open + 1)});
            }
        }
        List<Map<String, Object>> clips = new ArrayList<>();
        for (Map<String, Object> clip : table("clips").values()) {
            boolean all = true;
            for (String[] term : terms) {
                if (term[0].equals("clip.id isOneOf")) {
                    all &= Arrays.stream(term[1].split(",")).anyMatch(s -> s.trim().equals(String.valueOf(clip.get("ID"))));
                } else if (term[0].equals("media.filePath eq")) {
                    all &= containsPath(clip, term[1]);
                } else {
                    throw new RestError("ERROR", "The stand-in host does not support the clip filter term '" + term[0] + "'");
                }
            }
            if (all) {
                clips.add(clip);
            }
        }
        return clips;
    }

    /** Whether the clip's own media or a (nested) metaclip member's media has this path. */
    @SuppressWarnings("unchecked")
    private boolean containsPath(Map<String, Object> clip, String path) {
        if (!path.isEmpty() && path.equals(table("media").get(asLong(clip.get("sourceMediaID"))).get("filePath"))) {
            return true;
        }
        for (Object memberID : (List<Object>) clip.getOrDefault("memberIDs", List.of())) {
            if (containsPath(table("clips").get(asLong(memberID)), path)) {
                return true;
            }
        }
        return false;
    }

    /** Clip JSON with "media" and, for metaclips, "members" as full clip objects. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> renderClip(Map<String, Object> clip) {
        Map<String, Object> json = copyMap(clip);
        json.remove("memberIDs");
        json.remove("liteMembers");
        json.put("media", copy(table("media").get(asLong(clip.get("sourceMediaID")))));
        if (clip.get("memberIDs") != null) {
            List<Object> members = new ArrayList<>();
            for (Object memberID : (List<Object>) clip.get("memberIDs")) {
                members.add(renderClip(table("clips").get(asLong(memberID))));
            }
            json.put("members", members);
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> liteMembers(Map<String, Object> clip) {
        return (List<Map<String, Object>>) clip.getOrDefault("liteMembers", List.of());
    }

    private static Map<String, Object> liteMember(Map<String, Object> clip, int index) throws RestError {
        List<Map<String, Object>> members = liteMembers(clip);
        if (index < 0 || index >= members.size()) {
            throw new RestError("ERROR", "Not found: member " + index + " of clip " + clip.get("ID"));
        }
        return members.get(index);
    }

    private Map<String, Object> renderLiteMember(Map<String, Object> clip, int index) throws RestError {
        Map<String, Object> member = liteMember(clip, index);
        String parentPath = (String) table("media").get(asLong(clip.get("sourceMediaID"))).get("filePath");
        return map("clipID", clip.get("ID"), "memberIndex", (long) index, "name", member.get("name"),
                "media", map("filePath", parentPath + File.separator + member.get("name"), "metadata", copy(member.get("fields"))));
    }

    /** PUT /sourcemedia/{id}: seqNo check (MODIFIED), metadata merged per key, seqNo+1. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> updateSourceMedia(long id, Map<String, Object> in) throws RestError {
        Map<String, Object> media = get("media", id);
        if (in.containsKey("seqNo") && asLong(in.get("seqNo")) != asLong(media.get("seqNo"))) {
            throw new RestError("MODIFIED", "Source media " + id + " was modified (seqNo " + media.get("seqNo") + ")");
        }
        if (in.get("metadata") instanceof Map) {
            mergeStrings((Map<String, Object>) media.get("metadata"), (Map<String, Object>) in.get("metadata"));
        }
        if (in.containsKey("archiveStatus")) {
            media.put("archiveStatus", in.get("archiveStatus"));
        }
        media.put("seqNo", asLong(media.get("seqNo")) + 1);
        return copy(media);
    }

    /** Per-key merge; a null removes the key, a non-string value is stored as its JSON text. */
    private static void mergeStrings(Map<String, Object> target, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() == null) {
                target.remove(e.getKey());
            } else {
                target.put(e.getKey(), e.getValue() instanceof String ? e.getValue() : JSONValue.toJSONString(e.getValue()));
            }
        }
    }

    private long newClip(String name, String filePath, int typeID, List<Long> memberIDs, List<String> liteNames) {
        if (memberIDs != null && typeID != 40 && typeID != 60) {
            typeID = 30;
        }
        Map<String, Object> clip = new LinkedHashMap<>();
        clip.put("name", name);
        clip.put("catalogID", 1L);
        clip.put("typeID", (long) typeID);
        clip.put("type", typeText(typeID, 2));
        clip.put("typeName", typeText(typeID, 1));
        clip.put("sourceMediaID", sourceMediaFor(filePath == null ? "" : filePath));
        if (typeID == 30) {
            clip.put("memberIDs", new ArrayList<>(memberIDs == null ? List.of() : memberIDs));
        }
        if (typeID == 40 || typeID == 60) {
            if (liteNames == null) {
                String[] files = filePath == null ? null : new File(filePath).list((dir, n) -> new File(dir, n).isFile());
                liteNames = files == null ? List.of() : Arrays.stream(files).sorted().toList();
            }
            List<Object> members = new ArrayList<>();
            for (String n : liteNames) {
                members.add(map("name", n, "fields", new LinkedHashMap<>()));
            }
            clip.put("liteMembers", members);
        }
        return asLong(insert("clips", clip).get("ID"));
    }

    /** The source media of this path (shared by clips of the same file), created when new. */
    private long sourceMediaFor(String filePath) {
        for (Map<String, Object> media : table("media").values()) {
            if (!filePath.isEmpty() && filePath.equals(media.get("filePath"))) {
                return asLong(media.get("ID"));
            }
        }
        File file = new File(filePath);
        long size = file.length();
        File[] files = file.listFiles(File::isFile);
        if (files != null) {
            size = Arrays.stream(files).mapToLong(File::length).sum();
        }
        Map<String, Object> media = map("seqNo", 1L, "filePath", filePath, "fileSize", size);
        if (file.exists()) {
            media.put("modifiedDate", file.lastModified());
        }
        media.put("metadata", new LinkedHashMap<>());
        return asLong(insert("media", media).get("ID"));
    }

    private static String typeText(int typeID, int column) {
        for (Object[] t : CLIP_TYPES) {
            if (asLong(t[0]) == typeID) {
                return (String) t[column];
            }
        }
        return column == 1 ? "Clip" : "clip";
    }

    // ---------------------------------------------------------------------------------------
    // Public helpers for tests and the start program

    /** Adds a clip of an ordinary file (typeID 10) with its source media; returns the clip ID. */
    public synchronized int addClip(String name, String filePath) {
        return (int) newClip(name, filePath, 10, null, null);
    }

    /** Adds a clip of the given type; typeID 40 (Directory) or 60 (Image Sequence Lite) lists the directory's files as lite members. */
    public synchronized int addClip(String name, String filePath, int typeID) {
        return (int) newClip(name, filePath, typeID, null, null);
    }

    /**
     * Loads clips from a JSON array of {"name", "filePath", ["typeID" | "type"], ["members"]}; relative
     * paths are taken from the file's folder; "members" = names of clips listed earlier (metaclip) or
     * member file names (typeID 40/60). Returns the host clips in file order.
     */
    @SuppressWarnings("unchecked")
    public synchronized List<Clip> loadClips(File jsonFile) throws IOException {
        Object parsed;
        try {
            parsed = parse(Files.readString(jsonFile.toPath()));
        } catch (ParseException e) {
            throw new IOException("Invalid JSON in " + jsonFile + ": " + e, e);
        }
        if (!(parsed instanceof List)) {
            throw new IOException(jsonFile + " must hold a JSON array of clips");
        }
        Map<String, Long> byName = new HashMap<>();
        List<Clip> clips = new ArrayList<>();
        for (Object o : (List<Object>) parsed) {
            Map<String, Object> entry = (Map<String, Object>) o;
            String name = String.valueOf(entry.get("name"));
            String path = (String) entry.get("filePath");
            if (path != null && !path.isEmpty() && !new File(path).isAbsolute()) {
                path = new File(jsonFile.getAbsoluteFile().getParentFile(), path).getPath();
            }
            int typeID = entry.get("typeID") instanceof Number ? ((Number) entry.get("typeID")).intValue() : 10;
            for (Object[] t : CLIP_TYPES) {
                if (t[1].toString().equalsIgnoreCase(String.valueOf(entry.get("type")))
                        || t[2].toString().equalsIgnoreCase(String.valueOf(entry.get("type")))) {
                    typeID = (int) asLong(t[0]);
                }
            }
            List<String> members = (List<String>) entry.get("members");
            List<Long> memberIDs = null;
            if (members != null && typeID != 40 && typeID != 60) {
                memberIDs = new ArrayList<>();
                for (String member : members) {
                    if (!byName.containsKey(member)) {
                        throw new IOException("Metaclip '" + name + "': no clip named '" + member + "' listed before it");
                    }
                    memberIDs.add(byName.get(member));
                }
                members = null;
            }
            long id = newClip(name, path, typeID, memberIDs, members);
            byName.put(name, id);
            clips.add(getClip((int) id));
        }
        return clips;
    }

    /** The host clip object (snapshot) for a clip ID, or null. */
    @SuppressWarnings("unchecked")
    public synchronized Clip getClip(int id) {
        Map<String, Object> clip = table("clips").get((long) id);
        if (clip == null) {
            return null;
        }
        Map<String, Object> media = table("media").get(asLong(clip.get("sourceMediaID")));
        List<Clip> members = new ArrayList<>();
        for (Object memberID : (List<Object>) clip.getOrDefault("memberIDs", List.of())) {
            members.add(getClip((int) asLong(memberID)));
        }
        return new StandInClip(id, (String) clip.get("name"), (int) asLong(clip.get("typeID")), (String) clip.get("type"),
                (int) asLong(media.get("ID")), (String) media.get("filePath"), (String) media.get("archiveStatus"),
                (Map<String, Object>) media.get("metadata"), members.toArray(new Clip[0]));
    }

    /** The metadata of the clip's source media (copy), or null if there is no such clip. */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> getSourceMediaMetadata(int clipID) {
        Map<String, Object> clip = table("clips").get((long) clipID);
        return clip == null ? null : (Map<String, Object>) copy(table("media").get(asLong(clip.get("sourceMediaID"))).get("metadata"));
    }

    /** All jobs in ID order (copies). */
    public synchronized List<Map<String, Object>> getJobs() {
        return copy(new ArrayList<>(table("jobs").values()));
    }

    /** One job (copy), or null. */
    public synchronized Map<String, Object> getJob(int id) {
        return copy(table("jobs").get((long) id));
    }

    /** The results of a job in ID order (copies). */
    public synchronized List<Map<String, Object>> getJobResults(int jobID) {
        return copy(table("results").values().stream().filter(r -> asLong(r.get("jobID")) == jobID).toList());
    }

    /** The service record of this serviceUID (copy), or null. */
    public synchronized Map<String, Object> getService(String serviceUID) {
        return copy(findService(serviceUID));
    }

    // ---------------------------------------------------------------------------------------
    // Notifications

    /** Registers (or replaces, or with null filters removes) the listener's filters. */
    public void setNotificationListener(List<Map<String, Object>> filters, NotificationListener listener) {
        listeners.removeIf(r -> r.listener() == listener);
        if (filters != null && listener != null) {
            listeners.add(new Registration(new ArrayList<>(filters), listener));
        }
    }

    /** Delivers to every listener one of whose filters matches (each filter key present with an equal value). */
    public void sendNotification(Map<String, Object> details) {
        for (Registration r : listeners) {
            boolean match = r.filters().stream().anyMatch(f -> f.entrySet().stream()
                    .allMatch(e -> details.containsKey(e.getKey()) && sameValue(e.getValue(), details.get(e.getKey()))));
            if (match) {
                try {
                    r.listener().onNotification(details);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Small helpers

    private TreeMap<Long, Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new TreeMap<>());
    }

    private Map<String, Object> get(String table, long id) throws RestError {
        Map<String, Object> record = table(table).get(id);
        if (record == null) {
            throw new RestError("ERROR", "Not found: " + table + " " + id);
        }
        return record;
    }

    private Map<String, Object> insert(String table, Map<String, Object> record) {
        Map<String, Object> stored = withID(table, record);
        table(table).put(asLong(stored.get("ID")), stored);
        return stored;
    }

    private Map<String, Object> withID(String table, Map<String, Object> record) {
        Map<String, Object> stored = map("ID", lastIDs.merge(table, 1L, Long::sum));
        record.remove("ID");
        stored.putAll(copyMap(record));
        return stored;
    }

    private Map<String, Object> remove(String table, long id) {
        return table(table).remove(id);
    }

    private Map<String, Object> findService(String serviceUID) {
        return table("services").values().stream()
                .filter(s -> serviceUID != null && serviceUID.equals(s.get("serviceUID"))).findFirst().orElse(null);
    }

    private static void mergeTopLevel(Map<String, Object> record, Map<String, Object> in) {
        for (Map.Entry<String, Object> e : in.entrySet()) {
            if (!e.getKey().equals("ID")) {
                record.put(e.getKey(), copy(e.getValue()));
            }
        }
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    static Object parse(String text) throws ParseException {
        return new JSONParser().parse(text, ORDERED);
    }

    /** Deep copy through JSON text: integers come back as Long, maps keep their order. */
    @SuppressWarnings("unchecked")
    private static <T> T copy(T value) {
        try {
            return (T) parse(JSONValue.toJSONString(value));
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> copyMap(Map<String, ?> value) {
        return (Map<String, Object>) copy((Object) value);
    }

    /** The decoded parameters of a raw query string ("" or null for none). */
    static Map<String, String> queryParams(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String s : (query == null ? "" : query).split("&")) {
            int eq = s.indexOf('=');
            if (!s.isEmpty()) {
                params.put(decode(eq < 0 ? s : s.substring(0, eq)), eq < 0 ? "" : decode(s.substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    private static long asLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : value == null ? 0 : Long.parseLong(value.toString().trim());
    }

    private static Object parseNumber(String text) {
        try {
            return text.contains(".") ? (Object) Double.valueOf(text) : (Object) Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return text;
        }
    }

    /** Equality with numbers compared by value (Integer 1 equals Long 1). */
    private static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return compareValues(a, b) == 0;
        }
        return Objects.equals(a, b);
    }

    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            boolean integral = !(a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float);
            return integral ? Long.compare(((Number) a).longValue(), ((Number) b).longValue())
                    : Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a.toString().compareTo(b.toString());
    }
}
