/*
 * Tests publishing drive files to a community. The first publish names a tenant, and the
 * platformid it answers is sent with the second publish. The checks cover the fields of the second
 * answer. refusedPublishing checks the status for a folder, an unknown id and an empty platformid.
 */
package com.lanvebex.drive.rest.webservices.v1;

import static com.lanvebex.drive.DriveFiles.BOS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonObject;

/**
 * Publishing drive files to a community of the community platform.
 */
class ENORestDriveV1BOPublishTest {

	@Test
	void publishFiles() throws Exception {
		DriveHttp alice = DriveHttp.as("alice");
		String title = "pub" + System.nanoTime() + ".txt";
		String file = DriveFiles.file(alice, "DSROOT", title, "publish me".getBytes()).json().getString("id");
		String other = DriveFiles.file(alice, "DSROOT", "other" + title, "me too".getBytes()).json().getString("id");

		// a tenant names the platform in place of a platform id
		JsonObject first = alice.post(BOS + other + "/publish", "{\"communityid\":\"c2\",\"tenantid\":\"T1\"}").json();
		// The answer ties the media to the file through objectid.
		assertEquals(other, first.getString("objectid"));

		// ispublished is a JSON boolean and isdownloadable is the string "TRUE"; both come back as
		// true.
		DriveHttp.Answer published = alice.post(BOS + file + "/publish",
				"{\"communityid\":\"c1\",\"platformid\":\"" + first.getString("platformid") + "\",\"ispublished\":true,\"isdownloadable\":\"TRUE\"}");
		assertEquals(200, published.status(), published.body());
		JsonObject media = published.json();
		assertEquals("c1", media.getString("communityid"));
		assertEquals(title, media.getString("title"));
		assertEquals(file, media.getString("objectid"));
		assertTrue(media.getBoolean("published") && media.getBoolean("downloadable"));
		// Illustration is false when it is not asked for, and selectanswer comes back as all.
		assertFalse(media.getBoolean("illustration"));
		assertEquals("all", media.getString("selectanswer"));
		// Each publish makes a new media, so the two ids differ.
		assertNotEquals(first.getString("id_media"), media.getString("id_media"));
	}

	@Test
	void refusedPublishing() throws Exception {
		DriveHttp alice = DriveHttp.as("alice");
		String title = "pubrefused" + System.nanoTime();
		String file = DriveFiles.file(alice, "DSROOT", title + ".txt", "content".getBytes()).json().getString("id");
		String folder = DriveFiles.folder(alice, "DSROOT", title);

		// the platform refuses: its error comes back as a server error
		DriveHttp.Answer ofFolder = alice.post(BOS + folder + "/publish", "{\"communityid\":\"c1\"}");
		assertEquals(500, ofFolder.status());

		assertEquals(400, alice.post(BOS + "NOSUCHID/publish", "{\"communityid\":\"c1\"}").status());
		// A body whose only field is an empty platformid gives 400.
		assertEquals(400, alice.post(BOS + file + "/publish", "{\"platformid\":\"\"}").status());
	}
}
