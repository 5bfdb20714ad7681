// Stand-in for the host platform's share-by-link service: link accesses, their restrictions and the guest download quota.
package stubs.server;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The share-by-link service. A link access is made for one object and is known by the object's
 * id; a guest opens it with its token until its expiration, if any, has passed. The token is
 * kept for that lookup and answered only inside the access's url. Guests' downloads are charged,
 * in megabytes, against a capacity (system property drive.share.quota, default 10240).
 * Everything is kept in the data folder (share-links.json). Paths:
 * <ul>
 * <li>GET /share/v1/guest/{token}: the access of that token</li>
 * <li>POST /share/v1/services/drive/accesses: make an access (JSON with objectid)</li>
 * <li>GET /share/v1/services/drive/accesses[?limit=&page=]: the accesses, by pages</li>
 * <li>GET, PUT, DELETE /share/v1/services/drive/accesses/{id}: read, change, remove one</li>
 * <li>PUT /share/v1/services/drive/accesses/{id}/restrictions: set who may open it</li>
 * <li>GET /share/v1/services/drive/quota: the capacity and its use; PUT: charge megabytes</li>
 * </ul>
 */
public class ShareLinkService {

	private static final String FILE = "share-links.json";
	private static final String SERVICE = "/share/v1/services/drive/";

	/**
	 * Answers one call of a user.
	 */
	public static synchronized Response call(String user, String tenant, String method, String path, String body) {
		try {
			String query = "";
			int q = path.indexOf('?');
			if (q >= 0) {
				query = path.substring(q + 1);
				path = path.substring(0, q);
			}
			JsonObject data = DataFiles.read(FILE);
			JsonObject accesses = data.getJsonObject("accesses");
			if (null == accesses) {
				accesses = JsonValue.EMPTY_JSON_OBJECT;
			}
			if (path.startsWith("/share/v1/guest/") && "GET".equals(method)) {
				String token = path.substring("/share/v1/guest/".length());
				for (JsonValue access : accesses.values()) {
					// The expiration is read as the drive reads it for its mails: an ISO local date-time.
					String expiration = ((JsonObject) access).getString("expiration", null);
					if (token.equals(((JsonObject) access).getString("token"))
							&& (null == expiration || LocalDateTime.now().isBefore(LocalDateTime.parse(expiration)))) {
						return answer(200, shown(access).toString());
					}
				}
				return answer(404, "");
			}
			if (!path.startsWith(SERVICE)) {
				return answer(404, "");
			}
			String[] parts = path.substring(SERVICE.length()).split("/");
			if ("quota".equals(parts[0])) {
				return quota(data, method, body);
			}
			if (!"accesses".equals(parts[0])) {
				return answer(404, "");
			}
			if (1 == parts.length) {
				if ("GET".equals(method)) {
					return list(accesses, query);
				}
				if ("POST".equals(method)) {
					JsonObject in = Json.createReader(new StringReader(body)).readObject();
					String objectId = in.getString("objectid");
					String token = UUID.randomUUID().toString().replace("-", "");
					JsonObjectBuilder access = Json.createObjectBuilder(in).add("id", objectId).add("objectid", objectId).add("token", token)
							.add("sharer", user).add("created", System.currentTimeMillis() / 1000)
							.add("url", DriveServer.url("/resources/3ddrive/v1/shared/bos/" + objectId + "?token=" + token + "&tenant="
									+ URLEncoder.encode(null == tenant ? "" : tenant, StandardCharsets.UTF_8)))
							.add("restrictions", JsonValue.EMPTY_JSON_ARRAY);
					JsonObject made = access.build();
					save(data, Json.createObjectBuilder(accesses).add(objectId, made).build());
					return answer(201, shown(made).toString());
				}
				return answer(405, "");
			}
			String id = parts[1];
			JsonObject access = accesses.getJsonObject(id);
			if (2 == parts.length && "GET".equals(method)) {
				return null == access ? answer(204, "") : answer(200, shown(access).toString());
			}
			if (null == access) {
				return answer(404, "");
			}
			if (2 == parts.length && "DELETE".equals(method)) {
				save(data, Json.createObjectBuilder(accesses).remove(id).build());
				return answer(204, "");
			}
			JsonObject in = Json.createReader(new StringReader(body)).readObject();
			JsonObjectBuilder changed = Json.createObjectBuilder(access);
			if (2 == parts.length && "PUT".equals(method)) {
				in.forEach((key, value) -> {
					if (!List.of("id", "objectid", "token", "sharer", "url", "created", "restrictions").contains(key)) {
						changed.add(key, value);
					}
				});
			}
			else if (3 == parts.length && "restrictions".equals(parts[2]) && "PUT".equals(method)) {
				changed.add("restrictions", null == in.getJsonArray("items") ? JsonValue.EMPTY_JSON_ARRAY : in.getJsonArray("items"));
			}
			else {
				return answer(405, "");
			}
			JsonObject result = changed.build();
			save(data, Json.createObjectBuilder(accesses).add(id, result).build());
			return answer(200, shown(result).toString());
		} catch (RuntimeException e) {
			return answer(400, "");
		}
	}

	private static Response quota(JsonObject data, String method, String body) {
		long max = Long.getLong("drive.share.quota", 10240L);
		long used = data.getJsonNumber("used") == null ? 0 : data.getJsonNumber("used").longValue();
		if ("PUT".equals(method)) {
			long more = Long.parseLong(body.trim());
			if (used + more > max) {
				return answer(404, "");
			}
			used += more;
			DataFiles.write(FILE, Json.createObjectBuilder(data).add("used", used).build());
		}
		else if (!"GET".equals(method)) {
			return answer(405, "");
		}
		return answer(200, Json.createObjectBuilder().add("quota", max).add("used", used).add("available", max - used).build().toString());
	}

	private static Response list(JsonObject accesses, String query) {
		int limit = 0, page = 0;
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			if (2 == kv.length && "limit".equals(kv[0])) {
				limit = Integer.parseInt(kv[1]);
			}
			else if (2 == kv.length && "page".equals(kv[0]) && !"null".equals(kv[1])) {
				page = Integer.parseInt(kv[1]);
			}
		}
		List<JsonValue> all = new ArrayList<>(accesses.values());
		int from = limit <= 0 ? 0 : Math.min(all.size(), limit * page);
		int to = limit <= 0 ? all.size() : Math.min(all.size(), from + limit);
		JsonArrayBuilder content = Json.createArrayBuilder();
		all.subList(from, to).forEach(access -> content.add(shown(access)));
		int pages = limit <= 0 ? 1 : (all.size() + limit - 1) / limit;
		return answer(200, Json.createObjectBuilder().add("content", content).add("page", page).add("limit", limit).add("totalElements", all.size())
				.add("totalPages", pages).build().toString());
	}

	/** The access as answered: without its token, which travels only inside its url. */
	private static JsonObject shown(JsonValue access) {
		return Json.createObjectBuilder((JsonObject) access).remove("token").build();
	}

	private static void save(JsonObject data, JsonObject accesses) {
		DataFiles.write(FILE, Json.createObjectBuilder(data).add("accesses", accesses).build());
	}

	private static Response answer(int status, String body) {
		Response.ResponseBuilder builder = Response.status(status);
		if (!body.isEmpty()) {
			builder.entity(body).type(MediaType.APPLICATION_JSON_TYPE);
		}
		return builder.build();
	}
}
