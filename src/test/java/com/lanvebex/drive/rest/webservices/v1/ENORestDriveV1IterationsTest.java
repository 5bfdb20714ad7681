/*
 * Uploads a file, updates it twice so it has past iterations, lists them, restores the oldest, and
 * checks that failed saves add no iteration and that an unknown iteration id is refused. Each
 * iteration's size is the byte length of that past content.
 */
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
 * A file's past iterations and restoring one.
 */
class ENORestDriveV1IterationsTest {

	@Test
	void listAndRestoreIterations() throws Exception {
		DriveHttp carol = DriveHttp.as("carol");
		String folder = DriveFiles.folder(carol, "DSROOT", DriveFiles.unique("iterations"));
		String id = DriveFiles.file(carol, folder, "v.txt", "v1".getBytes(StandardCharsets.UTF_8)).json().getString("id");
		DriveFiles.update(carol, id, "v.txt", "v2 ..".getBytes());
		DriveFiles.update(carol, id, "v.txt", "v3 ....".getBytes());

		List<JsonObject> items = carol.get(BOS + id + "/iterations").json().getJsonArray("items").getValuesAs(JsonObject.class);
		// After "v1" (2 bytes), "v2 .." (5 bytes) and the current "v3 ...." (7 bytes), only past
		// contents are listed, oldest first: 2 and 5.
		assertEquals(List.of(2, 5), items.stream().map(i -> i.getInt("size")).toList());
		assertEquals("carol", items.get(0).getString("owner"));
		assertEquals(id, items.get(0).getString("masterid"));

		DriveHttp.Answer restored = carol.post(BOS + id + "/iterations", "{\"id\":\"" + items.get(0).getString("id") + "\"}");
		assertEquals(200, restored.status(), restored.body());
		// The download call returns a url, which is then fetched to read the current content back
		// as "v1".
		assertEquals("v1", carol.get(carol.get(BOS + id + "/download").json().getString("url")).body());
		items = carol.get(BOS + id + "/iterations").json().getJsonArray("items").getValuesAs(JsonObject.class);
		// Restoring makes v1 current, so the former current content v3 (7 bytes) becomes an
		// iteration and v1 leaves the list, leaving 5 and 7.
		assertEquals(List.of(5, 7), items.stream().map(i -> i.getInt("size")).toList());

		// new content that is not saved (unknown receipt, or under another name) makes no iteration
		assertEquals(500, carol.put(BOS + id, "{\"title\":\"v.txt\",\"receipt\":\"unknown\"}").status());
		assertEquals(500, DriveFiles.update(carol, id, "other.txt", "v4".getBytes()).status());
		// Neither failed save above added an iteration: the total stays at 2.
		assertEquals(2, carol.get(BOS + id + "/iterations").json().getInt("total"));

		// Restoring an id that is not an iteration of the file answers 500.
		assertEquals(500, carol.post(BOS + id + "/iterations", "{\"id\":\"unknown\"}").status());
	}
}
