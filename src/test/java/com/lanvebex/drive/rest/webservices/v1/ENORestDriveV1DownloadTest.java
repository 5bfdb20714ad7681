/*
 * Tests downloads: each endpoint answers JSON with a url, and the bytes come from a second request
 * to that url. One file comes back as its own bytes. A folder gives a zip whose entries start with
 * the folder title, and several ids give a zip of bare names. fileurl gives the extension and a
 * url for the raw content. The second test shows expand=true on a gml file inside a folder with
 * parentheses in its title giving entries relative to that file's folder.
 */
package com.lanvebex.drive.rest.webservices.v1;

import static com.lanvebex.drive.DriveFiles.BOS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonObject;

/**
 * Downloads of a file, a folder, several items and a file's direct URL.
 */
class ENORestDriveV1DownloadTest {

	@Test
	void downloadsGiveTheUploadedBytes() throws Exception {
		DriveHttp bob = DriveHttp.as("bob");
		String title = DriveFiles.unique("download");
		String folder = DriveFiles.folder(bob, "DSROOT", title);
		byte[] picture = DriveFiles.png(3, 2);
		String png = DriveFiles.file(bob, folder, "p.png", picture).json().getString("id");
		String txt = DriveFiles.file(bob, folder, "t.txt", "text".getBytes()).json().getString("id");

		JsonObject one = bob.get(BOS + png + "/download").json();
		assertEquals("p.png", one.getString("filename"));
		assertArrayEquals(picture, bob.get(one.getString("url")).bytes());

		Map<String, String> zip = DriveFiles.unzip(bob.get(bob.get(BOS + folder + "/download").json().getString("url")).bytes());
		// The folder's two files are both in the zip.
		assertEquals(2, zip.size());
		assertEquals("text", zip.get(title + "/t.txt"));

		zip = DriveFiles.unzip(bob.get(bob.get(BOS + "download?ids=" + txt + "," + png).json().getString("url")).bytes());
		assertEquals(2, zip.size());
		// Entries in a zip of several ids have no folder prefix.
		assertEquals("text", zip.get("t.txt"));

		JsonObject url = bob.get(BOS + txt + "/fileurl").json();
		assertEquals("txt", url.getString("extension"));
		assertEquals("text", bob.get(url.getString("url")).body());

		assertEquals(404, bob.get(BOS + "unknown/download").status());
		assertEquals(404, bob.get(BOS + "unknown/fileurl").status());
		// When none of the ids is known the answer is 204, not 404.
		assertEquals(204, bob.get(BOS + "download?ids=unknown,other").status());
	}

	@Test
	void expandedGmlInAFolderWithParenthesesGivesPathsInsideTheFolder() throws Exception {
		DriveHttp bob = DriveHttp.as("bob");
		String folder = DriveFiles.folder(bob, "DSROOT", DriveFiles.unique("Plan (v2)"));
		String sub = DriveFiles.folder(bob, folder, "sub");
		// The file names sub/part.gml in its content, and expand adds that file to the zip.
		String top = DriveFiles.file(bob, folder, "top.gml", "uses sub/part.gml".getBytes()).json().getString("id");
		DriveFiles.file(bob, sub, "part.gml", "part".getBytes());

		DriveHttp.Answer download = bob.get(BOS + top + "/download?expand=true");
		assertEquals(200, download.status(), download.body());
		Map<String, String> zip = DriveFiles.unzip(bob.get(download.json().getString("url")).bytes());
		// Map.of equality checks that the zip holds exactly these two entries and nothing under
		// the folder's title.
		assertEquals(Map.of("top.gml", "uses sub/part.gml", "sub/part.gml", "part"), zip);
	}
}
