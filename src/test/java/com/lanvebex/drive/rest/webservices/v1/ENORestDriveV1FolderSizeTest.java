/*
 * Checks, through the running server's REST API, that a folder's size call sums the bytes of every
 * file below it and counts the folders and files there, that recurse=1 narrows this to direct
 * children, and that the drive-wide size also reports the quota. The test builds its own tree
 * under DSROOT with a nanoTime suffix in the title, so a repeat run makes a fresh folder rather
 * than clashing with an old one.
 */
package com.lanvebex.drive.rest.webservices.v1;

import static com.lanvebex.drive.DriveFiles.file;
import static com.lanvebex.drive.DriveFiles.folder;
import static com.lanvebex.drive.DriveHttp.signedIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonObject;

/**
 * The size of a folder and of the caller's drive through the started server.
 */
class ENORestDriveV1FolderSizeTest {

	private static final String V1 = "/resources/3ddrive/v1";

	@Test
	void sizesAndCountsOfFolderAndDrive() throws Exception {
		DriveHttp alice = signedIn("alice");
		String root = folder(alice, "DSROOT", "Sizes " + System.nanoTime());
		String sub = folder(alice, root, "Sub");
		folder(alice, sub, "Empty");
		file(alice, root, "ten.txt", "0123456789".getBytes());
		file(alice, sub, "five.txt", "abcde".getBytes());

		// Full depth: ten.txt (10 bytes) plus five.txt (5 bytes) gives "15", sent as a string; Sub
		// and Empty make 2 folders, the two text files make 2 files.
		JsonObject all = alice.get(V1 + "/bos/" + root + "/size").json();
		assertEquals(root, all.getString("physicalid"));
		assertEquals("15", all.getString("size"));
		assertEquals(2, all.getInt("folders"));
		assertEquals(2, all.getInt("files"));
		// With recurse=1 only the root's direct children count: the 10 bytes of ten.txt, one
		// folder (Sub) and one file.
		JsonObject level = alice.get(V1 + "/bos/" + root + "/size?recurse=1").json();
		assertEquals("10", level.getString("size"));
		assertEquals(1, level.getInt("folders"));
		assertEquals(1, level.getInt("files"));

		JsonObject drive = alice.get(V1 + "/bos/dsroot/size").json();
		// other tests share alice's drive: it holds at least the files above
		assertTrue(Long.parseLong(drive.getString("size")) >= 15, drive.toString());
		// The quota is 5000 MiB written in bytes, 5000 × 1024 × 1024 = 5,242,880,000.
		assertEquals(5000L * 1024 * 1024, Long.parseLong(drive.getString("quota")));
		// An unknown id answers 500, not 404.
		assertEquals(500, alice.get(V1 + "/bos/NOSUCHID/size").status());
	}
}
