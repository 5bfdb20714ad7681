/*
 * Exercises the co-editing session endpoint BOS + id + "/odesession" over HTTP as alice. GET reads
 * the current document key, which is empty when no session is open, and POST opens or rejoins a
 * session. PUT saves new content given by an upload receipt, and DELETE closes with the count of
 * users still connected. iterations() reads how many versions the server keeps, so each step can
 * check when one is added or dropped. Titles carry System.nanoTime() so that repeated runs make
 * distinct files.
 */
package com.lanvebex.drive.rest.webservices.v1;

import static com.lanvebex.drive.DriveFiles.BOS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

/**
 * Online co-editing sessions of a file.
 */
class X3DDriveRestV1ODESessionTest {

	/**
	 * Reads only the "total" field of the file's iteration listing, not the items.
	 */
	private static int iterations(DriveHttp user, String id) throws Exception {
		return user.get(BOS + id + "/iterations").json().getInt("total");
	}

	@Test
	void openAutosaveAndCloseSessions() throws Exception {
		DriveHttp alice = DriveHttp.as("alice");
		String title = "ode" + System.nanoTime() + ".txt";
		String file = DriveFiles.file(alice, "DSROOT", title, "first".getBytes()).json().getString("id");
		String other = DriveFiles.file(alice, "DSROOT", "other" + title, "other".getBytes()).json().getString("id");
		assertEquals("", alice.get(BOS + file + "/odesession").json().getString("dockeytouse"));

		// The key is the file id, a dash and digits; a second POST and a GET give it back
		// unchanged, and another file gets another key, so a key belongs to one file while its
		// session is open.
		String key = alice.post(BOS + file + "/odesession", "{}").json().getString("dockeytouse");
		assertTrue(key.matches(file + "-\\d+"), key);
		assertEquals(key, alice.post(BOS + file + "/odesession", "{}").json().getString("dockeytouse"));
		assertEquals(key, alice.get(BOS + file + "/odesession").json().getString("dockeytouse"));
		assertNotEquals(key, alice.post(BOS + other + "/odesession", "{}").json().getString("dockeytouse"));
		// Opening the session records one iteration; a file without a session has none, as the
		// second test shows.
		assertEquals(1, iterations(alice, file));

		// clientmodified is seconds since the epoch plus one hour; the receipt carries "second!",
		// 7 bytes, which the size check below expects, and saving inside the session adds no
		// iteration.
		DriveHttp.Answer saved = alice.put(BOS + file + "/odesession", "{\"title\":\"" + title + "\",\"clientmodified\":\"" + (System.currentTimeMillis() / 1000 + 3600)
				+ "\",\"receipt\":\"" + DriveFiles.receipt(alice, "second!".getBytes(), title) + "\"}");
		assertEquals(200, saved.status(), saved.body());
		assertEquals(7, saved.json().getInt("size"));
		assertEquals(1, iterations(alice, file));

		// With 2 users still connected, closing answers "{}", adds an iteration and keeps the same
		// key for them.
		assertEquals("{}", alice.delete(BOS + file + "/odesession?connectedusers=2").body());
		assertEquals(2, iterations(alice, file));
		assertEquals(key, alice.get(BOS + file + "/odesession").json().getString("dockeytouse"));

		// the last user leaves: the iteration of the current content goes, the older one stays
		assertEquals(200, alice.delete(BOS + file + "/odesession?connectedusers=0").status());
		assertEquals(1, iterations(alice, file));
		// Once nobody is connected the key is empty again, as before the first POST.
		assertEquals("", alice.get(BOS + file + "/odesession").json().getString("dockeytouse"));
	}

	@Test
	void mistakesOnSessions() throws Exception {
		DriveHttp alice = DriveHttp.as("alice");
		String title = "odeerr" + System.nanoTime() + ".txt";
		String file = DriveFiles.file(alice, "DSROOT", title, "content".getBytes()).json().getString("id");

		// closing a session never opened changes nothing
		assertEquals("{}", alice.delete(BOS + file + "/odesession?connectedusers=0").body());
		assertEquals(0, iterations(alice, file));

		assertEquals(404, alice.get(BOS + "NOSUCHID/odesession").status());
		assertEquals(404, alice.post(BOS + "NOSUCHID/odesession", "{}").status());
		// For an unknown id, reading and opening answer 404 but closing answers 500.
		assertEquals(500, alice.delete(BOS + "NOSUCHID/odesession?connectedusers=0").status());

		// new content sent without the file's title is not saved
		assertEquals(500, alice.put(BOS + file + "/odesession", "{\"receipt\":\"" + DriveFiles.receipt(alice, "other".getBytes(), title) + "\"}").status());
		// The size stays 7, the length of "content", so the refused PUT left the stored content as
		// it was.
		assertEquals(7, alice.get(BOS + file).json().getInt("size"));
	}
}
