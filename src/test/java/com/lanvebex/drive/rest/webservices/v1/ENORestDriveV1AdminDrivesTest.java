/*
 * Tests paging, sorting and filtering of the admin drive list. field pulls one string field from
 * each item of a page, and sorted gives a case-insensitive sorted copy, so each sorted answer can
 * be checked against the same values sorted locally. The first test visits the root as three users
 * so that at least three drives exist. The second test shows that a request without limit gets no
 * items and that a limit which is not a number fails.
 */
package com.lanvebex.drive.rest.webservices.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonObject;

/**
 * The admin's list of the drives.
 */
class ENORestDriveV1AdminDrivesTest {

	private static final String DRIVES = "/resources/3ddrive/v1/admin/drives";

	private static List<String> field(JsonObject page, String name) {
		return page.getJsonArray("items").stream().map(i -> i.asJsonObject().getString(name)).toList();
	}

	private static List<String> sorted(List<String> values, boolean ascending) {
		// A copy is sorted so the list from the server stays as it came and can be compared with
		// the result.
		List<String> copy = new ArrayList<>(values);
		// Descending order is the reverse of the same case-insensitive order; the test checks
		// alname against the ascending order and dfname against the descending one.
		copy.sort(ascending ? String.CASE_INSENSITIVE_ORDER : String.CASE_INSENSITIVE_ORDER.reversed());
		return copy;
	}

	@Test
	void drivesArePagedSortedAndFiltered() throws Exception {
		for (String user : new String[] { "alice", "bob", "carol" }) {
			DriveHttp.as(user).get("/resources/3ddrive/v1/bos/DSROOT");
		}
		DriveHttp admin = DriveHttp.as("admin");
		JsonObject all = admin.get(DRIVES + "?limit=100&sort=alname").json();
		int total = all.getInt("total");
		List<String> lastNames = field(all, "lname");
		assertTrue(total >= 3 && total == lastNames.size());
		assertEquals(sorted(lastNames, true), lastNames);
		List<String> firstNames = field(admin.get(DRIVES + "?limit=100&sort=dfname").json(), "fname");
		assertEquals(sorted(firstNames, false), firstNames);

		JsonObject second = admin.get(DRIVES + "?limit=2&page=1&sort=alname").json();
		// Pages of two round up: a total of 5 gives (5 + 1) / 2 = 3 pages.
		assertEquals((total + 1) / 2, second.getInt("nbPages"));
		// page=1 is the second page, so pages count from zero; Math.min keeps the end of subList
		// within the list when the total is 3.
		assertEquals(lastNames.subList(2, Math.min(4, total)), field(second, "lname"));

		// A partial full name is enough to match, and here it matches exactly one drive.
		JsonObject alice = admin.get(DRIVES + "?limit=10&filteron=fullnameowner&filter=Alice%20Mar").json();
		assertEquals(1, alice.getInt("total"));
		assertEquals("alice", field(alice, "id").get(0));
		assertEquals("alice.martin@example.com", field(alice, "email").get(0));
		// filteron and filter are paired by position, so ownerstatus takes active and
		// fullnameowner takes the name.
		JsonObject active = admin.get(DRIVES + "?limit=100&filteron=ownerstatus,fullnameowner&filter=active,bob").json();
		assertEquals(List.of("bob"), field(active, "id"));
	}

	@Test
	void listNeedsNumbers() throws Exception {
		DriveHttp admin = DriveHttp.as("admin");
		// With no limit given the list answers no items.
		assertEquals(0, admin.get(DRIVES).json().getJsonArray("items").size());
		assertEquals(500, admin.get(DRIVES + "?limit=ten").status());
	}
}
