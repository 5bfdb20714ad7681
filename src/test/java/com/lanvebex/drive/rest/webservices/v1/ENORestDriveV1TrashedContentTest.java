/*
 * Tests single-item trash calls: restoring to the former parent or to a given parent and title,
 * refusals when the name is taken or the item is not in the trash, and deleting a trashed file for
 * good. It reuses V1 and the usage helper from the trash-listing test. After deletion it reads the
 * stub store directly to see what is left.
 */
package com.lanvebex.drive.rest.webservices.v1;

import static com.lanvebex.drive.rest.webservices.v1.ENORestDriveV1TrashedContentsTest.V1;
import static com.lanvebex.drive.rest.webservices.v1.ENORestDriveV1TrashedContentsTest.usage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonObject;
import stubs.db.Store;

/**
 * Restoring one trashed item, and deleting it for good.
 */
class ENORestDriveV1TrashedContentTest {

	@Test
	void restoreToFormerOrGivenParentUnlessTheNameIsTaken() throws Exception {
		DriveHttp carol = DriveHttp.as("carol");
		String first = DriveFiles.file(carol, "DSROOT", "restore-a.txt", "first".getBytes()).json().getString("id");
		String folder = DriveFiles.folder(carol, "DSROOT", "restore-target");
		carol.delete(V1 + "/bos/" + first);
		// A new file with the same title now sits where the first one used to be in DSROOT.
		String second = DriveFiles.file(carol, "DSROOT", "restore-a.txt", "second".getBytes()).json().getString("id");

		// An empty body restores to the former parent, where restore-a.txt already exists, so the
		// answer is 409 nameNotUnique.
		DriveHttp.Answer clash = carol.put(V1 + "/trash/" + first, "{}");
		assertEquals(409, clash.status());
		assertEquals("nameNotUnique", clash.json().getJsonObject("error").getString("errorCode"));

		// A new title and a new parent together avoid the clash.
		JsonObject moved = carol.put(V1 + "/trash/" + first, "{\"title\":\"restore-b.txt\",\"parentid\":\"" + folder + "\"}").json();
		assertEquals(folder, moved.getString("parentid"));
		assertEquals("restore-b.txt", moved.getString("title"));
		assertTrue(carol.get(V1 + "/bos/" + folder + "/contents?fields=title").body().contains("restore-b.txt"));

		carol.delete(V1 + "/bos/" + second);
		// second's former parent was DSROOT, and its name is free there because first came back as
		// restore-b.txt in another folder.
		assertEquals("DSROOT", carol.put(V1 + "/trash/" + second, "{}").json().getString("parentid"));

		// An item that is not in the trash has no former parent
		DriveHttp.Answer notTrashed = carol.put(V1 + "/trash/" + second, "{}");
		// second was restored just above, so a second restore fails with parentNotAvailable.
		assertEquals(409, notTrashed.status());
		assertEquals("parentNotAvailable", notTrashed.json().getJsonObject("error").getString("errorCode"));
	}

	@Test
	void deleteForGoodLowersUsageAndCutsTheIterations() throws Exception {
		DriveHttp carol = DriveHttp.as("carol");
		String file = DriveFiles.file(carol, "DSROOT", "forgood.txt", "first".getBytes()).json().getString("id");
		DriveFiles.update(carol, file, "forgood.txt", "second content".getBytes());
		// The first listed iteration holds the earlier content, "first".
		String iteration = carol.get(V1 + "/bos/" + file + "/iterations").json().getJsonArray("items").getJsonObject(0).getString("id");
		// Usage is read after the update, while the current content is the 14-byte "second
		// content".
		long usage = usage(carol);

		carol.delete(V1 + "/bos/" + file);
		// Deleting from the trash answers an empty JSON object.
		assertEquals("{}", carol.delete(V1 + "/trash/" + file).body());
		// Usage drops by exactly 14, the length of "second content".
		assertEquals(usage - 14, usage(carol));
		assertEquals(404, carol.get(V1 + "/bos/" + file).status());
		// The iteration is left without its file, for the purge batch
		assertNotNull(Store.get().find(iteration));
		assertTrue(Store.get().connections(iteration, "Drive Iteration", true).isEmpty());
	}
}
