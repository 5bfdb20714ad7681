/*
 * Exercises link accesses under /resources/share/accesses through signed-in clients and checks the
 * notifications written to a log. The first test takes one access through creation, an expiration
 * change, mail restrictions and removal. The second shares folders with bob, one read only and one
 * with read_share. It then checks what a non-owner sees and which changes are refused with 403.
 */
package com.lanvebex.drive.share.proxy;

import static com.lanvebex.drive.DriveHttp.signedIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonObject;
import stubs.db.Store;

/**
 * The owner manages the link accesses of his objects; other users see them without url.
 */
class ENODriveShareAccessTest {

	private static final String ACCESSES = "/resources/share/accesses";

	/** Whether one notification sent holds all the texts. */
	private static boolean notified(String... texts) throws Exception {
		// Each log line is one notification, so all texts must appear on the same line; the file
		// lives in the folder named by the drive.data system property.
		return Files.readAllLines(Path.of(System.getProperty("drive.data"), "notifications.log")).stream()
				.anyMatch(line -> Arrays.stream(texts).allMatch(line::contains));
	}

	@Test
	void ownerCreatesEditsRestrictsAndRemovesAnAccess() throws Exception {
		DriveHttp alice = signedIn("alice");
		String id = DriveFiles.folder(alice, "DSROOT", "Link " + System.nanoTime());
		DriveHttp.Answer made = alice.post(ACCESSES, "{\"objectid\":\"" + id + "\"}");
		assertEquals(201, made.status(), made.body());
		// The token is not a field of the answer; it is cut from the url's token query parameter,
		// e.g. "...?token=abc&x=1" gives "abc".
		assertFalse(made.json().containsKey("token"));
		String token = made.json().getString("url").replaceAll(".*token=([^&]*).*", "$1");
		assertEquals(made.json().getString("url"), alice.get(ACCESSES + "/" + id).json().getString("url"));

		// The expiration comes back exactly as it was sent.
		assertEquals(200, alice.put(ACCESSES + "/" + id, "{\"expiration\":\"2030-01-01T00:00:00\"}").status());
		assertEquals("2030-01-01T00:00:00", alice.get(ACCESSES + "/" + id).json().getString("expiration"));

		String mail = "guest" + System.nanoTime() + "@example.com";
		// Restricting to two mails with proxyinfos holding the token sends a single NOTIF_MAIL
		// naming both guests as extern_users in the given order. The owner sees "remove" as the
		// first action of a restriction.
		DriveHttp.Answer restricted = alice.put(ACCESSES + "/" + id + "/restrictions", "{\"items\":[{\"mail\":\"" + mail
				+ "\"},{\"mail\":\"other@example.com\"}],\"proxyinfos\":{\"token\":\"" + token + "\",\"title\":\"Link\",\"message\":\"look\",\"expiration\":\"2030-01-01T00:00:00\"}}");
		assertEquals(200, restricted.status(), restricted.body());
		assertEquals("remove", restricted.json().getJsonArray("actions").getString(0));
		assertTrue(notified("NOTIF_MAIL", "\"extern_users\":[\"" + mail + "\",\"other@example.com\"]"));
		JsonObject restrictions = alice.get(ACCESSES + "/" + id).json().getJsonArray("restrictions").getJsonObject(0);
		assertEquals(mail, restrictions.getString("mail"));
		assertEquals("remove", restrictions.getJsonArray("actions").getString(0));

		// After removal, reading answers 204 and a second removal answers 404.
		assertEquals(204, alice.delete(ACCESSES + "/" + id).status());
		assertEquals(204, alice.get(ACCESSES + "/" + id).status());
		assertEquals(404, alice.delete(ACCESSES + "/" + id).status());
	}

	@Test
	void othersSeeNoUrlAndOnlySharersMayChange() throws Exception {
		DriveHttp alice = signedIn("alice"), bob = signedIn("bob"), carol = signedIn("carol");
		String read = DriveFiles.folder(alice, "DSROOT", "Read " + System.nanoTime()), reshare = DriveFiles.folder(alice, "DSROOT", "Reshare " + System.nanoTime());
		// Bob's physical id comes from the stub store's Person "bob" with revision "-".
		String bobId = Store.get().find("Person", "bob", "-").physicalid;
		assertEquals(200, alice.post("/resources/3ddrive/v1/bos/" + read + "/allaccesses",
				"{\"accessright\":\"read\",\"id\":\"" + bobId + "\",\"physicalid\":\"" + bobId + "\",\"type\":\"Person\"}").status());
		assertEquals(200, alice.post("/resources/3ddrive/v1/bos/" + reshare + "/allaccesses",
				"{\"accessright\":\"read_share\",\"id\":\"" + bobId + "\",\"physicalid\":\"" + bobId + "\",\"type\":\"Person\"}").status());
		String url = alice.post(ACCESSES, "{\"objectid\":\"" + read + "\"}").json().getString("url");
		assertEquals(200, alice.put(ACCESSES + "/" + read + "/restrictions", "{\"items\":[{\"mail\":\"a@example.com\"}]}").status());

		JsonObject seen = bob.get(ACCESSES + "/" + read).json();
		// With read only, bob gets neither the url nor the token anywhere in the body, and no
		// actions on restrictions.
		assertFalse(seen.containsKey("url"));
		assertFalse(seen.toString().contains(url.replaceAll(".*token=([^&]*).*", "$1")));
		assertTrue(seen.getJsonArray("restrictions").getJsonObject(0).getJsonArray("actions").isEmpty());
		assertEquals(403, bob.put(ACCESSES + "/" + read, "{\"expiration\":\"2031-01-01T00:00:00\"}").status());
		assertEquals(403, bob.put(ACCESSES + "/" + read + "/restrictions", "{\"items\":[]}").status());
		assertEquals(403, bob.delete(ACCESSES + "/" + read).status());
		// Carol has no share on the folder, so she may not create a link for it.
		assertEquals(403, carol.post(ACCESSES, "{\"objectid\":\"" + reshare + "\"}").status());
		// A client made with the constructor instead of signedIn is refused here, even with
		// alice's login.
		assertEquals(403, new DriveHttp("alice", "alice").post(ACCESSES, "{\"objectid\":\"" + reshare + "\"}").status());

		// read_share lets bob create the link as sharer, and alice is notified with the reshare
		// message and the text "inode%252F" followed by the folder id.
		DriveHttp.Answer reshared = bob.post(ACCESSES, "{\"objectid\":\"" + reshare + "\"}");
		assertEquals(201, reshared.status(), reshared.body());
		assertEquals("bob", reshared.json().getString("sharer"));
		assertTrue(bob.get(ACCESSES + "/" + reshare).json().containsKey("url"));
		assertTrue(notified("\"users_target\":[\"alice\"]", "drive.owner.reshare.msg", "inode%252F" + reshare));
	}
}
