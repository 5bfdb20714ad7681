package com.lanvebex.drive.rest.webservices.v1;

import static com.lanvebex.drive.DriveFiles.BOS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonObject;

/**
 * J10: a file's past iterations and restoring one.
 */
class ENORestDriveV1IterationsTest {

	private static void update(DriveHttp user, String id, String content) throws Exception {
		String receipt = DriveFiles.receipt(user, content.getBytes(StandardCharsets.UTF_8), "v.txt");
		assertEquals(200, user.put(BOS + id, "{\"title\":\"v.txt\",\"receipt\":\"" + receipt + "\"}").status());
	}

	@Test
	void listAndRestoreIterations() throws Exception {
		DriveHttp carol = DriveHttp.as("carol");
		String folder = DriveFiles.folder(carol, "DSROOT", DriveFiles.unique("iterations"));
		String id = DriveFiles.file(carol, folder, "v.txt", "v1".getBytes(StandardCharsets.UTF_8)).json().getString("id");
		update(carol, id, "v2 ..");
		update(carol, id, "v3 ....");

		List<JsonObject> items = carol.get(BOS + id + "/iterations").json().getJsonArray("items").getValuesAs(JsonObject.class);
		assertEquals(List.of(2, 5), items.stream().map(i -> i.getInt("size")).toList());
		assertEquals("carol", items.get(0).getString("owner"));
		assertEquals(id, items.get(0).getString("masterid"));

		DriveHttp.Answer restored = carol.post(BOS + id + "/iterations", "{\"id\":\"" + items.get(0).getString("id") + "\"}");
		assertEquals(200, restored.status(), restored.body());
		assertEquals("v1", carol.get(carol.get(BOS + id + "/download").json().getString("url")).body());
		items = carol.get(BOS + id + "/iterations").json().getJsonArray("items").getValuesAs(JsonObject.class);
		assertEquals(List.of(5, 7), items.stream().map(i -> i.getInt("size")).toList());

		// new content that is not saved (unknown receipt, or under another name) makes no iteration
		assertEquals(500, carol.put(BOS + id, "{\"title\":\"v.txt\",\"receipt\":\"unknown\"}").status());
		String other = DriveFiles.receipt(carol, "v4".getBytes(StandardCharsets.UTF_8), "other.txt");
		assertEquals(500, carol.put(BOS + id, "{\"title\":\"other.txt\",\"receipt\":\"" + other + "\"}").status());
		assertEquals(2, carol.get(BOS + id + "/iterations").json().getInt("total"));

		assertEquals(500, carol.post(BOS + id + "/iterations", "{\"id\":\"unknown\"}").status());
	}
}
