/*
 * Tests the admin's iteration-days setting through what it does to old iterations.
 * fileWithOldIteration uploads a file, updates it once to get one iteration, and then moves that
 * iteration's origin time back through the store stub. One test runs the purge batch before and
 * after lowering the setting, and another shows an update dropping the iterations that are too
 * old. The last two check that the value must be a JSON string and that a value ending in a space
 * still keeps recent iterations. Each test reads the setting first, and the tests that change it
 * put "30" back in a finally block.
 */
package com.lanvebex.drive.rest.webservices.v1;

import static com.lanvebex.drive.rest.webservices.v1.ENORestDriveV1AdminQuotaTest.V1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonArray;
import stubs.batch.BatchMain;
import stubs.db.Store;

/**
 * The days iterations are kept, as the purge batch and the file code use them.
 */
class ENORestDriveV1AdminIterationDaysTest {

	private static final String DAYS = V1 + "/admin/iterationsdays";

	private static JsonArray iterations(DriveHttp user, String fileId) throws Exception {
		return user.get(V1 + "/bos/" + fileId + "/iterations").json().getJsonArray("items");
	}

	/** A file of bob with one iteration, made {@code days} days ago; returns {file id, iteration id}. */
	private static String[] fileWithOldIteration(DriveHttp bob, int days) throws Exception {
		String title = "days-" + System.nanoTime() + ".txt";
		// The 10-byte upload makes the file and the 11-byte update turns the first version into
		// its one iteration.
		String id = DriveFiles.file(bob, "DSROOT", title, new byte[10]).json().getString("id");
		DriveFiles.update(bob, id, title, new byte[11]);
		String iteration = iterations(bob, id).getJsonObject(0).getString("id");
		Store store = Store.get();
		Store.Bo bo = store.find(iteration);
		// The store is told of the change before the field is edited and told it is done
		// afterwards.
		store.change(bo);
		// The long literal keeps the product in long arithmetic: 5 days moves the time back
		// 432,000,000 ms, and in int arithmetic 25 days would already pass Integer.MAX_VALUE.
		bo.originated -= days * 86_400_000L;
		store.changed();
		return new String[] { id, iteration };
	}

	@Test
	void purgeBatchUsesTheDaysSetByTheAdmin() throws Exception {
		DriveHttp admin = DriveHttp.as("admin");
		admin.get(DAYS);
		DriveHttp bob = DriveHttp.as("bob");
		String[] file = fileWithOldIteration(bob, 5);
		try {
			// With 10 days set, the 5-day-old iteration is younger than the limit and the batch
			// keeps it.
			admin.put(DAYS, "{\"iterationsdays\":\"10\"}");
			BatchMain.main(new String[] { "admin" });
			assertEquals(1, iterations(bob, file[0]).size());

			// The PUT answers the value as sent; with 3 days set, the next batch run removes the
			// 5-day-old iteration.
			assertEquals("{\"iterationsdays\":\"3\"}", admin.put(DAYS, "{\"iterationsdays\":\"3\"}").body());
			assertEquals("3", admin.get(DAYS).json().getString("iterationsdays"));
			BatchMain.main(new String[] { "admin" });
			assertEquals(0, iterations(bob, file[0]).size());
		} finally {
			admin.put(DAYS, "{\"iterationsdays\":\"30\"}");
		}
	}

	@Test
	void newIterationDropsTheOnesOlderThanTheDaysSet() throws Exception {
		DriveHttp admin = DriveHttp.as("admin");
		admin.get(DAYS);
		DriveHttp bob = DriveHttp.as("bob");
		String[] kept = fileWithOldIteration(bob, 5);
		String[] dropped = fileWithOldIteration(bob, 5);
		String title = bob.get(V1 + "/bos/" + dropped[0]).json().getString("title");
		// This update comes while the days are still the default 30, so this file keeps its
		// 5-day-old iteration and gains a fresh one.
		DriveFiles.update(bob, kept[0], bob.get(V1 + "/bos/" + kept[0]).json().getString("title"), new byte[12]);
		try {
			admin.put(DAYS, "{\"iterationsdays\":\"3\"}");
			// This update comes after the days were lowered to 3, so the 5-day-old iteration goes
			// and only the one made now stays.
			DriveFiles.update(bob, dropped[0], title, new byte[12]);
			// The other file was not updated after the change, so it still has both iterations; no
			// purge happened on it.
			assertEquals(2, iterations(bob, kept[0]).size());
			JsonArray left = iterations(bob, dropped[0]);
			assertEquals(1, left.size());
			assertNotEquals(dropped[1], left.getJsonObject(0).getString("id"));
		} finally {
			admin.put(DAYS, "{\"iterationsdays\":\"30\"}");
		}
	}

	@Test
	void theValueMustBeAString() throws Exception {
		DriveHttp admin = DriveHttp.as("admin");
		admin.get(DAYS);
		// A JSON number in place of a string gives 500 and leaves the stored value at 30.
		assertEquals(500, admin.put(DAYS, "{\"iterationsdays\":1}").status());
		assertEquals("30", admin.get(DAYS).json().getString("iterationsdays"));
	}

	@Test
	void newIterationKeepsRecentOnesWhenTheDaysSetEndWithASpace() throws Exception {
		DriveHttp admin = DriveHttp.as("admin");
		admin.get(DAYS);
		DriveHttp bob = DriveHttp.as("bob");
		String[] file = fileWithOldIteration(bob, 1);
		String title = bob.get(V1 + "/bos/" + file[0]).json().getString("title");
		try {
			// With "30 " set, the 1-day-old iteration survives the update and joins the new one.
			admin.put(DAYS, "{\"iterationsdays\":\"30 \"}");
			DriveFiles.update(bob, file[0], title, new byte[12]);
			assertEquals(2, iterations(bob, file[0]).size());
		} finally {
			admin.put(DAYS, "{\"iterationsdays\":\"30\"}");
		}
	}
}
