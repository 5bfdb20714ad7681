/*
 * Makes a folder under the user's root and gives it three subfolders, created out of alphabetical
 * order. It then reads the folder's contents with limit, page, sort and fields parameters and
 * checks the total, page count, order and kept keys. It also finds the new folder among the root's
 * contents and gets 404 for an unknown id.
 */
package com.lanvebex.drive.rest.model;

import static com.lanvebex.drive.DriveFiles.folder;
import static com.lanvebex.drive.rest.model.ENODriveFolderTest.V1;
import static com.lanvebex.drive.DriveHttp.signedIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonObject;

/**
 * A folder's content, paged, sorted, with chosen fields, through the started server.
 */
class ENODriveFolderContentTest {

	private static List<String> titles(JsonObject page) {
		// Titles are kept in the order the server sent them, so comparing the list checks the
		// sort.
		return page.getJsonArray("items").stream().map(i -> i.asJsonObject().getString("title")).collect(Collectors.toList());
	}

	@Test
	void contentsPagedSortedWithFields() throws Exception {
		DriveHttp alice = signedIn("alice");
		String parent = folder(alice, "DSROOT", "Contents " + System.nanoTime());
		for (String title : new String[] { "Beta", "Alpha", "Gamma" }) {
			folder(alice, parent, title);
		}
		String contents = V1 + "/bos/" + parent + "/contents";

		JsonObject first = alice.get(contents + "?limit=2&page=0&sort=atitle").json();
		assertEquals(3, first.getInt("total"));
		// The page count is rounded up: 3 items at limit 2 make 2 pages. Page 0 holds two items
		// and page 1 holds one, because pages count from 0.
		assertEquals(2, first.getInt("nbPages"));
		assertEquals(List.of("Alpha", "Beta"), titles(first));
		assertEquals(List.of("Gamma"), titles(alice.get(contents + "?limit=2&page=1&sort=atitle").json()));
		assertEquals(List.of("Gamma", "Beta", "Alpha"), titles(alice.get(contents + "?sort=dtitle").json()));

		JsonObject only = alice.get(contents + "?fields=title").json().getJsonArray("items").getJsonObject(0);
		assertEquals(2, only.size());
		assertEquals(parent, alice.get(contents).json().getJsonArray("items").getJsonObject(0).getString("parentid"));
		// One leading minus excludes every name in the list, so both owner and fullnameowner are
		// gone.
		JsonObject without = alice.get(contents + "?fields=-owner,fullnameowner").json().getJsonArray("items").getJsonObject(0);
		assertFalse(without.containsKey("owner") || without.containsKey("fullnameowner"));
		assertEquals("Alpha", titles(alice.get(contents + "?fields=-owner&sort=atitle").json()).get(0));

		// findFirst().get() throws if the new folder is not among the root's contents.
		assertEquals(parent, alice.get(V1 + "/bos/DSROOT/contents?fields=title").json().getJsonArray("items").stream()
				.map(i -> i.asJsonObject().getString("id")).filter(parent::equals).findFirst().get());
		assertEquals(404, alice.get(V1 + "/bos/NOSUCHID/contents").status());
	}
}
