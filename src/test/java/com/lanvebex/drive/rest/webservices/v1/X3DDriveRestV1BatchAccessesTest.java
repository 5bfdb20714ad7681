/*
 * Checks the batch-add access call. One right is given to several people named by access ids in a
 * comma-separated string. A partial success answers 207 with the failing ids, and a login alone is
 * refused unless an email comes with it.
 */
package com.lanvebex.drive.rest.webservices.v1;

import static com.lanvebex.drive.DriveFiles.BOS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

/**
 * One right given to several people in one call.
 */
class X3DDriveRestV1BatchAccessesTest {

	@Test
	void batchGivesEachPersonTheRightAndNamesTheFailures() throws Exception {
		DriveHttp alice = DriveHttp.signedIn("alice"), carol = DriveHttp.signedIn("carol");
		DriveHttp.signedIn("bob");
		// A probe folder is shared with bob and carol only to learn their physicalid values, which
		// the batch call takes as ids.
		String probe = DriveFiles.folder(alice, "DSROOT", DriveFiles.unique("Probe"));
		String bobId = X3DDriveRestV1AccessesTest.share(alice, probe, "bob", "read").json().getString("physicalid");
		String carolId = X3DDriveRestV1AccessesTest.share(alice, probe, "carol", "read").json().getString("physicalid");
		String folder = DriveFiles.folder(alice, "DSROOT", DriveFiles.unique("Batch"));

		// ids is one comma-separated string, not a JSON array.
		DriveHttp.Answer added = alice.post(BOS + folder + "/allaccesses/batch/add", "{\"accessright\":\"edit\",\"ids\":\"" + bobId + "," + carolId + "\"}");
		assertEquals(200, added.status(), added.body());
		assertEquals(2, alice.get(BOS + folder + "/allaccesses").json().getInt("total"));
		assertEquals("edit", carol.get(BOS + folder).json().getString("accessright"));

		String other = DriveFiles.folder(alice, "DSROOT", DriveFiles.unique("Batch"));
		DriveHttp.Answer partial = alice.post(BOS + other + "/allaccesses/batch/add", "{\"accessright\":\"read\",\"ids\":\"" + carolId + ",NOSUCHID\"}");
		// carolId succeeds and NOSUCHID fails, so the answer is 207 with failedIds naming it, and
		// one access is made.
		assertEquals(207, partial.status());
		assertEquals("[\"NOSUCHID\"]", partial.json().getJsonArray("failedIds").toString());
		assertEquals(1, alice.get(BOS + other + "/allaccesses").json().getInt("total"));
	}

	@Test
	void batchWithALoginNeedsIdsOrAnEmail() throws Exception {
		DriveHttp alice = DriveHttp.signedIn("alice");
		String folder = DriveFiles.folder(alice, "DSROOT", DriveFiles.unique("Batch"));
		// A login with neither ids nor an email answers 400; adding an email gives 200 and one
		// access.
		assertEquals(400, alice.post(BOS + folder + "/allaccesses/batch/add", "{\"accessright\":\"read\",\"login\":\"bob\"}").status());
		assertEquals(200, alice.post(BOS + folder + "/allaccesses/batch/add", "{\"accessright\":\"read\",\"login\":\"carol\",\"email\":\"carol.petit@example.com\"}").status());
		assertEquals(1, alice.get(BOS + folder + "/allaccesses").json().getInt("total"));
	}
}
