/*
 * Tests an admin reading, editing and removing the drive of an owner made fresh for each test.
 * owner writes a users file into a temporary directory, holding the bundled users.properties plus
 * one line for the owner in a given state, and points the drive.users property at it. restoreUsers
 * puts the property back after each test. ownersDrive signs the owner in once so that his drive
 * exists, then finds it in the admin list. The removal test rewrites the file with the owner
 * Inactive between requests, so it relies on the users file being read again on later requests.
 */
package com.lanvebex.drive.rest.webservices.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonObject;

/**
 * An admin reads, changes and removes one user's drive.
 */
class ENORestDriveV1AdminDriveTest {

	private static final String DRIVES = "/resources/3ddrive/v1/admin/drives";

	/**
	 * The nanoTime suffix makes the login new for each test instance, so the owner filter finds
	 * only this test's drive.
	 */
	private final String login = "owner" + System.nanoTime();
	/**
	 * Read when the test instance is built, before any test changes it, so restoreUsers can put
	 * back the original value or clear it when there was none.
	 */
	private final String saved = System.getProperty("drive.users");

	@TempDir
	Path dir;

	@AfterEach
	void restoreUsers() {
		// System.setProperty throws on a null value, so a property that was never set must be
		// cleared instead.
		if (null == saved) System.clearProperty("drive.users");
		else System.setProperty("drive.users", saved);
	}

	/** Signs in from a users file holding the usual users and this test's owner, in that state. */
	private void owner(String state) throws Exception {
		String users = new String(getClass().getResourceAsStream("/users.properties").readAllBytes(), StandardCharsets.UTF_8);
		Path file = dir.resolve(state + ".properties");
		// The leading newline starts the owner's line on its own even when the bundled file has no
		// final newline; the login fills three of the fields, and the state is the last field.
		Files.writeString(file, users + "\n" + login + " = " + login + ", Dave, " + login + ", " + login + "@example.com, false, " + state + "\n");
		System.setProperty("drive.users", file.toString());
	}

	/** The owner's drive, made by his first visit, as the admin lists it. */
	private JsonObject ownersDrive(DriveHttp admin) throws Exception {
		owner("Active");
		// The login is used as both user name and password, matching the line written by owner;
		// this first visit makes the drive.
		assertEquals(200, new DriveHttp(login, login).get("/resources/3ddrive/v1/bos/DSROOT/contents").status());
		// withactions=true makes each item carry the actions array that the removal test checks.
		return admin.get(DRIVES + "?limit=5&withactions=true&filteron=fullnameowner&filter=" + login).json().getJsonArray("items").getJsonObject(0);
	}

	@Test
	void driveIsRemovedOnlyOnceItsOwnerIsInactive() throws Exception {
		DriveHttp admin = DriveHttp.as("admin");
		JsonObject drive = ownersDrive(admin);
		String url = DRIVES + "/" + drive.getString("physicalid");
		assertEquals("active", drive.getString("ownerstatus"));
		// A drive made by a first visit reports a quota of -1.
		assertEquals(-1, drive.getInt("quota"));
		assertFalse(drive.getJsonArray("actions").toString().contains("delete"));
		// While the owner is active, delete is not among the actions and the removal is refused
		// with 500.
		assertEquals(500, admin.delete(url).status());

		// Rewriting the users file changes only the owner's state; the drive URL stays the same.
		owner("Inactive");
		JsonObject inactive = admin.get(url + "?withactions=true").json();
		assertEquals("inactive", inactive.getString("ownerstatus"));
		assertTrue(inactive.getJsonArray("actions").toString().contains("delete"));
		assertEquals("{}", admin.delete(url).body());
		// Once removed, reading the drive gives 400 and a second removal gives 500.
		assertEquals(400, admin.get(url).status());
		assertEquals(500, admin.delete(url).status());
	}

	@Test
	void titleAndQuotaAreChangedByTheAdmin() throws Exception {
		DriveHttp admin = DriveHttp.as("admin");
		String url = DRIVES + "/" + ownersDrive(admin).getString("physicalid");
		JsonObject edited = admin.put(url, "{\"title\":\"Team files\",\"quota\":7}").json();
		assertEquals("Team files", edited.getString("title"));
		assertEquals(7, edited.getInt("quota"));
		// The PUT answer equals a fresh GET, so the edit answers the drive as stored.
		assertEquals(edited, admin.get(url).json());
		// The owner sees the new title on his own root, so the drive title and the root title are
		// one value.
		assertEquals("Team files", new DriveHttp(login, login).get("/resources/3ddrive/v1/bos/DSROOT").json().getString("title"));

		// Sending the same values again gives 500, as does a quota that is not a number.
		assertEquals(500, admin.put(url, "{\"title\":\"Team files\",\"quota\":7}").status());
		assertEquals(500, admin.put(url, "{\"quota\":\"lots\"}").status());
		assertEquals(400, admin.get(DRIVES + "/NOSUCHDRIVE").status());
		assertEquals(500, admin.put(DRIVES + "/NOSUCHDRIVE", "{\"quota\":1}").status());
	}
}
