/*
 * Checks the caller's recents listing over HTTP. recents() turns it into an ordered map of id to
 * interaction and checks every item on the way. order() keeps only the test's own ids, in listing
 * order. Because the order goes by the second of the interaction, nextSecond() sleeps between
 * actions so that each gets its own timestamp. A random 8-character tag keeps the file names of
 * the runs apart.
 */
package com.lanvebex.drive.rest.webservices.v1;

import static com.lanvebex.drive.DriveFiles.BOS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonObject;

/**
 * The files the caller recently created, opened or changed.
 */
class X3DDriveRestV1RecentsTest {

	/** The caller's recents as id to interaction, newest first. */
	private static Map<String, String> recents(DriveHttp user) throws Exception {
		DriveHttp.Answer list = user.get(BOS + "recents");
		assertEquals(200, list.status(), list.body());
		// LinkedHashMap keeps the server's order, which order() and the paging check below rely
		// on.
		Map<String, String> out = new LinkedHashMap<>();
		for (JsonObject item : list.json().getJsonArray("items").getValuesAs(JsonObject.class)) {
			assertFalse(item.getString("lastinteract").isEmpty());
			assertEquals("recents", item.getString("root"));
			out.put(item.getString("id"), item.getString("interaction"));
		}
		return out;
	}

	/** The ids among these, in the order the recents give them. */
	private static List<String> order(Map<String, String> recents, String... ids) {
		// For recents [x, second, y, first] and ids first, second, this gives [second, first].
		return recents.keySet().stream().filter(List.of(ids)::contains).toList();
	}

	/** Recents are ordered by the date of the interaction, to the second. */
	private static void nextSecond() throws InterruptedException {
		// 1100 ms rather than 1000 so that the next action falls in a later second despite timing
		// drift.
		Thread.sleep(1100);
	}

	@Test
	void createdOpenedAndChangedFilesNewestFirst() throws Exception {
		DriveHttp bob = DriveHttp.as("bob");
		String tag = UUID.randomUUID().toString().substring(0, 8);
		String first = DriveFiles.file(bob, "DSROOT", "recent1-" + tag + ".txt", "one".getBytes()).json().getString("id");
		nextSecond();
		String second = DriveFiles.file(bob, "DSROOT", "recent2-" + tag + ".txt", "two".getBytes()).json().getString("id");
		Map<String, String> recents = recents(bob);
		assertEquals(List.of(second, first), order(recents, first, second));
		assertEquals("CREATED", recents.get(first));

		nextSecond();
		// Opening with open=true moves the file to the front and marks it OPENED.
		assertEquals(200, bob.get(BOS + first + "/fileurl?open=true").status());
		recents = recents(bob);
		assertEquals(List.of(first, second), order(recents, first, second));
		assertEquals("OPENED", recents.get(first));

		nextSecond();
		// A rename counts as MODIFIED and brings that file back ahead of the opened one.
		assertEquals(200, bob.put(BOS + second, "{\"title\":\"renamed-" + tag + ".txt\"}").status());
		recents = recents(bob);
		assertEquals(List.of(second, first), order(recents, first, second));
		assertEquals("MODIFIED", recents.get(second));

		// With limit=1, total and nbPages both equal the item count, and page=1 holds the second
		// item, so pages count from 0.
		JsonObject page = bob.get(BOS + "recents?limit=1&page=1").json();
		assertEquals(recents.size(), page.getInt("total"));
		assertEquals(recents.size(), page.getInt("nbPages"));
		assertEquals(List.copyOf(recents.keySet()).get(1), page.getJsonArray("items").getJsonObject(0).getString("id"));
	}

	@Test
	void recentsFollowTrashAndStayPersonal() throws Exception {
		DriveHttp bob = DriveHttp.as("bob");
		String file = DriveFiles.file(bob, "DSROOT", "recent-" + UUID.randomUUID().toString().substring(0, 8) + ".txt", "x".getBytes()).json().getString("id");
		// Another user's recents never hold bob's file.
		assertFalse(recents(DriveHttp.as("carol")).containsKey(file));

		// With open=false the interaction is not replaced: the file stays CREATED.
		assertEquals(200, bob.get(BOS + file + "/fileurl?open=false").status());
		assertEquals("CREATED", recents(bob).get(file));

		// Deleting drops the file from recents; restoring it from the trash brings it back as
		// RESTORED.
		assertEquals(200, bob.delete(BOS + file).status());
		assertFalse(recents(bob).containsKey(file));
		assertEquals(200, bob.put("/resources/3ddrive/v1/trash/" + file, "{}").status());
		assertEquals("RESTORED", recents(bob).get(file));
	}
}
