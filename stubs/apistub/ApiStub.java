/*
 * Stand-in for the geocaching API v1, the one LiveV6 call the app makes (GetAPILimits) and the
 * OAuth 2 sign-in, written from the app's calls alone (utils/GcLiveApiNew, utils/GcLiveApi,
 * GcOAuth2API). It holds the signed-in user, geocaches with their logs, lists (pocket queries
 * "pq", the watch list "watch") and trackables in memory, loaded from a JSON data file at its
 * start ({"user":{...}, "users":[...], "geocaches":[...], "lists":[{"referenceCode","name",
 * "type","lastUpdatedDateUtc","geocaches":[codes]}], "trackables":[{..., "trackingNumber"}]}).
 *
 * Sign-in: GET /oauth/authorize.aspx sends the browser back to redirect_uri with a new code; POST
 * /token trades any authorization code for tokens, and a known refresh token for new ones.
 * API: every other request needs "Authorization: bearer <a token it gave>" (LiveV6 also takes
 * AccessToken=), else 401. Searches are computed over the data: q=location:[lat,lon]+radius:Nkm
 * (other terms are ignored), nearest first; lists page with take/skip (no take = all the rest);
 * fields=... keeps only the named top-level fields. Logs, drafts, log images and trackable logs
 * sent to it are stored in the data and get new reference codes (GL/LD/TL + hex).
 *
 * Start: java -cp <classes, nanohttpd and android-all jars> apistub.ApiStub [port [dataFile]]
 * Tests: ApiStub api = ApiStub.start(0, file); api.url(); api.data; api.stop();
 * The app is pointed at it with the preference "liveServer" = api.url().
 */
package apistub;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

public class ApiStub extends NanoHTTPD {

	/** The data, changed by the requests. */
	public final JSONObject data;
	/** refresh token -> the access token issued with it */
	private final Map<String, String> tokens = new HashMap<>();
	private int nextId = 0x2000;

	private ApiStub(int port, String dataFile) throws IOException, JSONException {
		super("127.0.0.1", port);
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		for (String key : new String[]{"users", "geocaches", "lists", "trackables", "logdrafts"})
			if (!data.has(key))
				data.put(key, new JSONArray());
	}

	/** Starts the stand-in on 127.0.0.1 at port (0 = a free one) with the data of dataFile. */
	public static ApiStub start(int port, String dataFile) throws IOException, JSONException {
		ApiStub api = new ApiStub(port, dataFile);
		api.start(SOCKET_READ_TIMEOUT, true);
		return api;
	}

	public static void main(String[] args) throws Exception {
		ApiStub api = new ApiStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				args.length > 1 ? args[1] : "api-data.json");
		api.start(SOCKET_READ_TIMEOUT, false);
		System.out.println("Geocaching API stand-in: " + api.url());
	}

	/** The address to put in the app's "liveServer" preference. */
	public String url() {
		return "http://127.0.0.1:" + getListeningPort();
	}

	@Override
	public synchronized Response serve(IHTTPSession s) {
		try {
			String len = s.getHeaders().get("content-length");
			byte[] body = new byte[len == null ? 0 : Integer.parseInt(len)];
			new DataInputStream(s.getInputStream()).readFully(body);
			String path = s.getUri();
			Map<String, List<String>> p = s.getParameters();
			if (path.equals("/oauth/authorize.aspx")) {
				Response r = newFixedLengthResponse(Response.Status.FOUND, MIME_PLAINTEXT, "");
				// This stub signs in no user and drops the state parameter, unlike an OAuth 2
				// server, which returns state with the code when the request sends it.
				r.addHeader("Location", param(p, "redirect_uri", "") + "?code=" + UUID.randomUUID());
				return r;
			}
			if (path.equals("/token"))
				return token(form(new String(body, StandardCharsets.UTF_8)));
			String auth = s.getHeaders().get("authorization");
			String token = auth != null && auth.toLowerCase().startsWith("bearer ") ? auth.substring(7) : param(p, "AccessToken", "");
			// Tokens live only in memory, so after a restart every earlier token gets 401.
			if (!tokens.containsValue(token))
				return error(Response.Status.UNAUTHORIZED);
			Object r = api(s.getMethod(), path.split("/"), p, body.length > 0 ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : null);
			if (r == null)
				return error(Response.Status.NOT_FOUND);
			if (r instanceof Response)
				return (Response) r;
			return newFixedLengthResponse(s.getMethod() == Method.POST ? Response.Status.CREATED : Response.Status.OK,
					"application/json", r.toString());
		} catch (Exception e) {
			return error(Response.Status.BAD_REQUEST);
		}
	}

	private Response token(Map<String, String> form) throws JSONException {
		String old = form.get("refresh_token");
		// Any non-empty code is accepted here, and client id and secret are not checked, unlike an
		// OAuth 2 server, which accepts only a code it issued to that client.
		boolean ok = "authorization_code".equals(form.get("grant_type")) ? form.get("code") != null && !form.get("code").isEmpty()
				: "refresh_token".equals(form.get("grant_type")) && old != null && tokens.remove(old) != null;
		if (!ok)
			return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json", "{\"error\":\"invalid_grant\"}");
		// expires_in is reported, but this stub never expires an access token; it stops working
		// only when its refresh token is used.
		JSONObject t = new JSONObject().put("access_token", UUID.randomUUID().toString()).put("token_type", "bearer")
				.put("expires_in", 3600).put("refresh_token", UUID.randomUUID().toString());
		tokens.put(t.getString("refresh_token"), t.getString("access_token"));
		return newFixedLengthResponse(Response.Status.OK, "application/json", t.toString());
	}

	/** The answer to an API request: a JSON object or array, a Response, or null (not found). */
	private Object api(Method m, String[] path, Map<String, List<String>> p, JSONObject body) throws JSONException {
		String res = String.join("/", Arrays.copyOfRange(path, 2, path.length));
		JSONObject user = data.getJSONObject("user");
		if (path[1].equals("LiveV6") && res.equals("Geocaching.svc/GetAPILimits")) {
			JSONObject l = user.getJSONObject("geocacheLimits");
			int min = l.optInt("fullCallsSecondsToLive") / 60;
			return new JSONObject().put("Status", new JSONObject().put("StatusCode", 0).put("StatusMessage", "OK"))
					.put("Limits", new JSONObject()
							.put("CacheLimits", new JSONArray().put(new JSONObject().put("CacheLimit", l.getInt("fullCallsRemaining")).put("InMinutes", min)))
							.put("LiteCacheLimits", new JSONArray().put(new JSONObject().put("CacheLimit", l.getInt("liteCallsRemaining")).put("InMinutes", min))));
		}
		if (!path[1].equals("v1"))
			return null;
		String[] r = Arrays.copyOfRange(path, 2, path.length);
		Set<String> fields = fields(param(p, "fields", ""));
		if (m == Method.GET) {
			if (res.equals("users/me"))
				return pick(user, fields);
			if (res.equals("users/me/lists")) {
				JSONArray a = new JSONArray();
				for (JSONObject l : all("lists"))
					if (l.getString("type").equals(param(p, "types", "pq")))
						a.put(pick(new JSONObject(l.toString()).put("count", l.getJSONArray("geocaches").length()), fields));
				return a;
			}
			if (r.length == 2 && r[0].equals("users")) {
				JSONObject u = find("users", "referenceCode", r[1]);
				return u != null ? pick(u, fields) : null;
			}
			if (res.equals("geocaches/search"))
				return search(param(p, "q", ""), p, fields);
			if (res.equals("geocaches")) {
				JSONArray a = new JSONArray();
				for (String code : param(p, "referenceCodes", "").split(","))
					if (find("geocaches", "referenceCode", code) != null)
						a.put(pick(find("geocaches", "referenceCode", code), fields));
				return a;
			}
			if (r.length == 2 && r[0].equals("geocaches")) {
				JSONObject c = find("geocaches", "referenceCode", r[1]);
				return c != null ? pick(c, fields) : null;
			}
			if (r.length == 3 && r[0].equals("geocaches") && r[2].equals("geocachelogs")) {
				JSONObject c = find("geocaches", "referenceCode", r[1]);
				return c != null ? page(list(c.optJSONArray("geocacheLogs")), p, fields) : null;
			}
			if (r.length == 3 && r[0].equals("lists") && r[2].equals("geocaches")) {
				JSONObject l = find("lists", "referenceCode", r[1]);
				if (l == null)
					return null;
				List<JSONObject> caches = new ArrayList<>();
				for (int i = 0; i < l.getJSONArray("geocaches").length(); i++)
					caches.add(find("geocaches", "referenceCode", l.getJSONArray("geocaches").getString(i)));
				return page(caches, p, fields);
			}
			if (res.equals("trackables")) {
				// type 1: the trackables the user holds, 3: the ones the user owns
				String who = param(p, "type", "1").equals("3") ? "owner" : "holder";
				List<JSONObject> tbs = new ArrayList<>();
				for (JSONObject t : all("trackables"))
					if (t.has(who) && t.getJSONObject(who).optString("username").equals(user.getString("username")))
						tbs.add(t);
				return page(tbs, p, fields);
			}
			if (r.length == 2 && r[0].equals("trackables")) {
				// by reference code or tracking number
				JSONObject t = find("trackables", "referenceCode", r[1]);
				if (t == null)
					t = find("trackables", "trackingNumber", r[1]);
				return t != null ? pick(t, fields) : null;
			}
		}
		if (r.length >= 3 && r[0].equals("lists") && r[2].equals("geocaches") && m != Method.GET) {
			JSONObject l = find("lists", "referenceCode", r[1]);
			String code = m == Method.POST ? body.getString("referenceCode") : r.length > 3 ? r[3] : "";
			if (l == null || find("geocaches", "referenceCode", code) == null)
				return null;
			JSONArray codes = l.getJSONArray("geocaches");
			for (int i = codes.length() - 1; i >= 0; i--)
				if (codes.getString(i).equals(code))
					codes.remove(i);
			if (m == Method.DELETE)
				return newFixedLengthResponse(Response.Status.NO_CONTENT, "application/json", "");
			codes.put(code);
			return new JSONObject().put("referenceCode", code);
		}
		if (m != Method.POST)
			return null;
		if (res.equals("logdrafts") || res.equals("geocachelogs")) {
			JSONObject c = find("geocaches", "referenceCode", body.getString("geocacheCode"));
			if (c == null)
				return null;
			if (res.equals("logdrafts")) {
				data.getJSONArray("logdrafts").put(body.put("referenceCode", code("LD")));
				return body;
			}
			body.put("referenceCode", code("GL")).put("owner", new JSONObject().put("username", user.getString("username")));
			List<JSONObject> logs = list(c.optJSONArray("geocacheLogs"));
			logs.add(0, body);
			c.put("geocacheLogs", new JSONArray(logs));
			return body;
		}
		if (r.length == 3 && r[0].equals("geocachelogs") && r[2].equals("images")) {
			for (JSONObject c : all("geocaches"))
				for (JSONObject log : list(c.optJSONArray("geocacheLogs")))
					if (log.getString("referenceCode").equals(r[1])) {
						if (!log.has("images"))
							log.put("images", new JSONArray());
						log.getJSONArray("images").put(body);
						return new JSONObject().put("description", body.optString("description"));
					}
			return null;
		}
		if (res.equals("trackablelogs")) {
			JSONObject t = find("trackables", "trackingNumber", body.getString("trackingNumber"));
			if (t == null || find("geocaches", "referenceCode", body.getString("geocacheCode")) == null)
				return null;
			int type = body.getJSONObject("trackableLogType").getInt("id");
			JSONObject log = new JSONObject().put("referenceCode", code("TL")).put("geocacheCode", body.getString("geocacheCode"))
					.put("loggedDate", body.optString("loggedDate")).put("text", body.optString("text"))
					.put("trackableLogType", new JSONObject().put("id", type).put("name", TB_LOG_TYPES.getOrDefault(type, "Write note")))
					.put("owner", new JSONObject().put("username", user.getString("username")));
			List<JSONObject> logs = list(t.optJSONArray("trackableLogs"));
			logs.add(0, log);
			t.put("trackableLogs", new JSONArray(logs));
			if (type == 14) {
				t.put("currentGeocacheCode", body.getString("geocacheCode"));
				t.remove("holder");
			}
			return log;
		}
		return null;
	}

	/** Trackable log type ids, as the app sends them (data/TrackableLog.getLogType). */
	private static final Map<Integer, String> TB_LOG_TYPES = new HashMap<>();

	static {
		String[] names = {"Write note", "Retrieve It from a Cache", "Dropped Off", "Mark Missing", "Grab It (Not from a Cache)",
				"Discovered It", "Move To Collection", "Move To Inventory", "Visited"};
		int[] ids = {4, 13, 14, 16, 19, 48, 69, 70, 75};
		for (int i = 0; i < ids.length; i++)
			TB_LOG_TYPES.put(ids[i], names[i]);
	}

	/** The geocaches within the radius of the location in q, nearest first, paged. */
	private JSONArray search(String q, Map<String, List<String>> p, Set<String> fields) throws JSONException {
		double lat = 0, lon = 0, radius = 0;
		for (String term : q.split("\\+")) {
			if (term.startsWith("location:[")) {
				String[] ll = term.substring(10, term.indexOf(']')).split(",");
				lat = Double.parseDouble(ll[0]);
				lon = Double.parseDouble(ll[1]);
			} else if (term.startsWith("radius:")) {
				String v = term.substring(7);
				radius = v.endsWith("km") ? Double.parseDouble(v.substring(0, v.length() - 2)) * 1000
						: Double.parseDouble(v.substring(0, v.length() - 1));
			}
		}
		List<JSONObject> found = new ArrayList<>();
		Map<JSONObject, Double> dist = new HashMap<>();
		for (JSONObject c : all("geocaches")) {
			JSONObject pc = c.getJSONObject("postedCoordinates");
			double d = distance(lat, lon, pc.getDouble("latitude"), pc.getDouble("longitude"));
			if (d <= radius) {
				found.add(c);
				dist.put(c, d);
			}
		}
		found.sort((a, b) -> Double.compare(dist.get(a), dist.get(b)));
		return page(found, p, fields);
	}

	/** Metres between two points (haversine). */
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371000 * 2 * Math.asin(Math.sqrt(a));
	}

	/** skip, then take (all the rest without take) of items, each with only the fields asked for. */
	private static JSONArray page(List<JSONObject> items, Map<String, List<String>> p, Set<String> fields) throws JSONException {
		int skip = Integer.parseInt(param(p, "skip", "0"));
		int take = Integer.parseInt(param(p, "take", Integer.toString(items.size())));
		JSONArray a = new JSONArray();
		for (int i = skip; i < items.size() && i < skip + take; i++)
			a.put(pick(items.get(i), fields));
		return a;
	}

	/** The lower-case top-level names of a fields list, e.g. "a,b[c,d],e" gives a, b, e. */
	private static Set<String> fields(String list) {
		Set<String> names = new HashSet<>();
		for (String f : list.replaceAll("\\[[^\\[\\]]*\\]", "").replaceAll("\\[[^\\[\\]]*\\]", "").split(","))
			if (!f.isEmpty())
				names.add(f.toLowerCase());
		return names;
	}

	/** o with only the fields named (matched without case), or all of o when none are named. */
	private static JSONObject pick(JSONObject o, Set<String> fields) throws JSONException {
		JSONObject r = new JSONObject();
		for (String key : o.keySet())
			if (fields.isEmpty() || fields.contains(key.toLowerCase()))
				r.put(key, o.get(key));
		return r;
	}

	private String code(String prefix) {
		return prefix + Integer.toHexString(nextId++).toUpperCase();
	}

	private List<JSONObject> all(String key) throws JSONException {
		return list(data.getJSONArray(key));
	}

	private static List<JSONObject> list(JSONArray a) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}

	private JSONObject find(String key, String field, String value) throws JSONException {
		for (JSONObject o : all(key))
			if (value.equals(o.optString(field)))
				return o;
		return null;
	}

	private static String param(Map<String, List<String>> p, String name, String def) {
		List<String> v = p.get(name);
		return v == null || v.isEmpty() ? def : v.get(0);
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> m = new HashMap<>();
		for (String pair : body.split("&"))
			if (pair.contains("="))
				m.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"),
						URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		return m;
	}

	private static Response error(Response.Status status) {
		return newFixedLengthResponse(status, "application/json",
				"{\"statusCode\":" + status.getRequestStatus() + ",\"errorMessage\":\"" + status.getDescription() + "\"}");
	}
}
