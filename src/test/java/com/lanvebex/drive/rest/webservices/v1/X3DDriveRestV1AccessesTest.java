/*
 * Covers an object's access list and its effect on another user. Alice shares a folder with bob,
 * lists the accesses, raises bob to edit and removes him. Users without access and malformed share
 * requests are refused, read_share allows resharing, and bob leaves a share. share is the helper
 * that other tests in the package call to give a Person a right.
 */
package com.lanvebex.drive.rest.webservices.v1;

import static com.lanvebex.drive.DriveFiles.BOS;
import static com.lanvebex.drive.DriveHttp.signedIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonObject;

/**
 * The access list of an object (add, list, change, remove, leave), and the rights it gives
 * when the user browses, reads, edits or is refused.
 */
class X3DDriveRestV1AccessesTest {

	/** Shares the object with a person and gives the answer. */
	static DriveHttp.Answer share(DriveHttp client, String id, String login, String right) throws Exception {
		// The body is built by plain concatenation with no escaping, so the login and right must
		// not contain quotes; the type is always Person.
		return client.post(BOS + id + "/allaccesses", "{\"accessright\":\"" + right + "\",\"id\":\"" + login + "\",\"type\":\"Person\"}");
	}

	@Test
	void shareChangeAndRemoveARightOnAFolder() throws Exception {
		DriveHttp alice = signedIn("alice"), bob = signedIn("bob");
		String folder = DriveFiles.folder(alice, "DSROOT", DriveFiles.unique("Team"));
		String doc = DriveFiles.file(alice, folder, "plan.txt", "plan".getBytes()).json().getString("id");

		// Unlike share, this body also carries a message.
		DriveHttp.Answer shared = alice.post(BOS + folder + "/allaccesses", "{\"accessright\":\"read\",\"id\":\"bob\",\"type\":\"Person\",\"message\":\"look\"}");
		assertEquals(200, shared.status(), shared.body());
		assertEquals("read", shared.json().getString("accessright"));
		// The access entry's physicalid, not the login, is the key used later to change and remove
		// bob's right.
		String bobId = shared.json().getString("physicalid");
		// Reads notifications.log from the directory named by the drive.data system property; the
		// share must have written an entry targeting bob.
		assertTrue(Files.readString(Path.of(System.getProperty("drive.data"), "notifications.log")).contains("\"users_target\":[\"bob\"]"));
		JsonObject list = alice.get(BOS + folder + "/allaccesses?withactions=true").json();
		assertEquals(1, list.getInt("total"));
		assertEquals("bob", list.getJsonArray("items").getJsonObject(0).getString("id"));

		// A right on the folder also applies to the file inside it.
		assertEquals("read", bob.get(BOS + doc).json().getString("accessright"));
		assertEquals(1, bob.get(BOS + folder + "/contents").json().getInt("total"));
		// A read right cannot rename, so the answer is 500.
		assertEquals(500, bob.put(BOS + doc, "{\"title\":\"bob.txt\"}").status());

		DriveHttp.Answer edit = alice.put(BOS + folder + "/allaccesses/" + bobId, "{\"accessright\":\"edit\"}");
		assertEquals("edit", edit.json().getString("accessright"));
		// After the right is raised to edit, the same rename succeeds.
		assertEquals("bob.txt", bob.put(BOS + doc, "{\"title\":\"bob.txt\"}").json().getString("title"));

		assertEquals("{}", alice.delete(BOS + folder + "/allaccesses/" + bobId).body());
		// Once his access is removed, bob can no longer see the file, and the answer is 404.
		assertEquals(404, bob.get(BOS + doc).status());
	}

	@Test
	void refusalsAndMistakes() throws Exception {
		DriveHttp alice = signedIn("alice"), bob = signedIn("bob"), carol = signedIn("carol");
		String folder = DriveFiles.folder(alice, "DSROOT", DriveFiles.unique("Private"));
		String doc = DriveFiles.file(alice, folder, "secret.txt", "secret".getBytes()).json().getString("id");

		// Carol has no access: reads answer 404, while a rename and reading the access list answer
		// 500.
		assertEquals(404, carol.get(BOS + doc).status());
		assertEquals(404, carol.get(BOS + folder + "/contents").status());
		assertEquals(500, carol.put(BOS + doc, "{\"title\":\"x.txt\"}").status());
		assertEquals(500, carol.get(BOS + doc + "/allaccesses").status());
		// Carol's failed rename left alice's title in place.
		assertTrue(alice.get(BOS + doc).json().getString("title").endsWith("secret.txt"));

		// An unknown login gives 500, owner cannot be given as a right (400), and a body without
		// an id gives 400.
		assertEquals(500, share(alice, doc, "nobody", "read").status());
		assertEquals(400, share(alice, doc, "bob", "owner").status());
		assertEquals(400, alice.post(BOS + doc + "/allaccesses", "{\"accessright\":\"read\"}").status());

		String bobId = share(alice, folder, "bob", "read").json().getString("physicalid");
		// With plain read, bob cannot reshare.
		assertEquals(500, share(bob, doc, "carol", "read").status());
		alice.put(BOS + folder + "/allaccesses/" + bobId, "{\"accessright\":\"read_share\"}");
		// With read_share, bob may reshare, but only up to read: edit fails and read succeeds.
		assertEquals(500, share(bob, doc, "carol", "edit").status());
		DriveHttp.Answer reshared = share(bob, doc, "carol", "read");
		assertEquals(200, reshared.status(), reshared.body());
		assertEquals(200, carol.get(BOS + doc).status());
		// Carol gets the file bob shared with her but not the folder above it.
		assertEquals(404, carol.get(BOS + folder).status());
	}

	@Test
	void leavingAShare() throws Exception {
		DriveHttp alice = signedIn("alice"), bob = signedIn("bob");
		String folder = DriveFiles.folder(alice, "DSROOT", DriveFiles.unique("Leave"));
		String doc = DriveFiles.file(alice, folder, "in.txt", "in".getBytes()).json().getString("id");
		share(alice, folder, "bob", "edit");

		// Bob's right comes from the folder, so leaving through the file answers 400, while
		// leaving through the folder succeeds.
		assertEquals(400, bob.delete(BOS + doc + "/allaccesses").status());
		assertEquals("{}", bob.delete(BOS + folder + "/allaccesses").body());
		assertEquals(404, bob.get(BOS + doc).status());
		// After bob leaves, alice's folder has no accesses left.
		assertEquals(0, alice.get(BOS + folder + "/allaccesses").json().getInt("total"));
	}
}
