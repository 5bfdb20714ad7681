/*
 * Tests browsing a folder tree. The first test builds a folder with two subfolders, one nested
 * folder and a file, then checks the order and paths of the listing, paging by depth, and the
 * exclude and filter bodies. The other tests cover a folder shared with the user and show that a
 * failed browse does not block the same session's next browse. items joins each title and path as
 * title@path.
 */
package com.lanvebex.drive.rest.webservices.v1;

import static com.lanvebex.drive.DriveFiles.file;
import static com.lanvebex.drive.DriveFiles.folder;
import static com.lanvebex.drive.DriveHttp.signedIn;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonObject;

/**
 * Browse a folder tree through the started server.
 */
class ENORestDriveV1BrowseTest {

	private static final String V1 = "/resources/3ddrive/v1";

	private static List<String> items(JsonObject page) {
		return page.getJsonArray("items").stream().map(i -> i.asJsonObject().getString("title") + "@" + i.asJsonObject().getString("path"))
				.collect(Collectors.toList());
	}

	@Test
	void browseLevelsExcludeAndFilter() throws Exception {
		DriveHttp alice = signedIn("alice");
		String top = "Browse " + System.nanoTime();
		String root = folder(alice, "DSROOT", top);
		String left = folder(alice, root, "Left");
		folder(alice, root, "Right");
		folder(alice, left, "Deep");
		file(alice, root, "note.txt", "hello".getBytes());
		String browse = V1 + "/bos/" + root + "/browse";
		// The path of every direct child of the start folder.
		String in = "My Files/" + top + "/";

		// The start folder comes first, and the order is depth first: Deep follows its parent Left
		// before Right.
		assertEquals(List.of(top + "@My Files/", "Left@" + in, "Deep@" + in + "Left/", "Right@" + in, "note.txt@" + in), items(alice.get(browse).json()));
		// recurselevel=1 leaves out Deep, leaving the start folder and its three children, 4 in
		// all; page=1 is the second page of two.
		JsonObject one = alice.get(browse + "?recurselevel=1&limit=2&page=1").json();
		assertEquals(4, one.getInt("total"));
		assertEquals(2, one.getInt("nbPages"));
		assertEquals(List.of("Right@" + in, "note.txt@" + in), items(one));

		// Excluding Left also drops its child Deep.
		assertEquals(List.of(top + "@My Files/", "Right@" + in, "note.txt@" + in), items(alice.post(browse, "{\"exclude\":[\"" + left + "\"]}").json()));
		// The DriveFolder filter drops the file but keeps the start folder.
		assertEquals(List.of(top + "@My Files/", "Left@" + in, "Deep@" + in + "Left/", "Right@" + in), items(alice.post(browse, "{\"filter\":\"DriveFolder\"}").json()));
		// At depth one the root's own item comes first, with the id DSROOT.
		assertEquals("DSROOT", alice.get(V1 + "/bos/DSROOT/browse?recurselevel=1").json().getJsonArray("items").getJsonObject(0).getString("id"));
		assertEquals(404, alice.get(V1 + "/bos/NOSUCHID/browse").status());
	}

	@Test
	void browseAFolderSharedWithMe() throws Exception {
		DriveHttp bob = signedIn("bob");
		String shared = folder(bob, "DSROOT", "Browse shared " + System.nanoTime());
		folder(bob, shared, "Inner");
		// The folder is shared with read rights through the share call of the accesses test.
		assertEquals(200, X3DDriveRestV1AccessesTest.share(bob, shared, "alice", "read").status());

		JsonObject page = signedIn("alice").get(V1 + "/bos/" + shared + "/browse?limit=10").json();
		// Total 2 is the shared folder and Inner, and every item carries the read right.
		assertEquals(2, page.getInt("total"));
		assertEquals("Inner", page.getJsonArray("items").getJsonObject(1).getString("title"));
		page.getJsonArray("items").forEach(i -> assertEquals("read", i.asJsonObject().getString("accessright")));
		// A user the folder was not shared with gets 404.
		assertEquals(404, signedIn("carol").get(V1 + "/bos/" + shared + "/browse?limit=10").status());
	}

	@Test
	void aBrowseThatFailsReleasesItsSessionLock() throws Exception {
		// A browse that fails midway no longer leaves its session marked as browsing, so the next
		// browses of the same session run.
		DriveHttp bob = signedIn("bob");
		// Each failing browse is followed by one that succeeds, for GET and POST and for a new
		// sign-in.
		assertEquals(500, bob.get(V1 + "/bos/DSROOT/browse?limit=many").status());
		assertEquals(200, bob.get(V1 + "/bos/DSROOT/browse").status());
		assertEquals(500, bob.post(V1 + "/bos/DSROOT/browse?limit=many", "{}").status());
		assertEquals(200, bob.post(V1 + "/bos/DSROOT/browse", "{}").status());
		assertEquals(200, signedIn("bob").get(V1 + "/bos/DSROOT/browse").status());
	}
}
