/*
 * Checks the administrator's view of all link accesses under /resources/share/admin/. entry()
 * searches the "content" of the admin listing for an objectid and gives null when it is absent.
 * Alice makes accesses on two folders, and the admin checks the listed names and the paging. One
 * folder is then deleted for good, and the test checks which admin calls alice is refused and
 * which the admin may make.
 */
package com.lanvebex.drive.share.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonObject;

/**
 * The administrator supervises every link access and the guests' download capacity.
 */
class ENODriveShareAdminAccessesTest {

	private static final String ADMIN = "/resources/share/admin/";

	private static JsonObject entry(DriveHttp admin, String objectId) throws Exception {
		return admin.get(ADMIN + "accesses").json().getJsonArray("content").getValuesAs(JsonObject.class).stream()
				.filter(access -> objectId.equals(access.getString("objectid"))).findFirst().orElse(null);
	}

	@Test
	void adminListsNamesRemovesAndMeasures() throws Exception {
		DriveHttp alice = DriveHttp.signedIn("alice"), admin = DriveHttp.signedIn("admin");
		String title = "Admin link " + System.nanoTime();
		String kept = DriveFiles.folder(alice, "DSROOT", title), gone = DriveFiles.folder(alice, "DSROOT", title + " gone");
		assertEquals(201, alice.post("/resources/share/accesses", "{\"objectid\":\"" + kept + "\"}").status());
		assertEquals(201, alice.post("/resources/share/accesses", "{\"objectid\":\"" + gone + "\"}").status());

		JsonObject listed = entry(admin, kept);
		assertEquals(title, listed.getString("objectName"));
		assertEquals("Alice Martin", listed.getString("sharerFullName"));
		// Page 0 with limit 1 holds one item; totalElements is only checked to be at least 2, the
		// two made here, since other runs may leave more.
		JsonObject page = admin.get(ADMIN + "accesses?limit=1&page=0").json();
		assertEquals(1, page.getJsonArray("content").size());
		assertTrue(page.getInt("totalElements") >= 2);

		// an access whose object no longer exists is left out of the list
		assertEquals(200, alice.delete("/resources/3ddrive/v1/bos/" + gone).status());
		// Deleting a bos only moves it to the trash; the access is left out once the trash entry
		// is deleted too.
		assertEquals(200, alice.delete("/resources/3ddrive/v1/trash/" + gone).status());
		assertNull(entry(admin, gone));

		// Only the status of the capacity answer is checked, not its content.
		assertEquals(200, admin.get(ADMIN + "accesscapacity").status());

		assertEquals(403, alice.get(ADMIN + "accesses").status());
		assertEquals(403, alice.get(ADMIN + "accesscapacity").status());
		assertEquals(403, alice.delete(ADMIN + "accesses/" + kept).status());
		// The admin may remove another user's access: 204, then 404 once it is gone, and it leaves
		// the listing.
		assertEquals(204, admin.delete(ADMIN + "accesses/" + kept).status());
		assertEquals(404, admin.delete(ADMIN + "accesses/" + kept).status());
		assertNull(entry(admin, kept));
	}
}
