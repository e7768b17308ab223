/*
 * Stand-in for the remote magazine JSON service (https://appservice.example, called by
 * app.remote.MagazineServiceClient and the issue/hyperlink loaders), the host of the issue files
 * under each Issue.Url, and the Google URL shortener (support.UrlShortener). An HTTP server on
 * 127.0.0.1 that computes every reply from the request and the catalogue in
 * stubs/server/catalogue.json (users, purchases and codes change in memory only).
 */
package localservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The local magazine service. {@link #start(int)} runs it in-process, {@link #main} alone. */
public final class MagazineService implements HttpHandler {

	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static HttpServer server;

	private final File dir;
	private final JsonObject data;
	private final JsonArray users;
	private final Map<String, String> shortUrls = new LinkedHashMap<>();
	private final Map<String, String> pushDevices = new HashMap<>();
	private String base;

	private MagazineService(File dir) throws IOException {
		this.dir = dir;
		data = JsonParser.parseString(Files.readString(new File(dir, "catalogue.json").toPath())).getAsJsonObject();
		users = data.getAsJsonArray("Users");
		for (JsonElement u : users) {
			fillUser(u.getAsJsonObject());
		}
	}

	/**
	 * Starts the service on 127.0.0.1 with fresh data (port 0 = a free port), stopping one started
	 * before, and returns its base URL, e.g. "http://127.0.0.1:8080".
	 */
	public static synchronized String start(int port) throws IOException {
		stop();
		MagazineService service = new MagazineService(findDir());
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", service);
		server.start();
		service.base = "http://127.0.0.1:" + server.getAddress().getPort();
		return service.base;
	}

	/** Stops the running service, if any. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Magazine service at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
	}

	/** stubs/server, found from the working folder or its parents. */
	private static File findDir() throws IOException {
		for (File f = new File("").getAbsoluteFile(); f != null; f = f.getParentFile()) {
			if (new File(f, "stubs/server/catalogue.json").exists()) {
				return new File(f, "stubs/server");
			}
		}
		throw new IOException("stubs/server/catalogue.json not found");
	}

	// ---- HTTP ----

	@Override
	public synchronized void handle(HttpExchange x) throws IOException {
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			String path = x.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
			String[] seg = path.substring(1).split("/");
			String top = seg[0].toLowerCase(Locale.ROOT);
			String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (top.equals("content") || top.equals("titles") || top.equals("media")) {
				out = file(top, seg);
				type = "application/octet-stream";
				if (out == null) {
					code = 404;
					type = "text/plain";
					out = "Not found".getBytes(StandardCharsets.UTF_8);
				}
			} else if (top.equals("s") && seg.length == 2 && shortUrls.containsKey(seg[1])) {
				x.getResponseHeaders().set("Location", shortUrls.get(seg[1]));
				code = 302;
				out = new byte[0];
			} else {
				Map<String, String> q = params(x.getRequestURI().getRawQuery());
				// The shortener reads longUrl only from the query or a form-encoded body. A JSON
				// body is split as form pairs here and is never parsed as JSON. The Google URL
				// shortener API takes longUrl in a JSON request body.
				if (top.equals("urlshortener")) {
					q.putAll(params(body));
				} else if (body.startsWith("{")) {
					// a JSON POST body (sign-in and register send the password so)
					JsonParser.parseString(body).getAsJsonObject().entrySet()
							.forEach(e -> q.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().getAsString()));
				}
				JsonElement reply = api(path.substring(1).toLowerCase(Locale.ROOT), q);
				if (reply == null) {
					code = 404;
					reply = result(false, null);
				}
				out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException e) {
			code = 500;
			out = GSON.toJson(result(false, new JsonPrimitive(String.valueOf(e)))).getBytes(StandardCharsets.UTF_8);
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		if (out.length > 0) {
			x.getResponseBody().write(out);
		}
		x.close();
	}

	/** Query or form parameters, names in lower case. */
	private static Map<String, String> params(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				try {
					v = URLDecoder.decode(v, StandardCharsets.UTF_8);
				} catch (IllegalArgumentException e) {
					// keeps the raw value
				}
				q.put(k.toLowerCase(Locale.ROOT), v);
			}
		}
		return q;
	}

	private static JsonObject result(boolean success, JsonElement value) {
		JsonObject o = new JsonObject();
		o.addProperty("success", success);
		o.add("value", value == null ? JsonNull.INSTANCE : value);
		return o;
	}

	private static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
		}
		return o;
	}

	// ---- endpoints ----

	/** The reply to an API path (lower case, no leading slash), or null for an unknown path. */
	private JsonElement api(String path, Map<String, String> q) {
		JsonObject u = find(users, "UserGuid", q.get("userguid"));
		int amount = num(q, "amount", Integer.MAX_VALUE);
		int days = num(q, "days", Integer.MAX_VALUE);
		switch (path) {
		// catalogue
		case "getcategories/getcategories": {
			JsonArray cats = new JsonArray();
			for (JsonElement e : data.getAsJsonArray("Categories")) {
				JsonObject c = e.getAsJsonObject().deepCopy();
				JsonArray subs = new JsonArray();
				for (JsonElement s : c.getAsJsonArray("SubCategories")) {
					if (titles(q, t -> n(t, "SubCategoryId") == n(s, "Id")).size() > 0) {
						subs.add(s);
					}
				}
				c.add("SubCategories", subs);
				if (subs.size() > 0) {
					cats.add(c);
				}
			}
			return result(true, obj("Categories", cats));
		}
		case "gettitlesforsubcategory/gettitlesforsubcategory":
			return result(true, titleList(titles(q, t -> n(t, "SubCategoryId") == num(q, "subcategoryid", -1)), u, amount));
		case "getcategories/gettopcategoryissues":
			return result(true, issueList(top(issues(q, i -> category(i) == num(q, "categoryid", -1))), u, amount));
		case "getcategories/getlatestcategoryissues":
			return result(true, issueList(latest(issues(q, i -> category(i) == num(q, "categoryid", -1)), days), u, amount));
		case "getlatestissues/getlatestissues":
			return result(true, issueList(latest(issues(q, i -> true), days), u, amount));
		case "getissues/getfeaturedissues":
			return result(true, issueList(latest(issues(q, i -> b(i, "Featured")), Integer.MAX_VALUE), u, amount));
		case "getcategories/getcategoryrecommended": {
			List<JsonObject> ts = topTitles(titles(q, t -> category(t) == num(q, "categoryid", -1) && !userTitle(u, t)));
			if (ts.isEmpty()) {
				ts = topTitles(titles(q, t -> true));
			}
			return result(true, obj("Recommended", titleList(ts, u, amount)));
		}
		case "search/search": {
			String s = q.getOrDefault("searchtext", "").trim().toLowerCase(Locale.ROOT);
			return result(true, titleList(titles(q, t -> !s.isEmpty() && (s(t, "Name") + "\n" + s(t, "TitleSynopsis") + "\n"
					+ s(find(data.getAsJsonArray("Publishers"), "Id", s(t, "PublisherId")), "Name")).toLowerCase(Locale.ROOT).contains(s)), u, amount));
		}
		case "getpublisherinfo/getpublishertitlesinfo": {
			JsonObject t = titleOf(q.get("titleguid"));
			return result(t != null, t == null ? null : obj("PublisherTitlesInfo",
					titleList(titles(q, o -> n(o, "PublisherId") == n(t, "PublisherId")), u, amount)));
		}
		case "getsubscriptioninfo/getprintsubscriptioninfo": {
			JsonObject t = titleOf(q.get("titleguid"));
			return result(t != null, t == null ? null : obj("HasPrintSubscription", b(t, "HasPrint")));
		}
		case "getcrosspromotions/getrandomtitlesfromtitlesubcategory": {
			JsonObject t = titleOf(q.get("titleguid"));
			List<JsonObject> ts = titles(q, o -> t != null && o != t && n(o, "SubCategoryId") == n(t, "SubCategoryId"));
			Collections.shuffle(ts);
			return result(t != null, titleList(ts, u, amount));
		}
		case "getissues/getissues": {
			JsonObject t = titleOf(q.get("titleguid"));
			return result(t != null, issueList(latest(issues(q, i -> t != null && n(i, "TitleId") == n(t, "TitleId")), days), u, amount));
		}
		case "getissuehyperlinks/getissuehyperlinks": {
			JsonObject issue = issueOf(q.containsKey("issueid") ? q.get("issueid") : q.get("issueguid"));
			JsonArray out = new JsonArray();
			for (JsonElement p : data.getAsJsonArray("Pickers")) {
				if (issue != null && n(p, "IssueId") == n(issue, "Id")) {
					JsonObject o = resolve(p).getAsJsonObject();
					if (!o.has("ListOverlayItems")) {
						o.add("ListOverlayItems", new JsonArray());
					}
					out.add(o);
				}
			}
			return result(issue != null, out);
		}
		// the user's lists
		case "getallusertitles/getallusertitles":
			return result(u != null, titleList(titles(q, t -> userTitle(u, t)), u, amount));
		case "getlatestissues/getuserlatestissues":
			return result(u != null, issueList(latest(issues(q, i -> userTitle(u, titleOf(s(i, "TitleId")))), days), u, amount));
		case "getissues/getrecommendedusertitles": {
			if (q.containsKey("filteredstoreid")) {
				q.put("storeid", q.get("filteredstoreid"));
			}
			List<JsonObject> mine = titles(q, t -> userTitle(u, t));
			JsonArray out = new JsonArray();
			for (JsonObject t : topTitles(titles(q, t -> !userTitle(u, t)))) {
				JsonObject r = title(t, u);
				JsonObject ref = mine.stream().filter(m -> n(m, "SubCategoryId") == n(t, "SubCategoryId")).findFirst()
						.orElse(mine.stream().filter(m -> category(m) == category(t)).findFirst().orElse(null));
				r.addProperty("ReferredName", ref == null ? null : s(ref, "Name"));
				if (out.size() < amount) {
					out.add(r);
				}
			}
			return result(u != null, out);
		}
		case "points/getuserpointbalance":
		case "points/getuserpendingpoints": {
			Map<String, Integer> sums = new LinkedHashMap<>();
			boolean pending = path.endsWith("pendingpoints");
			for (JsonElement p : u == null ? new JsonArray() : u.getAsJsonArray("Points")) {
				if (b(p, "Pending") == pending) {
					sums.merge(s(p, "CurrencyCode"), n(p, "Amount"), Integer::sum);
				}
			}
			JsonArray out = new JsonArray();
			sums.forEach((cur, sum) -> out.add(obj("Amount", sum, "CurrencyCode", cur)));
			return result(u != null, out);
		}
		case "getcomplimentaryissues/getregistrationcomplimentaryissues":
			return result(u != null, issueList(u == null || b(u, "Claimed") ? List.of()
					: issues(q, i -> has(data.getAsJsonArray("Complimentary"), n(i, "Id")) && !owns(u, i)), u, amount));
		case "getsubscriptioninfo/getsubscriptioninfo": {
			JsonObject t = titleOf(q.get("titleguid"));
			if (t == null) {
				return result(false, null);
			}
			JsonObject sub = sub(u, t, false);
			JsonArray list = new JsonArray();
			offers(t, q).forEach(list::add);
			return result(true, obj("HasActiveSubscription", active(sub), "SubsRemaining", sub == null ? 0 : n(sub, "SubsRemaining"),
					"Frequency", n(t, "Frequency"), "ListSubsInfoAppData", list));
		}
		// purchases
		case "purchase/createfreeappleuserpurchase": {
			// a free issue (tier -1 or marked free), or the one complimentary issue of registering
			JsonObject i = issueOf(q.get("issueid"));
			boolean free = i != null && (n(i, "BaseTier") < 0 || b(i, "Free"));
			boolean ok = u != null && i != null && (free || !b(u, "Claimed") && has(data.getAsJsonArray("Complimentary"), n(i, "Id")));
			if (ok) {
				if (!free) {
					u.addProperty("Claimed", true);
				}
				own(u, i);
			}
			return result(ok, ok ? issue(i, u) : null);
		}
		case "subscriptioncreditpurchase/subscriptioncreditpurchase": {
			JsonObject i = issueOf(q.get("issueid"));
			JsonObject sub = i == null ? null : sub(u, titleOf(s(i, "TitleId")), false);
			boolean ok = sub != null && (owns(u, i) || n(sub, "SubsRemaining") > 0);
			if (ok && !owns(u, i)) {
				sub.addProperty("SubsRemaining", n(sub, "SubsRemaining") - 1);
				own(u, i);
			}
			return result(ok, ok ? issue(i, u) : null);
		}
		case "androidpurchase/issuepurchase": {
			JsonObject i = null;
			try {
				JsonObject p = JsonParser.parseString(q.getOrDefault("jsondata", "")).getAsJsonObject();
				if (n(p, "purchaseState") == 0) {
					i = find(data.getAsJsonArray("Issues"), "Id", s(p, "productId").replace("issue.", ""));
				}
			} catch (RuntimeException e) {
				// not a purchase: i stays null
			}
			boolean ok = u != null && i != null;
			if (ok) {
				own(u, i);
			}
			return result(ok, ok ? issue(i, u) : null);
		}
		case "amazonpurchase/issuepurchase": {
			JsonObject au = device("AmazonId", q.get("amazonid"));
			String sku = q.getOrDefault("sku", "");
			JsonObject t = titleOf(sku);
			List<JsonObject> newest = t == null ? List.of() : latest(issues(new HashMap<>(), i -> n(i, "TitleId") == n(t, "TitleId")), Integer.MAX_VALUE);
			JsonObject i = newest.isEmpty() ? find(data.getAsJsonArray("Issues"), "Id", sku.replace("amzn.issue.", "")) : newest.get(0);
			boolean ok = au != null && i != null && (!"true".equals(q.get("free")) || n(i, "BaseTier") < 0 || b(i, "Free"));
			if (ok) {
				own(au, i);
			}
			return result(ok, ok ? issue(i, au) : null);
		}
		case "createsubscription/createandroidautorenewablesubscription2":
		case "createsubscription/createandroidcreditbasesubscription":
		case "amazonpurchase/createsubscription": {
			boolean amazon = path.startsWith("amazon");
			JsonObject buyer = amazon ? device("AmazonId", q.get("amazonid")) : u;
			String id = amazon ? q.get("purchasetoken") : q.get("titlesubscriptionid");
			JsonObject offer = null;
			for (JsonElement o : data.getAsJsonArray("Offers")) {
				if (s(o, "SubscriptionId").equals(id) || s(o, "InAppPurchaseString").equals(id)) {
					offer = o.getAsJsonObject();
				}
			}
			boolean ok = buyer != null && offer != null && (amazon || b(offer, "IsAutorenewable") == path.contains("autorenewable"))
					&& (!q.containsKey("titleguid") || s(offer, "TitleId").equals(s(titleOf(q.get("titleguid")), "TitleId")));
			if (ok) {
				subscribe(buyer, offer);
			}
			return result(ok, null);
		}
		case "gifts/usegiftcode":
		case "gifts/usegiftcodepm": {
			JsonObject g = find(data.getAsJsonArray("GiftCodes"), "Code", q.getOrDefault("giftcode", "").trim());
			boolean ok = u != null && g != null && !g.has("UsedBy");
			if (ok) {
				g.addProperty("UsedBy", s(u, "UserGuid"));
				if (g.has("IssueId")) {
					own(u, issueOf(s(g, "IssueId")));
				} else {
					subscribe(u, find(data.getAsJsonArray("Offers"), "SubscriptionId", s(g, "SubscriptionId")));
				}
			}
			return result(ok, null);
		}
		// account
		case "android/androididsignin":
		case "amazon/amazonidsignin": {
			JsonObject du = path.startsWith("amazon") ? device("AmazonId", q.get("amazonid")) : device("AndroidId", q.get("androidid"));
			return result(du != null, du == null ? null : login(du));
		}
		case "android/registeranonandroiduser":
		case "amazon/registeranonamazonuser": {
			String key = path.startsWith("amazon") ? "AmazonId" : "AndroidId";
			String id = q.getOrDefault(key.toLowerCase(Locale.ROOT), "");
			JsonObject du = device(key, id);
			if (du == null && !id.isEmpty()) {
				du = obj("Email", "", "Password", "", "IsGuest", true, key, id);
				fillUser(du);
				users.add(du);
			}
			return result(du != null, du == null ? null : login(du));
		}
		case "android/androidlinkaccounts":
		case "amazon/amazonlinkaccounts": {
			String key = path.startsWith("amazon") ? "AmazonId" : "AndroidId";
			JsonObject eu = byEmail(q.get("email"));
			boolean ok = eu != null && bind(eu, key, q.get(key.toLowerCase(Locale.ROOT)));
			return result(ok, ok ? login(eu) : null);
		}
		case "android/androidregister":
		case "amazon/amazonregister": {
			String key = path.startsWith("amazon") ? "AmazonId" : "AndroidId";
			String email = q.getOrDefault("email", "").trim();
			boolean ok = email.contains("@") && !q.getOrDefault("password", "").isEmpty() && byEmail(email) == null;
			if (ok) {
				JsonObject nu = obj("Email", email, "Password", q.get("password"), "FirstName", q.getOrDefault("firstname", ""),
						"LastName", q.getOrDefault("lastname", ""), "OptIn", "true".equals(q.get("optin")),
						"PartnerOptIn", "true".equals(q.get("partneroptin")));
				fillUser(nu);
				users.add(nu);
				bind(nu, key, q.get(key.toLowerCase(Locale.ROOT)));
				return result(true, login(nu));
			}
			return result(false, null);
		}
		case "login/loginpmandroid":
		case "login/loginproofingapp": {
			JsonObject lu = byEmail(q.get("email"));
			boolean ok = lu != null && !b(lu, "IsGuest") && s(lu, "Password").equals(q.get("password"));
			return result(ok, ok ? login(lu) : null);
		}
		case "useroptin/useroptinandroid":
			if (u != null) {
				u.addProperty("OptIn", "1".equals(q.get("optin")));
				u.addProperty("PartnerOptIn", "1".equals(q.get("partneroptin")));
				u.addProperty("RegistrationId", q.get("registrationid"));
			}
			return result(u != null, null);
		case "android/registerdevice": {
			String reg = q.getOrDefault("registrationid", "");
			JsonObject pu = find(users, "UserId", q.get("userid")) != null ? find(users, "UserId", q.get("userid")) : find(users, "UserGuid", q.get("userid"));
			boolean ok = !reg.isEmpty() && (pu == null || s(pu, "AuthToken").equals(q.get("usertoken")) || q.getOrDefault("usertoken", "").isEmpty());
			if (ok) {
				pushDevices.put(reg, pu == null ? "" : s(pu, "UserGuid"));
			}
			return result(ok, ok ? new JsonPrimitive(Collections.frequency(pushDevices.values(), pushDevices.get(reg))) : null);
		}
		case "urlshortener/v1/url": {
			String longUrl = q.getOrDefault("longurl", "");
			if (longUrl.isEmpty()) {
				// This error object is sent with HTTP status 200, because handle uses 404 only for
				// a null reply and 500 only for an exception. The Google API sends such an error
				// with HTTP status 400.
				return obj("error", obj("code", 400, "message", "Required parameter: longUrl"));
			}
			String c = shortUrls.entrySet().stream().filter(e -> e.getValue().equals(longUrl)).map(Map.Entry::getKey).findFirst()
					.orElse(Integer.toString(shortUrls.size() + 1, 36));
			shortUrls.put(c, longUrl);
			// The short link points at this server's /s/ path, which answers with a 302 to the
			// long URL, rather than at Google's own short domain. Codes count up in base 36 from
			// the number of stored links, so the first is "1" and the tenth is "a". A long URL
			// that was shortened before gets its old code again.
			return obj("kind", "urlshortener#url", "id", base + "/s/" + c, "shortUrl", base + "/s/" + c, "longUrl", longUrl);
		}
		default:
			return null;
		}
	}

	// ---- issue files ----

	/** An issue file, a title cover or a picker's media, at the README's paths; null when there is none. */
	private byte[] file(String top, String[] seg) {
		String rest = seg.length < 3 ? "" : String.join("/", List.of(seg).subList(2, seg.length)).toLowerCase(Locale.ROOT);
		if (!rest.matches(top.equals("media") ? "[^/]+" : "(low|mid|high)/\\d{4}\\.bin|custom/(magazine|(retina/)?\\d{5})\\.bin")) {
			return null;
		}
		String name = seg[seg.length - 1];
		if (top.equals("media")) {
			JsonObject i = issueOf(seg[1]);
			String rel = "media/" + seg[1] + "/" + name;
			boolean linked = false;
			for (JsonElement p : data.getAsJsonArray("Pickers")) {
				linked |= i != null && n(p, "IssueId") == n(i, "Id") && p.toString().contains("\"" + rel + "\"");
			}
			return linked ? media(name) : null;
		}
		JsonObject i = issueOf(seg[1]);
		if (top.equals("titles")) {
			JsonObject t = titleOf(seg[1]);
			List<JsonObject> is = t == null ? List.of() : latest(issues(new HashMap<>(), o -> n(o, "TitleId") == n(t, "TitleId")), Integer.MAX_VALUE);
			i = is.isEmpty() ? null : is.get(0);
		}
		if (i == null || !name.endsWith(".bin")) {
			return null;
		}
		String folder = seg[2].toLowerCase(Locale.ROOT);
		if (folder.equals("custom")) {
			if (name.equals("magazine.bin")) {
				return b(i, "Custom") ? String.join("\r\n", strings(i.getAsJsonArray("Layout"))).getBytes(StandardCharsets.UTF_8) : null;
			}
			int page = pageNumber(name, 5);
			boolean inLayout = false;
			for (String line : b(i, "Custom") ? strings(i.getAsJsonArray("Layout")) : List.<String>of()) {
				String[] w = line.split(";x;| ");
				for (int k = 2; w[0].equals("pages") && k < w.length; k++) {
					inLayout |= w[k].equals(String.valueOf(page));
				}
			}
			return inLayout ? image(page == 0 ? "cover-" + n(i, "Id") : "page-" + page % 4) : null;
		}
		int page = pageNumber(name, 4);
		boolean exists = (folder.equals("low") || folder.equals("mid") || folder.equals("high")) && page >= 0 && page < n(i, "NumberOfPages")
				&& (page == 0 || !b(i, "CustomOnly"));
		return exists ? image(page == 0 ? "cover-" + n(i, "Id") : "page-" + page % 4) : null;
	}

	private static int pageNumber(String name, int digits) {
		return name.matches("\\d{" + digits + "}\\.bin") ? Integer.parseInt(name.substring(0, digits)) : -1;
	}

	/** A placeholder from img/ in the stored-page format: a PNG whose first two bytes are overwritten. */
	private byte[] image(String name) {
		try {
			byte[] png = Files.readAllBytes(new File(dir, "img/" + name + ".png").toPath());
			png[0] = 0;
			png[1] = 0;
			return png;
		} catch (IOException e) {
			return null;
		}
	}

	/** Picker media made by file type: gallery images, a silent WAV, an HTML zip, an empty MP4. */
	private byte[] media(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			switch (ext) {
			case "bin":
				return image("page-" + Math.floorMod(name.hashCode(), 4));
			case "wav": {
				int n = 4000;
				b.write("RIFF".getBytes(StandardCharsets.US_ASCII));
				b.write(le(36 + n, 4));
				b.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
				b.write(le(16, 4));
				b.write(le(1, 2));
				b.write(le(1, 2));
				b.write(le(8000, 4));
				b.write(le(8000, 4));
				b.write(le(1, 2));
				b.write(le(8, 2));
				b.write("data".getBytes(StandardCharsets.US_ASCII));
				b.write(le(n, 4));
				for (int k = 0; k < n; k++) {
					b.write(128);
				}
				return b.toByteArray();
			}
			case "zip":
				try (ZipOutputStream z = new ZipOutputStream(b)) {
					z.putNextEntry(new ZipEntry("index.html"));
					z.write(("<html><body><h1>" + name + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
				}
				return b.toByteArray();
			case "mp4":
				b.write(le(Integer.reverseBytes(24), 4));
				b.write("ftypisom".getBytes(StandardCharsets.US_ASCII));
				b.write(le(Integer.reverseBytes(0x200), 4));
				b.write("isommp41".getBytes(StandardCharsets.US_ASCII));
				return b.toByteArray();
			default:
				return null;
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static byte[] le(int v, int bytes) {
		byte[] out = new byte[bytes];
		for (int k = 0; k < bytes; k++) {
			out[k] = (byte) (v >> (8 * k));
		}
		return out;
	}

	// ---- data ----

	private static String s(JsonElement o, String k) {
		JsonElement v = o == null || !o.isJsonObject() ? null : o.getAsJsonObject().get(k);
		return v == null || v.isJsonNull() ? "" : v.getAsString();
	}

	private static int n(JsonElement o, String k) {
		String v = s(o, k);
		return v.matches("-?\\d+") ? Integer.parseInt(v) : 0;
	}

	private static boolean b(JsonElement o, String k) {
		return s(o, k).equals("true");
	}

	private static int num(Map<String, String> q, String k, int def) {
		String v = q.getOrDefault(k, "");
		return v.matches("-?\\d+") ? Integer.parseInt(v) : def;
	}

	private static List<String> strings(JsonArray a) {
		List<String> out = new ArrayList<>();
		a.forEach(e -> out.add(e.getAsString()));
		return out;
	}

	private static boolean has(JsonArray a, int v) {
		return a != null && a.contains(new JsonPrimitive(v));
	}

	/** The first object of list whose key equals value, ignoring case. */
	private static JsonObject find(JsonArray list, String key, String value) {
		for (JsonElement e : list) {
			if (value != null && !value.isEmpty() && s(e, key).equalsIgnoreCase(value)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** A title by Guid ("title-101") or TitleId. */
	private JsonObject titleOf(String key) {
		return find(data.getAsJsonArray("Titles"), "TitleId", key == null ? null : key.replace("title-", ""));
	}

	/** An issue by Guid ("issue-1011") or Id. */
	private JsonObject issueOf(String key) {
		return find(data.getAsJsonArray("Issues"), "Id", key == null ? null : key.replace("issue-", ""));
	}

	private int category(JsonObject titleOrIssue) {
		JsonObject t = titleOrIssue.has("SubCategoryId") ? titleOrIssue : titleOf(s(titleOrIssue, "TitleId"));
		for (JsonElement c : data.getAsJsonArray("Categories")) {
			if (find(c.getAsJsonObject().getAsJsonArray("SubCategories"), "Id", s(t, "SubCategoryId")) != null) {
				return n(c, "Id");
			}
		}
		return -1;
	}

	/** Titles of the store asked for (every store when none is given) that pass the filter. */
	private List<JsonObject> titles(Map<String, String> q, Predicate<JsonObject> filter) {
		int store = num(q, "storeid", -1);
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : data.getAsJsonArray("Titles")) {
			JsonObject t = e.getAsJsonObject();
			if ((store < 0 || has(t.getAsJsonArray("Stores"), store)) && filter.test(t)) {
				out.add(t);
			}
		}
		return out;
	}

	/** Issues of the titles of the store asked for that pass the filter. */
	private List<JsonObject> issues(Map<String, String> q, Predicate<JsonObject> filter) {
		List<JsonObject> ts = titles(q, t -> true);
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : data.getAsJsonArray("Issues")) {
			JsonObject i = e.getAsJsonObject();
			if (ts.contains(titleOf(s(i, "TitleId"))) && filter.test(i)) {
				out.add(i);
			}
		}
		return out;
	}

	/** Copies sold: the catalogue's count plus the users who own the issue. */
	private int sales(JsonObject issueOrTitle) {
		if (!issueOrTitle.has("Id")) {
			return issues(new HashMap<>(), i -> n(i, "TitleId") == n(issueOrTitle, "TitleId")).stream().mapToInt(this::sales).sum();
		}
		int owners = 0;
		for (JsonElement u : users) {
			owners += has(u.getAsJsonObject().getAsJsonArray("Owned"), n(issueOrTitle, "Id")) ? 1 : 0;
		}
		return n(issueOrTitle, "Sales") + owners;
	}

	private List<JsonObject> top(List<JsonObject> issues) {
		issues.sort(Comparator.comparingInt((JsonObject i) -> -sales(i)).thenComparingInt(i -> n(i, "Id")));
		return issues;
	}

	private List<JsonObject> topTitles(List<JsonObject> titles) {
		titles.sort(Comparator.comparingInt((JsonObject t) -> -sales(t)).thenComparingInt(t -> n(t, "TitleId")));
		return titles;
	}

	/** Issues published within the last days, newest first. */
	private static List<JsonObject> latest(List<JsonObject> issues, int days) {
		return issues.stream().filter(i -> n(i, "DaysAgo") <= days)
				.sorted(Comparator.comparingInt((JsonObject i) -> n(i, "DaysAgo")).thenComparingInt(i -> -n(i, "Id")))
				.collect(Collectors.toList());
	}

	private List<JsonObject> offers(JsonObject t, Map<String, String> q) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement o : data.getAsJsonArray("Offers")) {
			if (t != null && n(o, "TitleId") == n(t, "TitleId") && !("false".equals(q.get("showautorenewables")) && b(o, "IsAutorenewable"))) {
				out.add(o.getAsJsonObject());
			}
		}
		return out;
	}

	// ---- users ----

	private void fillUser(JsonObject u) {
		if (!u.has("UserGuid")) {
			u.addProperty("UserGuid", UUID.randomUUID().toString());
			u.addProperty("UserId", String.valueOf(users == null ? 1 : users.size() + 1));
		}
		u.addProperty("AuthToken", UUID.randomUUID().toString());
		for (String k : new String[] {"Owned", "Subs", "Points"}) {
			if (!u.has(k)) {
				u.add(k, new JsonArray());
			}
		}
	}

	private JsonObject byEmail(String email) {
		return find(users, "Email", email == null ? null : email.trim());
	}

	/** The user bound to a device id (AndroidId or AmazonId); none for an empty id. */
	private JsonObject device(String key, String id) {
		return find(users, key, id);
	}

	/** Binds a device id to one user, taking it from any other. */
	private boolean bind(JsonObject u, String key, String id) {
		if (id == null || id.isEmpty()) {
			return false;
		}
		for (JsonElement o : users) {
			if (s(o, key).equals(id)) {
				o.getAsJsonObject().remove(key);
			}
		}
		u.addProperty(key, id);
		return true;
	}

	private static JsonObject login(JsonObject u) {
		JsonObject v = new JsonObject();
		for (String k : new String[] {"UserGuid", "UserId", "Email", "AuthToken", "FirstName", "LastName", "AndroidId", "AmazonId"}) {
			v.addProperty(k, s(u, k));
		}
		String name = (s(u, "FirstName") + " " + s(u, "LastName")).trim();
		v.addProperty("AccountName", name.isEmpty() ? s(u, "Email") : name);
		v.addProperty("IsGuest", b(u, "IsGuest"));
		return v;
	}

	/** The user's subscription to a title, made when create is set. */
	private static JsonObject sub(JsonObject u, JsonObject t, boolean create) {
		if (u == null || t == null) {
			return null;
		}
		JsonObject s = find(u.getAsJsonArray("Subs"), "TitleId", s(t, "TitleId"));
		if (s == null && create) {
			s = obj("TitleId", n(t, "TitleId"), "SubsRemaining", 0);
			u.getAsJsonArray("Subs").add(s);
		}
		return s;
	}

	private static boolean running(JsonObject sub) {
		return sub != null && sub.has("Expiry") && !sub.get("Expiry").isJsonNull() && sub.get("Expiry").getAsLong() > System.currentTimeMillis();
	}

	private static boolean active(JsonObject sub) {
		return running(sub) || n(sub, "SubsRemaining") > 0;
	}

	/** Bought outright or covered by a running auto-renewing subscription. */
	private boolean owns(JsonObject u, JsonObject i) {
		return u != null && (has(u.getAsJsonArray("Owned"), n(i, "Id")) || running(sub(u, titleOf(s(i, "TitleId")), false)));
	}

	private boolean userTitle(JsonObject u, JsonObject t) {
		return u != null && t != null && (sub(u, t, false) != null
				|| issues(new HashMap<>(), i -> n(i, "TitleId") == n(t, "TitleId") && has(u.getAsJsonArray("Owned"), n(i, "Id"))).size() > 0);
	}

	private static void own(JsonObject u, JsonObject i) {
		if (!has(u.getAsJsonArray("Owned"), n(i, "Id"))) {
			u.getAsJsonArray("Owned").add(n(i, "Id"));
		}
	}

	/** Auto-renewing offers run for their months from now (or the current end); others add issue credits. */
	private void subscribe(JsonObject u, JsonObject offer) {
		JsonObject sub = sub(u, titleOf(s(offer, "TitleId")), true);
		if (b(offer, "IsAutorenewable")) {
			long from = running(sub) ? sub.get("Expiry").getAsLong() : System.currentTimeMillis();
			sub.addProperty("Expiry", ZonedDateTime.ofInstant(Instant.ofEpochMilli(from), ZoneId.systemDefault())
					.plusMonths(n(offer, "NumberOfMonths")).toInstant().toEpochMilli());
		} else {
			sub.addProperty("SubsRemaining", n(sub, "SubsRemaining") + n(offer, "NumberOfIssues"));
		}
	}

	// ---- replies ----

	/** Prefixes the catalogue's relative media paths with this server's address. */
	private JsonElement resolve(JsonElement e) {
		if (e.isJsonObject()) {
			JsonObject o = new JsonObject();
			e.getAsJsonObject().entrySet().forEach(en -> o.add(en.getKey(), resolve(en.getValue())));
			return o;
		}
		if (e.isJsonArray()) {
			JsonArray a = new JsonArray();
			e.getAsJsonArray().forEach(v -> a.add(resolve(v)));
			return a;
		}
		return e.isJsonPrimitive() && e.getAsString().startsWith("media/") ? new JsonPrimitive(base + "/" + e.getAsString()) : e;
	}

	/** A title as the app's Magazine, with the user's subscription when there is one. */
	private JsonObject title(JsonObject t, JsonObject u) {
		JsonObject o = t.deepCopy();
		o.remove("Stores");
		o.addProperty("Guid", "title-" + n(t, "TitleId"));
		o.addProperty("ThumbnailUrl", base + "/titles/" + n(t, "TitleId"));
		List<JsonObject> offers = offers(t, new HashMap<>());
		o.addProperty("BasicSubInAppString", offers.isEmpty() ? null : s(offers.get(0), "InAppPurchaseString"));
		JsonObject sub = sub(u, t, false);
		if (sub != null) {
			JsonArray info = new JsonArray();
			info.add(obj("HasActiveSubscription", active(sub), "SubsRemaining", n(sub, "SubsRemaining"),
					"AndroidAutorenewableExpiryTime", sub.has("Expiry") ? sub.get("Expiry") : JsonNull.INSTANCE));
			o.add("listActiveSubscriptionInfoAppData", info);
		}
		return o;
	}

	/** An issue as the app's Issue, priced for the user: 0 owned, -1 free, else its tier. */
	private JsonObject issue(JsonObject i, JsonObject u) {
		JsonObject t = titleOf(s(i, "TitleId"));
		JsonObject o = i.deepCopy();
		for (String k : new String[] {"BaseTier", "Sales", "DaysAgo", "Featured", "Layout"}) {
			o.remove(k);
		}
		int id = n(i, "Id");
		o.addProperty("Guid", "issue-" + id);
		o.addProperty("TitleGuid", "title-" + n(t, "TitleId"));
		o.addProperty("TitleName", s(t, "Name"));
		o.addProperty("TitleSynopsis", s(t, "TitleSynopsis"));
		o.addProperty("CountryCode", s(t, "CountryCode"));
		o.addProperty("LanguageCode", s(t, "LanguageCode"));
		JsonObject subCat = null;
		for (JsonElement c : data.getAsJsonArray("Categories")) {
			subCat = subCat != null ? subCat : find(c.getAsJsonObject().getAsJsonArray("SubCategories"), "Id", s(t, "SubCategoryId"));
		}
		o.addProperty("ContentSubCategoryName", s(subCat, "Name"));
		o.addProperty("IssueSynopsis", s(i, "IssueSynopsis"));
		o.addProperty("Url", base + "/content/" + id + "/");
		o.addProperty("AndroidInAppPurchaseString", "issue." + id);
		o.addProperty("AmazonSku", "amzn.issue." + id);
		o.addProperty("PricingTier", owns(u, i) ? 0 : n(i, "BaseTier") < 0 ? -1 : n(i, "BaseTier"));
		o.addProperty("PublishDate", LocalDate.now().minusDays(n(i, "DaysAgo")).toString());
		if (!o.has("PreviewPages")) {
			o.add("PreviewPages", new JsonArray());
		}
		return o;
	}

	private JsonArray issueList(List<JsonObject> issues, JsonObject u, int amount) {
		JsonArray a = new JsonArray();
		issues.stream().limit(amount).forEach(i -> a.add(issue(i, u)));
		return a;
	}

	private JsonArray titleList(List<JsonObject> titles, JsonObject u, int amount) {
		JsonArray a = new JsonArray();
		titles.stream().limit(amount).forEach(t -> a.add(title(t, u)));
		return a;
	}
}
