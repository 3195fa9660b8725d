/*
 * Stand-in for the member's web service (CISService), which can't be had here. It answers the
 * endpoints the app calls with JSON worked out from the request and from a data file of members,
 * their users, service types and requests (stubs/cis-data.json); device tokens, submitted requests
 * and photos are kept in memory. Start it alone with: java ... cisservice.CisServer [port] [data file]
 */
package cisservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CisServer {

    private static final String[] MEMBERSHIP_KEYS = {"member_url", "member_url_inspections",
            "member_url_executive", "member_url_web_services", "member_url_photo"};
    private static final String[] LOGIN_KEYS = {"member_key", "member_id", "member_name", "employee_id",
            "employee_name", "default_module", "photo", "crew_id", "city", "state", "member_latitude",
            "member_longitude"};

    /** Device tokens by "member_key/user_code". */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Submitted requests by rec_id, as the app posted them. */
    public final Map<String, JSONObject> requests = new ConcurrentHashMap<>();
    /** Photo bytes by "rec_id/file_name". */
    public final Map<String, byte[]> photos = new ConcurrentHashMap<>();
    /** The last body that each endpoint was sent. */
    public final Map<String, JSONObject> received = new ConcurrentHashMap<>();

    private final JSONObject members;
    private final HttpServer server;
    private final AtomicInteger lastRecId = new AtomicInteger(1000);

    public CisServer(String dataFile, int port) throws IOException, JSONException {
        members = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8))
                .getJSONObject("members");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        CisServer cis = new CisServer(args.length > 1 ? args[1] : "stubs/cis-data.json",
                args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("CISService stand-in; membership URL: " + cis.membershipUrl());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** What the app's hipertrack.membership_url setting takes to use this server. */
    public String membershipUrl() {
        return url() + "hwServices/CISService.svc/MobileRegistration";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        try {
            if (path.startsWith("/photos/")) {
                body = photos.get(path.substring("/photos/".length()));
            } else {
                JSONObject in = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String endpoint = path.substring(path.lastIndexOf('/') + 1);
                received.put(endpoint, in);
                Object out = answer(endpoint, in);
                body = out == null ? null : out.toString().getBytes(StandardCharsets.UTF_8);
            }
            if (body == null) {
                status = 404;
                body = "{}".getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            status = 400;
            body = JSONObject.quote(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", path.startsWith("/photos/") && status == 200 ? "image/jpeg" : "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object answer(String endpoint, JSONObject in) throws JSONException {
        JSONObject member = memberByKey(in.optString("member_key"));
        JSONObject user = member == null ? null : member.getJSONObject("users").optJSONObject(in.optString("user_code"));
        JSONObject out = new JSONObject();
        switch (endpoint) {
            case "MobileRegistration": {
                boolean known = members.has(in.optString("member_code"));
                for (String key : MEMBERSHIP_KEYS) {
                    out.put(key, known ? url() : "");
                }
                return out.put("return_message", known ? "success" : "Member not found.");
            }
            case "LoginDetail": {
                member = members.optJSONObject(in.optString("member_code"));
                user = member == null ? null : member.getJSONObject("users").optJSONObject(in.optString("user_code"));
                boolean valid = user != null && user.getString("password").equals(in.optString("password"));
                for (String key : LOGIN_KEYS) {
                    out.put(key, !valid ? "" : user.has(key) ? user.getString(key) : member.getString(key));
                }
                return out.put("return_message", valid ? "success" : "Invalid user ID or password.");
            }
            case "UserDefaultValues":
                return user == null ? new JSONArray() : user.getJSONArray("defaults");
            case "UpdateZalvoVikCitizenDeviceID":
                if (user == null || in.optString("token").isEmpty()) {
                    return out.put("return_message", "Unknown user or no token.");
                }
                tokens.put(in.getString("member_key") + "/" + in.getString("user_code"), in.getString("token"));
                return out.put("return_message", "success");
            case "GetServiceTypes":
                return member == null ? new JSONArray() : member.getJSONArray("service_types");
            case "GetTaskByServiceTypeCRM": {
                JSONArray tasks = new JSONArray();
                String serviceType = in.optString("service_type");
                for (int i = 0; member != null && i < member.getJSONArray("tasks").length(); i++) {
                    JSONObject task = member.getJSONArray("tasks").getJSONObject(i);
                    if (serviceType.isEmpty() || serviceType.equals(task.getString("service_type"))) {
                        tasks.put(task);
                    }
                }
                return tasks;
            }
            case "GPSTracker": {
                JSONObject task = member == null ? null : taskByCode(member, in.optString("TaskID"));
                if (task == null) {
                    return out.put("return_message", member == null ? "Unknown member." : "Unknown request type.").put("rec_id", "");
                }
                String recId = String.valueOf(lastRecId.incrementAndGet());
                requests.put(recId, new JSONObject(in.toString()).put("rec_id", recId).put("task_desc", task.getString("task_desc")));
                return out.put("return_message", "Thank you. Your request #" + recId + " has been received.").put("rec_id", recId);
            }
            case "WSUploadForm.aspx": {
                JSONObject request = requests.get(in.optString("rec_id"));
                if (request == null || !request.getString("member_key").equals(in.optString("member_key"))) {
                    return out.put("return_message", "Unknown request.").put("image_url", "");
                }
                String name = in.getString("rec_id") + "/" + in.getString("file_name");
                photos.put(name, Base64.getMimeDecoder().decode(in.getString("file_data")));
                return out.put("return_message", "success").put("image_url", url() + "photos/" + name);
            }
            case "GetLocateDetail": {
                JSONObject request = requests.get(in.optString("member_request_filter"));
                JSONArray details = new JSONArray();
                if (request != null && request.getString("member_key").equals(in.optString("member_key"))) {
                    details.put(out.put("return_code_label", "Request #").put("return_code", request.getString("rec_id"))
                            .put("job_code", request.getString("TaskID"))
                            .put("return_description_label", "Address: ").put("return_description", request.optString("Address"))
                            .put("return_description3_label", request.getString("task_desc") + ": ")
                            .put("return_description3", request.optString("comments")));
                }
                return details;
            }
            default:
                return null;
        }
    }

    private JSONObject memberByKey(String memberKey) throws JSONException {
        for (Iterator<String> codes = members.keys(); codes.hasNext(); ) {
            JSONObject member = members.getJSONObject(codes.next());
            if (member.getString("member_key").equals(memberKey)) {
                return member;
            }
        }
        return null;
    }

    private static JSONObject taskByCode(JSONObject member, String taskCode) throws JSONException {
        JSONArray tasks = member.getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            if (tasks.getJSONObject(i).getString("task_code").equals(taskCode)) {
                return tasks.getJSONObject(i);
            }
        }
        return null;
    }
}
