/*
 * Builds Top/Sub/deep.txt and shares each level with different people and rights. It checks that
 * deep.txt's inherited accesses list only the folders above it, nearest first, each with its path
 * and the people it grants. It also checks that the accessright query filters them.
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
 * The accesses an object takes from the shared folders above it, nearest first, filtered.
 */
class X3DDriveRestV1AccessesInheritedTest {

	@Test
	void inheritedAccessesComeFromTheSharedFoldersAbove() throws Exception {
		DriveHttp alice = DriveHttp.signedIn("alice");
		DriveHttp.signedIn("bob");
		DriveHttp.signedIn("carol");
		String top = DriveFiles.folder(alice, "DSROOT", DriveFiles.unique("Top"));
		String sub = DriveFiles.folder(alice, top, "Sub");
		String doc = DriveFiles.file(alice, sub, "deep.txt", "deep".getBytes()).json().getString("id");
		X3DDriveRestV1AccessesTest.share(alice, top, "bob", "read");
		X3DDriveRestV1AccessesTest.share(alice, sub, "carol", "edit");
		// The share on doc itself is direct, not inherited, so it is not among the results.
		X3DDriveRestV1AccessesTest.share(alice, doc, "bob", "edit");

		JsonObject all = alice.get(BOS + doc + "/allaccesses/inherited").json();
		// Two entries are expected: Sub (carol, edit) first, then Top (bob, read).
		assertEquals(2, all.getInt("total"));
		JsonArray items = all.getJsonArray("items");
		// The titles are read from the answer because Top's title is unique to each run.
		String subTitle = items.getJsonObject(0).getString("title"), topTitle = items.getJsonObject(1).getString("title");
		assertEquals(sub, items.getJsonObject(0).getString("physicalid"));
		// Sub's path runs from My Files through Top and includes Sub itself, ending with a slash.
		assertEquals("My Files/" + topTitle + "/" + subTitle + "/", items.getJsonObject(0).getString("path"));
		assertEquals("carol", items.getJsonObject(0).getJsonArray("accesses").getJsonObject(0).getString("id"));
		assertEquals("bob", items.getJsonObject(1).getJsonArray("accesses").getJsonObject(0).getString("id"));

		// Filtering on read keeps only Top, where bob has read; Sub gives carol edit.
		JsonArray read = alice.get(BOS + doc + "/allaccesses/inherited?accessright=read").json().getJsonArray("items");
		assertEquals(1, read.size());
		assertEquals(top, read.getJsonObject(0).getString("physicalid"));
	}
}
