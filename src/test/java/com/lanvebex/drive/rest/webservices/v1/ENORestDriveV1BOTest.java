package com.lanvebex.drive.rest.webservices.v1;

import static com.lanvebex.drive.DriveFiles.BOS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

/**
 * J07: new content for a file through PUT /bos/{id} with a receipt, and its move.
 */
class ENORestDriveV1BOTest {

	@Test
	void newContentMakesAnIteration() throws Exception {
		DriveHttp bob = DriveHttp.as("bob");
		String folder = DriveFiles.folder(bob, "DSROOT", DriveFiles.unique("edit"));
		String id = DriveFiles.file(bob, folder, "note.txt", "one".getBytes(StandardCharsets.UTF_8)).json().getString("id");

		String receipt = DriveFiles.receipt(bob, "two, longer".getBytes(StandardCharsets.UTF_8), "note.txt");
		DriveHttp.Answer edited = bob.put(BOS + id, "{\"title\":\"note.txt\",\"receipt\":\"" + receipt + "\"}");
		assertEquals(200, edited.status(), edited.body());
		assertEquals(11, edited.json().getInt("size"));
		assertEquals("two, longer", bob.get(bob.get(BOS + id + "/download").json().getString("url")).body());
		assertEquals(1, bob.get(BOS + id + "/iterations").json().getInt("total"));

		// an unknown receipt changes nothing, the new iteration included
		assertEquals(500, bob.put(BOS + id, "{\"title\":\"note.txt\",\"receipt\":\"unknown\"}").status());
		// new content under another name is not an update of this file
		receipt = DriveFiles.receipt(bob, "three".getBytes(StandardCharsets.UTF_8), "other.txt");
		assertEquals(500, bob.put(BOS + id, "{\"title\":\"other.txt\",\"receipt\":\"" + receipt + "\"}").status());
		assertEquals(1, bob.get(BOS + id + "/iterations").json().getInt("total"));
		assertEquals("two, longer", bob.get(bob.get(BOS + id + "/download").json().getString("url")).body());

		// a move alone keeps the name; a rename onto a sibling's title is refused
		String target = DriveFiles.folder(bob, folder, "target");
		assertEquals(target, bob.put(BOS + id, "{\"parentid\":\"" + target + "\"}").json().getString("parentid"));
		assertEquals("note.txt", bob.get(BOS + target + "/contents?fields=title").json().getJsonArray("items").getJsonObject(0).getString("title"));
		DriveFiles.file(bob, target, "taken.txt", "other".getBytes(StandardCharsets.UTF_8));
		assertEquals("nameNotUnique", bob.put(BOS + id, "{\"title\":\"taken.txt\"}").json().getJsonObject("error").getString("errorCode"));
	}
}
