// Stand-in for the host platform's community platform: the media published to its communities.
package stubs.server;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import stubs.db.Store;

/**
 * The community platform. A drive file published to a community becomes a media: its record is
 * kept in community.json and its bytes in community/ID, in the data folder. A media can be
 * fetched back into the drive.
 */
public class CommunityService {

	private static final String FILE = "community.json";

	/**
	 * @return the address of the community platform
	 */
	public static String url() {
		return DriveServer.url("/community");
	}

	/**
	 * Publishes the file of a drive object to a community.
	 *
	 * @return the media (id_media, title, filename, communityid, platformid...), or errorID and
	 *         errorMessage
	 */
	public static synchronized JsonObject publish(String user, String platformId, String objectId, String communityId, JsonObject options) {
		if (null != platformId && !platformId.isEmpty() && !platformId.equals(url())) {
			return error("errUnknownPlatform", "Unknown platform " + platformId);
		}
		if (null == communityId || communityId.isEmpty()) {
			return error("errNoCommunity", "No community given");
		}
		Store store = Store.get();
		Store.Bo bo = store.find(objectId);
		List<String> files = null == bo ? List.of() : store.files(objectId, "generic");
		if (files.size() != 1) {
			return error("errInvalidDocNumber", "Invalid number of documents: " + files.size() + " found instead of 1");
		}
		String mediaId = UUID.randomUUID().toString().replace("-", "");
		try {
			Path bytes = DataFiles.path("community").resolve(mediaId);
			Files.createDirectories(bytes.getParent());
			Files.write(bytes, store.getFile(objectId, "generic", files.get(0)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		JsonObjectBuilder media = Json.createObjectBuilder(options).add("id_media", mediaId).add("communityid", communityId).add("platformid", url())
				.add("objectid", objectId).add("filename", files.get(0)).add("title", bo.attributes.getOrDefault("Title", files.get(0)))
				.add("author", user).add("created", System.currentTimeMillis() / 1000);
		JsonObject made = media.build();
		JsonObject data = DataFiles.read(FILE);
		DataFiles.write(FILE, Json.createObjectBuilder(data).add(mediaId, made).build());
		return made;
	}

	/**
	 * @return the media of that id, or null
	 */
	public static synchronized JsonObject media(String mediaId) {
		return DataFiles.read(FILE).getJsonObject(mediaId);
	}

	/**
	 * @return the bytes of a media
	 */
	public static byte[] bytes(String mediaId) throws IOException {
		return Files.readAllBytes(DataFiles.path("community").resolve(mediaId));
	}

	private static JsonObject error(String id, String message) {
		return Json.createObjectBuilder().add("errorID", id).add("errorMessage", message).build();
	}
}
