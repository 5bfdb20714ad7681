/*
 * Trashes a file and a folder that has contents. It then checks the trash listing (order, paging,
 * parent), the view of one trashed item, and emptying the whole trash with the resulting drop in
 * usage. V1 and usage are package-visible so the single-item trash test can share them.
 */
package com.lanvebex.drive.rest.webservices.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonObject;

/**
 * Items moved to the trash, listed, shown and deleted for good by emptying the trash.
 */
class ENORestDriveV1TrashedContentsTest {

	static final String V1 = "/resources/3ddrive/v1";

	/** The owner's usage, as the root folder shows it. */
	static long usage(DriveHttp user) throws Exception {
		// Parses the usage string that the root folder returns for fields=usage.
		return Long.parseLong(user.get(V1 + "/bos/DSROOT?fields=usage").json().getString("usage"));
	}

	@Test
	void trashedItemsAreListedShownAndEmptied() throws Exception {
		DriveHttp carol = DriveHttp.as("carol");
		String file = DriveFiles.file(carol, "DSROOT", "trash-file.txt", "1234".getBytes()).json().getString("id");
		// Emptying the trash first removes items left by earlier runs, so the totals below count
		// only this test's items.
		assertEquals("{}", carol.delete(V1 + "/trash").body());
		String folder = DriveFiles.folder(carol, "DSROOT", "trash-folder");
		String sub = DriveFiles.folder(carol, folder, "sub");
		DriveFiles.file(carol, sub, "inside.txt", "12345678".getBytes());
		// Usage is read while both the 4-byte file and the 8-byte inside.txt are present.
		long usage = usage(carol);

		assertEquals("{}", carol.delete(V1 + "/bos/" + file).body());
		// The folder is trashed with sub and inside.txt inside it; only the folder itself shows up
		// as a trash item.
		assertEquals("{}", carol.delete(V1 + "/bos/" + folder).body());
		// Trashed items no longer appear in the root listing.
		assertFalse(carol.get(V1 + "/bos/DSROOT/contents?fields=title").body().contains("trash-"));

		// Folders come first: the second page of one item holds the file
		JsonObject page = carol.get(V1 + "/trash?limit=1&page=1&fields=title,parentid").json();
		// The total is 2, the folder and the file; the folder is on page 0, so page 1 holds the
		// file.
		assertEquals(2, page.getInt("total"));
		assertEquals(2, page.getInt("nbPages"));
		assertEquals(1, page.getJsonArray("items").size());
		JsonObject item = page.getJsonArray("items").getJsonObject(0);
		assertEquals("trash-file.txt", item.getString("title"));
		// A trashed item reports TRASH as its parentid, not its former parent.
		assertEquals("TRASH", item.getString("parentid"));
		assertEquals(2, carol.get(V1 + "/trash").json().getJsonArray("items").size());

		JsonObject shown = carol.get(V1 + "/trash/" + file).json();
		assertEquals("TRASH", shown.getString("parentid"));
		assertEquals("TRASH", shown.getString("root"));
		assertEquals(4, shown.getInt("size"));

		assertEquals("{}", carol.delete(V1 + "/trash").body());
		assertEquals(0, carol.get(V1 + "/trash").json().getJsonArray("items").size());
		// Emptying frees 4 + 8 = 12 bytes, including the file nested two levels inside the trashed
		// folder.
		assertEquals(usage - 12, usage(carol));
		// Once the trash is emptied the file can no longer be shown, so the answer is 404.
		assertEquals(404, carol.get(V1 + "/trash/" + file).status());
	}
}
