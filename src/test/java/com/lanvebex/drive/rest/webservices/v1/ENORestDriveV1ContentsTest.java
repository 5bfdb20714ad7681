/*
 * Exercises the drive REST API over HTTP as the user alice, covering upload and check-in, name
 * clashes, updates in place, inserting published media and duplicating files and folder trees.
 * Each test first creates its own folder under DSROOT with a name from DriveFiles.unique, so runs
 * do not meet each other's items. Files are made through DriveFiles.file, and their content is
 * then read back by asking an item's download endpoint for a url and fetching that url. Error
 * cases are checked by status code alone, except the first name clash, which also checks its error
 * code.
 */
package com.lanvebex.drive.rest.webservices.v1;

import static com.lanvebex.drive.DriveFiles.BOS;
import static com.lanvebex.drive.rest.webservices.v1.ENORestDriveV1TrashedContentsTest.usage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

/**
 * Upload and check-in, and duplicating, through POST /bos/{id}/contents and /insert.
 */
class ENORestDriveV1ContentsTest {

	/**
	 * Encodes as UTF-8, so the ASCII strings used here have one byte per character, which the size
	 * and usage checks rely on.
	 */
	private static byte[] text(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	void uploadCheckInAndUpdateAsNewIteration() throws Exception {
		DriveHttp alice = DriveHttp.as("alice");
		String folder = DriveFiles.folder(alice, "DSROOT", DriveFiles.unique("upload"));
		DriveHttp.Answer created = DriveFiles.file(alice, folder, "a.txt", text("first"));
		assertEquals(201, created.status(), created.body());
		String id = created.json().getString("id");
		// "first" is five bytes, so the size is expected to be 5.
		assertEquals(5, created.json().getInt("size"));
		assertEquals(201, DriveFiles.file(alice, folder, "b.txt", text("other")).status());

		// A second upload with an existing title and no update flag is refused with 409 and the
		// code nameNotUnique.
		DriveHttp.Answer clash = DriveFiles.file(alice, folder, "a.txt", text("second!"));
		assertEquals(409, clash.status());
		assertEquals("nameNotUnique", clash.json().getJsonObject("error").getString("errorCode"));

		// With update=true the same title replaces the content of a.txt, using a receipt for the
		// new bytes, instead of clashing.
		DriveHttp.Answer update = alice.post(BOS + folder + "/contents?update=true",
				"{\"type\":\"DriveFile\",\"title\":\"a.txt\",\"receipt\":\"" + DriveFiles.receipt(alice, text("second!"), "a.txt") + "\"}");
		assertEquals(200, update.status(), update.body());
		// The update keeps the id and sets the size to 7, the byte count of "second!". The
		// iterations endpoint is then expected to report a total of one.
		assertEquals(id, update.json().getString("id"));
		assertEquals(7, update.json().getInt("size"));
		assertEquals(1, alice.get(BOS + id + "/iterations").json().getInt("total"));

		// A DriveFile body without a receipt gets 400, while a receipt the server does not know
		// gets 500.
		assertEquals(400, alice.post(BOS + folder + "/contents", "{\"type\":\"DriveFile\",\"title\":\"c.txt\"}").status());
		assertEquals(500, alice.post(BOS + folder + "/contents", "{\"type\":\"DriveFile\",\"title\":\"c.txt\",\"receipt\":\"unknown\"}").status());
	}

	@Test
	void insertFromCommunityMedia() throws Exception {
		DriveHttp alice = DriveHttp.as("alice");
		String folder = DriveFiles.folder(alice, "DSROOT", DriveFiles.unique("insert"));
		String id = DriveFiles.file(alice, folder, "media.txt", text("media")).json().getString("id");
		// Publishing to community c1 returns the id_media that the insert body refers to.
		String media = alice.post(BOS + id + "/publish", "{\"communityid\":\"c1\"}").json().getString("id_media");

		// platformid is sent even though it is empty, because the body without it (checked at the
		// end of this test) gets 400.
		String insert = "{\"platformid\":\"\",\"mediaid\":\"" + media + "\"}";
		DriveHttp.Answer inserted = alice.post(BOS + folder + "/insert", insert);
		assertEquals(200, inserted.status(), inserted.body());
		// The folder already holds media.txt, so the inserted copy is expected under the suffixed
		// title media_1.txt.
		assertEquals("media_1.txt", inserted.json().getString("title"));
		String url = alice.get(BOS + inserted.json().getString("id") + "/download").json().getString("url");
		assertEquals("media", alice.get(url).body());

		assertEquals(500, alice.post(BOS + folder + "/insert", "{\"platformid\":\"\",\"mediaid\":\"unknown\"}").status());
		assertEquals(400, alice.post(BOS + folder + "/insert", "{\"mediaid\":\"" + media + "\"}").status());
	}

	@Test
	void duplicateFileAndFolderTree() throws Exception {
		DriveHttp alice = DriveHttp.as("alice");
		String top = DriveFiles.folder(alice, "DSROOT", DriveFiles.unique("dup"));
		// The source folder is given a fixed clientcreated value, so the later checks can tell
		// that a copy gets its own created time while the source keeps this one.
		String source = alice.post(BOS + top + "/contents", "{\"type\":\"DriveFolder\",\"title\":\"src\",\"clientcreated\":\"1000000000\"}").json().getString("id");
		String file = DriveFiles.file(alice, source, "f.txt", text("copied")).json().getString("id");
		String sub = DriveFiles.folder(alice, source, "sub");
		DriveFiles.file(alice, sub, "g.txt", text("nested"));

		String copyOfFile = "{\"type\":\"DriveFile\",\"duplicatedfrom\":\"" + file + "\"}";
		// Duplicating f.txt into its own folder clashes with 409, while the autoname route answers
		// 200 with a new id and the title f_1.txt.
		DriveHttp.Answer clash = alice.post(BOS + source + "/contents", copyOfFile);
		assertEquals(409, clash.status());
		DriveHttp.Answer named = alice.post(BOS + source + "/contents/autoname", copyOfFile);
		assertEquals(200, named.status(), named.body());
		assertEquals("f_1.txt", named.json().getString("title"));
		assertNotEquals(file, named.json().getString("id"));
		assertEquals("copied", alice.get(alice.get(BOS + named.json().getString("id") + "/download").json().getString("url")).body());

		String target = DriveFiles.folder(alice, top, "target");
		DriveHttp.Answer folderCopy = alice.post(BOS + target + "/contents", "{\"type\":\"DriveFolder\",\"duplicatedfrom\":\"" + source + "\"}");
		assertEquals(201, folderCopy.status(), folderCopy.body());
		assertNotEquals("1000000000", folderCopy.json().getString("created"));
		assertEquals("1000000000", alice.get(BOS + source).json().getString("created"));
		String zip = alice.get(BOS + folderCopy.json().getString("id") + "/download?expand=true").json().getString("url");
		// The zip of the copied tree also holds f_1.txt, made by the autoname step, so the copy
		// reflects the source as it was when the copy was made.
		assertEquals(Map.of("src/f.txt", "copied", "src/f_1.txt", "copied", "src/sub/g.txt", "nested"), DriveFiles.unzip(alice.get(zip).bytes()));
		// A second copy of the same folder into target clashes, because src already exists there.
		assertEquals(409, alice.post(BOS + target + "/contents", "{\"type\":\"DriveFolder\",\"duplicatedfrom\":\"" + source + "\"}").status());

		String gml = DriveFiles.file(alice, source, "top.gml", text("uses part.gml")).json().getString("id");
		DriveFiles.file(alice, source, "part.gml", text("part"));
		// top.gml holds 13 bytes ("uses part.gml") and part.gml holds 4. Copying top.gml with
		// expand=true is expected to raise usage by 13 + 4, so part.gml is copied along with it.
		long usage = usage(alice);
		assertEquals(201, alice.post(BOS + target + "/contents?expand=true", "{\"type\":\"DriveFile\",\"duplicatedfrom\":\"" + gml + "\"}").status());
		assertEquals(usage + 13 + 4, usage(alice));
	}
}
