/*
 * Follows a folder and a file that alice shares with bob. Bob adds them to his own drive, gives
 * the folder an alias and removes it again. Alice's view keeps no alias, and carol, who has no
 * share, is refused. The item helper finds an entry by id in one folder listing, either
 * sharedwithme or DSROOT.
 */
package com.lanvebex.drive.rest.webservices.v1;

import static com.lanvebex.drive.DriveFiles.BOS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

/**
 * What others shared with the user, added to and removed from their drive, renamed there; only
 * that user sees it under My Files, under its alias.
 */
class ENORestDriveV1SharedContentTest {

	/**
	 * Searches only the items one contents call returns and gives the first match by id, or null
	 * when none matches; the test uses null to show that an item is gone.
	 */
	private static JsonObject item(DriveHttp client, String folder, String id) throws Exception {
		for (JsonValue item : client.get(BOS + folder + "/contents").json().getJsonArray("items")) {
			if (id.equals(item.asJsonObject().getString("id"))) {
				return item.asJsonObject();
			}
		}
		return null;
	}

	@Test
	void addRenameAndRemoveSharedContentInMyDrive() throws Exception {
		DriveHttp alice = DriveHttp.signedIn("alice"), bob = DriveHttp.signedIn("bob");
		DriveHttp carol = DriveHttp.signedIn("carol");
		String folder = DriveFiles.folder(alice, "DSROOT", DriveFiles.unique("ForBob"));
		String file = DriveFiles.file(alice, "DSROOT", DriveFiles.unique("batch") + ".txt", "batch".getBytes()).json().getString("id");
		X3DDriveRestV1AccessesTest.share(alice, folder, "bob", "read");
		X3DDriveRestV1AccessesTest.share(alice, file, "bob", "read");
		// Before it is added, the shared folder appears under sharedwithme with addtomydrive
		// false.
		assertFalse(item(bob, "sharedwithme", folder).getBoolean("addtomydrive"));

		// Adding puts the folder under bob's own root, so its parentid is DSROOT.
		JsonObject added = bob.post("/resources/3ddrive/v1/sharedcontent/" + folder, "{}").json();
		assertEquals("DSROOT", added.getString("parentid"));
		assertTrue(added.getBoolean("addtomydrive"));
		assertTrue(item(bob, "sharedwithme", folder).getBoolean("addtomydrive"));
		// Adding the same folder again answers 400; carol, who was never given it, gets 500.
		assertEquals(400, bob.post("/resources/3ddrive/v1/sharedcontent/" + folder, "{}").status());
		assertEquals(500, carol.post("/resources/3ddrive/v1/sharedcontent/" + folder, "{}").status());

		assertEquals("From Alice", bob.put(BOS + folder, "{\"alias\":\"From Alice\"}").json().getString("alias"));
		bob.post("/resources/3ddrive/v1/sharedcontent/" + file, "{}");
		// Two items in bob's drive cannot carry the same alias, so giving the file the folder's
		// alias answers 409.
		assertEquals(409, bob.put(BOS + file, "{\"alias\":\"From Alice\"}").status());
		JsonObject inMyFiles = item(bob, "DSROOT", folder);
		assertEquals("From Alice", inMyFiles.getString("alias"));
		// In bob's root listing the folder carries root ADDTOMYDRIVE, while reading it directly
		// gives parentid sharedwithme.
		assertEquals("ADDTOMYDRIVE", inMyFiles.getString("root"));
		assertTrue(item(bob, "DSROOT", file).getBoolean("addtomydrive"));
		JsonObject bobs = bob.get(BOS + folder).json();
		assertEquals("From Alice", bobs.getString("alias"));
		assertEquals("ADDTOMYDRIVE", bobs.getString("root"));
		assertEquals("sharedwithme", bobs.getString("parentid"));
		JsonObject owners = alice.get(BOS + folder).json();
		// The owner's copy must have no alias key and addtomydrive false; the owner's root listing
		// still gives DSROOT.
		assertFalse(owners.containsKey("alias") || owners.getBoolean("addtomydrive"));
		assertEquals("DSROOT", item(alice, "DSROOT", folder).getString("root"));

		// Removing answers an empty JSON object; the folder leaves bob's root but stays under
		// sharedwithme with the flag back to false.
		assertEquals("{}", bob.delete("/resources/3ddrive/v1/sharedcontent/" + folder).body());
		assertNull(item(bob, "DSROOT", folder));
		assertFalse(item(bob, "sharedwithme", folder).getBoolean("addtomydrive"));
	}
}
