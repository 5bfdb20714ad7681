package com.lanvebex.drive.rest.webservices.v1;

import static com.lanvebex.drive.rest.webservices.v1.X3DDriveRestV1AccessesTest.V1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

/**
 * J14: what others shared with the user, added to and removed from their drive, renamed there.
 */
class ENORestDriveV1SharedContentTest {

	private static JsonObject sharedWithMe(DriveHttp client, String id) throws Exception {
		for (JsonValue item : client.get(V1 + "sharedwithme/contents").json().getJsonArray("items")) {
			if (id.equals(item.asJsonObject().getString("id"))) {
				return item.asJsonObject();
			}
		}
		return null;
	}

	@Test
	void addRenameAndRemoveSharedContentInMyDrive() throws Exception {
		DriveHttp alice = X3DDriveRestV1AccessesTest.user("alice"), bob = X3DDriveRestV1AccessesTest.user("bob");
		DriveHttp carol = X3DDriveRestV1AccessesTest.user("carol");
		String folder = DriveFiles.folder(alice, "DSROOT", DriveFiles.unique("ForBob"));
		X3DDriveRestV1AccessesTest.share(alice, folder, "bob", "read");
		assertFalse(sharedWithMe(bob, folder).getBoolean("addtomydrive"));

		JsonObject added = bob.post("/resources/3ddrive/v1/sharedcontent/" + folder, "{}").json();
		assertEquals("DSROOT", added.getString("parentid"));
		assertTrue(added.getBoolean("addtomydrive"));
		assertTrue(sharedWithMe(bob, folder).getBoolean("addtomydrive"));
		assertEquals(400, bob.post("/resources/3ddrive/v1/sharedcontent/" + folder, "{}").status());
		assertEquals(500, carol.post("/resources/3ddrive/v1/sharedcontent/" + folder, "{}").status());

		assertEquals("From Alice", bob.put(V1 + folder, "{\"alias\":\"From Alice\"}").json().getString("alias"));
		assertEquals("From Alice", bob.get(V1 + folder).json().getString("alias"));

		assertEquals("{}", bob.delete("/resources/3ddrive/v1/sharedcontent/" + folder).body());
		assertFalse(sharedWithMe(bob, folder).getBoolean("addtomydrive"));
	}
}
