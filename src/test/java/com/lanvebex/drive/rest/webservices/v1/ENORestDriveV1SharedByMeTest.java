/*
 * Builds a folder holding one shared and one private file, then checks that sharedbyme below that
 * folder lists only the shared item, with a path built from "My Files" and the folder title.
 * Sharing the folder itself then adds it to the total and to the paging.
 */
package com.lanvebex.drive.rest.webservices.v1;

import static com.lanvebex.drive.DriveFiles.BOS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

/**
 * What the user shared below a folder, with the path of each item.
 */
class ENORestDriveV1SharedByMeTest {

	@Test
	void listsTheSharedItemsBelowAFolder() throws Exception {
		DriveHttp alice = DriveHttp.signedIn("alice");
		// Only called for its effect on the server; the returned client is not used.
		DriveHttp.signedIn("bob");
		String title = DriveFiles.unique("Mine"), folder = DriveFiles.folder(alice, "DSROOT", title);
		String shared = DriveFiles.file(alice, folder, "shared.txt", "s".getBytes()).json().getString("id");
		DriveFiles.file(alice, folder, "private.txt", "p".getBytes());
		X3DDriveRestV1AccessesTest.share(alice, shared, "bob", "read");

		JsonObject list = alice.get(BOS + folder + "/sharedbyme").json();
		assertEquals(1, list.getInt("total"));
		JsonArray items = list.getJsonArray("items");
		assertEquals(shared, items.getJsonObject(0).getString("id"));
		// The path names the folders that contain the item and ends with a slash; it does not
		// include the item's own title.
		assertEquals("My Files/" + title + "/", items.getJsonObject(0).getString("path"));

		X3DDriveRestV1AccessesTest.share(alice, folder, "bob", "read");
		JsonObject withFolder = alice.get(BOS + folder + "/sharedbyme?limit=1&page=1").json();
		assertEquals(2, withFolder.getInt("total"));
		// Two shared items with limit=1 make two pages, and page=1 returns one item.
		assertEquals(2, withFolder.getInt("nbPages"));
		assertEquals(1, withFolder.getJsonArray("items").size());
	}
}
