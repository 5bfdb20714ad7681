package com.lanvebex.drive.rest.webservices.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

/**
 * J19: online co-editing sessions of a file.
 */
class X3DDriveRestV1ODESessionTest {

	private static final String BOS = "/resources/3ddrive/v1/bos/";

	/** Uploads the content to the file server and returns its receipt. */
	static String receipt(DriveHttp user, String title, String content) throws Exception {
		return DriveFiles.receipt(user, content.getBytes(StandardCharsets.UTF_8), title);
	}

	/** Makes a file of that content in the user's root folder and returns its id. */
	static String newFile(DriveHttp user, String title, String content) throws Exception {
		DriveHttp.Answer made = user.post(BOS + "DSROOT/contents",
				"{\"type\":\"DriveFile\",\"title\":\"" + title + "\",\"receipt\":\"" + receipt(user, title, content) + "\"}");
		assertEquals(201, made.status(), made.body());
		return made.json().getString("id");
	}

	private static int iterations(DriveHttp user, String id) throws Exception {
		return user.get(BOS + id + "/iterations").json().getInt("total");
	}

	@Test
	void openAutosaveAndCloseSessions() throws Exception {
		DriveHttp alice = DriveHttp.as("alice");
		String title = "ode" + System.nanoTime() + ".txt";
		String file = newFile(alice, title, "first");
		String other = newFile(alice, "other" + title, "other");
		assertEquals("", alice.get(BOS + file + "/odesession").json().getString("dockeytouse"));

		String key = alice.post(BOS + file + "/odesession", "{}").json().getString("dockeytouse");
		assertTrue(key.matches(file + "-\\d+"), key);
		assertEquals(key, alice.post(BOS + file + "/odesession", "{}").json().getString("dockeytouse"));
		assertEquals(key, alice.get(BOS + file + "/odesession").json().getString("dockeytouse"));
		assertNotEquals(key, alice.post(BOS + other + "/odesession", "{}").json().getString("dockeytouse"));
		assertEquals(1, iterations(alice, file));

		DriveHttp.Answer saved = alice.put(BOS + file + "/odesession", "{\"title\":\"" + title + "\",\"clientmodified\":\"" + (System.currentTimeMillis() / 1000 + 3600)
				+ "\",\"receipt\":\"" + receipt(alice, title, "second!") + "\"}");
		assertEquals(200, saved.status(), saved.body());
		assertEquals(7, saved.json().getInt("size"));
		assertEquals(1, iterations(alice, file));

		assertEquals("{}", alice.delete(BOS + file + "/odesession?connectedusers=2").body());
		assertEquals(2, iterations(alice, file));
		assertEquals(key, alice.get(BOS + file + "/odesession").json().getString("dockeytouse"));

		// the last user leaves: the iteration of the current content goes, the older one stays
		assertEquals(200, alice.delete(BOS + file + "/odesession?connectedusers=0").status());
		assertEquals(1, iterations(alice, file));
		assertEquals("", alice.get(BOS + file + "/odesession").json().getString("dockeytouse"));
	}

	@Test
	void mistakesOnSessions() throws Exception {
		DriveHttp alice = DriveHttp.as("alice");
		String title = "odeerr" + System.nanoTime() + ".txt";
		String file = newFile(alice, title, "content");

		// closing a session never opened changes nothing
		assertEquals("{}", alice.delete(BOS + file + "/odesession?connectedusers=0").body());
		assertEquals(0, iterations(alice, file));

		assertEquals(404, alice.get(BOS + "NOSUCHID/odesession").status());
		assertEquals(404, alice.post(BOS + "NOSUCHID/odesession", "{}").status());
		assertEquals(500, alice.delete(BOS + "NOSUCHID/odesession?connectedusers=0").status());

		// new content sent without the file's title is not saved
		assertEquals(500, alice.put(BOS + file + "/odesession", "{\"receipt\":\"" + receipt(alice, title, "other") + "\"}").status());
		assertEquals(7, alice.get(BOS + file).json().getInt("size"));
	}
}
