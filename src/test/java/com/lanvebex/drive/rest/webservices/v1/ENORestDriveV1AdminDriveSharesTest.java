/*
 * Tests the admin endpoints that add, list and remove shares on one user's drive. alicesDrive
 * makes sure the drive exists and finds its id through the admin drive list, and sharedWith reads
 * back the share ids, so each test starts from the drive id. The first test adds two shares and
 * checks the answers, the paging, the sharee's shared-with-me listing and the drive status. It
 * then removes both shares in a finally block, so a failed check still leaves the drive unshared.
 * The second test checks the error status for each kind of bad request.
 */
package com.lanvebex.drive.rest.webservices.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonObject;

/**
 * The admin shares a user's drive with others and takes the shares back.
 */
class ENORestDriveV1AdminDriveSharesTest {

	private static final String DRIVES = "/resources/3ddrive/v1/admin/drives";

	private static String alicesDrive(DriveHttp admin) throws Exception {
		// The owner's visit to the root comes first so that the drive exists before the admin
		// searches for it; the first of at most five owner-name matches is taken.
		DriveHttp.as("alice").get("/resources/3ddrive/v1/bos/DSROOT");
		return admin.get(DRIVES + "?limit=5&filteron=fullnameowner&filter=Alice%20Martin").json().getJsonArray("items").getJsonObject(0)
				.getString("physicalid");
	}

	private static List<String> sharedWith(DriveHttp admin, String drive) throws Exception {
		// Only the first page of at most ten shares is read, and each item is reduced to its id.
		return admin.get(DRIVES + "/" + drive + "/shares?limit=10").json().getJsonArray("items").stream().map(i -> i.asJsonObject().getString("id")).toList();
	}

	@Test
	void adminSharesADriveAndTakesTheSharesBack() throws Exception {
		DriveHttp admin = DriveHttp.as("admin");
		String drive = alicesDrive(admin);
		String shares = DRIVES + "/" + drive + "/shares";
		// This share is posted with only an id, and the checks below expect it to get the
		// edit_share access right.
		JsonObject bob = admin.post(shares, "{\"id\":\"bob\"}").json();
		JsonObject carol = admin.post(shares, "{\"id\":\"carol\",\"message\":\"Please keep an eye on it\"}").json();
		try {
			assertEquals("edit_share", bob.getString("accessright"));
			assertEquals("Carol Petit", carol.getString("title"));
			assertTrue(sharedWith(admin, drive).containsAll(List.of("bob", "carol")));
			JsonObject page = admin.get(shares + "?limit=1&page=1").json();
			assertEquals(1, page.getJsonArray("items").size());
			// With limit=1 each share fills one page, so the page count equals the share count;
			// two shares give total 2 and nbPages 2.
			assertEquals(page.getInt("total"), page.getInt("nbPages"));
			assertTrue(DriveHttp.as("bob").get("/resources/3ddrive/v1/bos/sharedwithme/contents").body().contains(drive));
			assertTrue(admin.get(DRIVES + "/" + drive).json().getString("status").equals("shared"));
		} finally {
			// Each share is removed by the physicalid from its create answer, and each removal
			// answers an empty JSON object.
			assertEquals("{}", admin.delete(shares + "/" + bob.getString("physicalid")).body());
			assertEquals("{}", admin.delete(shares + "/" + carol.getString("physicalid")).body());
		}
		// After removal the sharee is gone from the admin listing and also from his own
		// shared-with-me contents.
		assertFalse(sharedWith(admin, drive).contains("bob"));
		assertFalse(DriveHttp.as("bob").get("/resources/3ddrive/v1/bos/sharedwithme/contents").body().contains(drive));
	}

	@Test
	void sharesNeedAKnownPerson() throws Exception {
		DriveHttp admin = DriveHttp.as("admin");
		String drive = alicesDrive(admin);
		String shares = DRIVES + "/" + drive + "/shares";
		// A body with no id gives 400, while an unknown person, drive or share gives 500.
		assertEquals(400, admin.post(shares, "{\"message\":\"no one\"}").status());
		assertEquals(500, admin.post(shares, "{\"id\":\"nobody\"}").status());
		assertEquals(500, admin.post(DRIVES + "/NOSUCHDRIVE/shares", "{\"id\":\"bob\"}").status());
		assertEquals(500, admin.delete(shares + "/NOSUCHPERSON").status());
	}
}
