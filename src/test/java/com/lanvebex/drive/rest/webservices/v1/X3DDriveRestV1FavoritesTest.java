/*
 * Checks favorites for carol: adding a file and a folder one at a time, the listing and its
 * paging, removing, and batch add and delete with comma-separated ids. A second test covers
 * unknown ids, repeated adds and removing an item that is not a favorite. The helpers fetch the
 * favorites list with an optional query, assert 200, and collect the item ids in answer order.
 */
package com.lanvebex.drive.rest.webservices.v1;

import static com.lanvebex.drive.DriveFiles.BOS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonObject;

/**
 * Favorites, added and removed one at a time or in batches, and listed.
 */
class X3DDriveRestV1FavoritesTest {

	/**
	 * The query is appended as given, so it must be empty or start with "?".
	 */
	private static JsonObject favorites(DriveHttp user, String query) throws Exception {
		DriveHttp.Answer list = user.get(BOS + "favorites" + query);
		assertEquals(200, list.status(), list.body());
		return list.json();
	}

	private static List<String> ids(JsonObject list) {
		return list.getJsonArray("items").stream().map(i -> i.asJsonObject().getString("id")).collect(Collectors.toList());
	}

	private static List<String> favoriteIds(DriveHttp user, String query) throws Exception {
		return ids(favorites(user, query));
	}

	@Test
	void addListPageAndRemoveFavorites() throws Exception {
		DriveHttp carol = DriveHttp.as("carol");
		// An 8-character random tag keeps the titles distinct from favorites left by other tests
		// or runs.
		String tag = UUID.randomUUID().toString().substring(0, 8);
		String file = DriveFiles.file(carol, "DSROOT", "fav-" + tag + ".txt", "favorite me".getBytes()).json().getString("id");
		String folderId = DriveFiles.folder(carol, "DSROOT", "fav-" + tag);

		DriveHttp.Answer added = carol.post(BOS + "favorites/" + file, "{}");
		assertEquals(200, added.status(), added.body());
		assertTrue(added.json().getBoolean("favorite"));
		assertEquals("text/plain", added.json().getString("mimetype"));
		// "favorite me" is 11 bytes long.
		assertEquals(11, added.json().getInt("size"));
		assertEquals("application/folder", carol.post(BOS + "favorites/" + folderId, "{}").json().getString("mimetype"));

		JsonObject all = favorites(carol, "");
		// The total is read rather than assumed, since the list can hold favorites from other
		// tests.
		int total = all.getInt("total");
		List<String> ids = ids(all);
		assertTrue(ids.contains(file) && ids.contains(folderId), all.toString());
		assertEquals("favorites", all.getJsonArray("items").getJsonObject(ids.indexOf(file)).getString("root"));

		JsonObject page = favorites(carol, "?limit=1&page=1");
		assertEquals(total, page.getInt("total"));
		// With limit=1 each page holds one item, so the page count equals the total; page=1 is the
		// second item.
		assertEquals(total, page.getInt("nbPages"));
		// This relies on the paged list keeping the same order as the full list.
		assertEquals(List.of(ids.get(1)), ids(page));

		DriveHttp.Answer removed = carol.delete(BOS + "favorites/" + file);
		assertEquals(200, removed.status(), removed.body());
		assertEquals("{}", removed.body());
		assertFalse(favoriteIds(carol, "").contains(file));
		// Removing a favorite also clears the favorite flag on the object itself.
		assertFalse(carol.get(BOS + file).json().getBoolean("favorite"));

		// The batch ids are one comma-separated string, and lastmodifier is sent as WEBAPP.
		DriveHttp.Answer batch = carol.post(BOS + "favorites/batch/add", "{\"ids\":\"" + file + "\",\"lastmodifier\":\"WEBAPP\"}");
		assertEquals(200, batch.status(), batch.body());
		assertTrue(favoriteIds(carol, "").contains(file));
		batch = carol.post(BOS + "favorites/batch/delete", "{\"ids\":\"" + file + "," + folderId + "\",\"lastmodifier\":\"WEBAPP\"}");
		assertEquals(200, batch.status(), batch.body());
		ids = favoriteIds(carol, "");
		// One batch delete removes both the file and the folder.
		assertFalse(ids.contains(file) || ids.contains(folderId));
	}

	@Test
	void unknownIdsAndRepeatsAreHarmless() throws Exception {
		DriveHttp carol = DriveHttp.as("carol");
		String file = DriveFiles.file(carol, "DSROOT", "fav-" + UUID.randomUUID().toString().substring(0, 8) + ".txt", "twice".getBytes()).json().getString("id");

		// Adding an unknown id on its own answers 404.
		assertEquals(404, carol.post(BOS + "favorites/NOSUCHID", "{}").status());
		assertEquals(200, carol.post(BOS + "favorites/" + file, "{}").status());
		// Adding the same file twice succeeds both times, yet it is listed only once.
		assertEquals(200, carol.post(BOS + "favorites/" + file, "{}").status());
		assertEquals(1, favoriteIds(carol, "").stream().filter(file::equals).count());
		assertEquals(200, carol.delete(BOS + "favorites/" + file).status());
		assertFalse(favoriteIds(carol, "").contains(file));

		DriveHttp.Answer notFavorite = carol.delete(BOS + "favorites/" + file);
		// Removing a file that is not a favorite answers 500 with a plain-text body.
		assertEquals(500, notFavorite.status());
		assertEquals("Operation Failed", notFavorite.body());

		// Known ids are added, the unknown ones are answered together in one string.
		DriveHttp.Answer batch = carol.post(BOS + "favorites/batch/add", "{\"ids\":\"BAD1," + file + ",BAD2\",\"lastmodifier\":\"WEBAPP\"}");
		assertEquals(207, batch.status(), batch.body());
		assertEquals("[\"BAD1,BAD2\"]", batch.json().getJsonArray("failedIds").toString());
		assertTrue(favoriteIds(carol, "").contains(file));
		batch = carol.post(BOS + "favorites/batch/delete", "{\"ids\":\"" + file + ",BAD3\",\"lastmodifier\":\"WEBAPP\"}");
		assertEquals(207, batch.status(), batch.body());
		// The delete's failure list holds only BAD3, and the file is still removed.
		assertEquals("[\"BAD3\"]", batch.json().getJsonArray("failedIds").toString());
		assertFalse(favoriteIds(carol, "").contains(file));
	}
}
