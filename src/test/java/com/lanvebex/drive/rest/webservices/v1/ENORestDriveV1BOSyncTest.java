/*
 * Tests the sync listing. modified=0 lists the whole tree under a new folder, starting with the
 * folder itself. A time in seconds lists only later changes. The waits of 1.1 seconds on each side
 * of the later change place it in a second after the time asked for and keep earlier changes out
 * of it.
 */
package com.lanvebex.drive.rest.webservices.v1;

import static com.lanvebex.drive.DriveFiles.folder;
import static com.lanvebex.drive.DriveHttp.signedIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonObject;

/**
 * The sync listing, full or since a time, through the started server.
 */
class ENORestDriveV1BOSyncTest {

	private static final String V1 = "/resources/3ddrive/v1";

	private static List<String> titles(JsonObject page) {
		return page.getJsonArray("items").stream().map(i -> i.asJsonObject().getString("title")).collect(Collectors.toList());
	}

	@Test
	void fullListingThenChangesSince() throws Exception {
		DriveHttp alice = signedIn("alice");
		String top = "Sync " + System.nanoTime();
		String root = folder(alice, "DSROOT", top);
		folder(alice, root, "Old");
		// modified=0 gives the start folder and then its child.
		assertEquals(List.of(top, "Old"), titles(alice.get(V1 + "/bos/" + root + "/sync?modified=0").json()));
		// A limit that is not a number gives 500.
		assertEquals(500, alice.get(V1 + "/bos/" + root + "/sync?modified=0&limit=many").status());

		// Whole seconds, the unit the modified parameter takes: 12,345 ms gives 12.
		long since = System.currentTimeMillis() / 1000;
		Thread.sleep(1100);
		String late = "Sync late " + System.nanoTime();
		folder(alice, "DSROOT", late);
		// Another user's folder made in the same window must not show up in this user's changes.
		folder(signedIn("bob"), "DSROOT", "Sync not for alice " + System.nanoTime());
		Thread.sleep(1100);
		JsonObject changes = alice.get(V1 + "/bos/DSROOT/sync?limit=100&modified=" + since).json();
		// Only titles starting with "Sync " are kept, since other tests change the same root; of
		// those, only the late folder should be listed.
		assertEquals(List.of(late), titles(changes).stream().filter(t -> t.startsWith("Sync ")).collect(Collectors.toList()));
		assertEquals("DSROOT", changes.getJsonArray("items").stream().filter(i -> late.equals(i.asJsonObject().getString("title"))).findFirst().get()
				.asJsonObject().getString("parentid"));
		// The answer's modified field is a string of seconds, not earlier than the time asked for.
		assertTrue(Long.parseLong(changes.getString("modified")) >= since);
		// limit=0 gives a total of 0.
		assertEquals(0, alice.get(V1 + "/bos/DSROOT/sync?limit=0&modified=" + since).json().getInt("total"));
	}
}
