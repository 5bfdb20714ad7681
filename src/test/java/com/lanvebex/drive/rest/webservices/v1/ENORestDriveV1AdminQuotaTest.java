/*
 * Tests the admin's default quota, the switch that blocks actions and who may change them. The
 * quota is answered as a decimal string and kept in thousandths in the admin config, so "2.5" is
 * kept as "2500". An upload past the quota is refused with 409 and quotaExceed only while actions
 * are blocked, and add.file then leaves the root's actions. Each test that changes these values
 * puts the quota back to 5 and unblocks actions in a finally block.
 */
package com.lanvebex.drive.rest.webservices.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

/**
 * The default quota of the drives, and the upload refused past it when actions are blocked.
 */
class ENORestDriveV1AdminQuotaTest {

	/**
	 * Package-visible so that the other admin tests import it statically as their base path.
	 */
	static final String V1 = "/resources/3ddrive/v1";
	private static final String QUOTA = V1 + "/admin/quota";

	private static String rootActions(DriveHttp user) throws Exception {
		return user.get(V1 + "/bos/DSROOT?withactions=true").json().getJsonArray("actions").toString();
	}

	@Test
	void defaultQuotaIsStoredInThousandthsAndReadBack() throws Exception {
		DriveHttp admin = DriveHttp.as("admin");
		// The quota reads back as "5.0" even though the tests store it as "5".
		assertEquals("5.0", admin.get(QUOTA).json().getString("defaultquota"));
		try {
			assertEquals("{\"defaultquota\":\"2.5\"}", admin.put(QUOTA, "{\"defaultquota\":\"2.5\"}").body());
			assertEquals("2.5", admin.get(QUOTA).json().getString("defaultquota"));
			// The config keeps thousandths: 2.5 × 1000 = 2500.
			assertEquals("2500", admin.get(V1 + "/admin/config").json().getString("defaultquota"));
		} finally {
			admin.put(QUOTA, "{\"defaultquota\":\"5\"}");
		}
	}

	@Test
	void uploadPastTheDefaultQuotaIsRefusedOnlyWhenActionsAreBlocked() throws Exception {
		DriveHttp admin = DriveHttp.as("admin");
		admin.get(QUOTA);
		DriveHttp carol = DriveHttp.as("carol");
		String name = "quota-" + System.nanoTime();
		try {
			// 0.001 is 1 in thousandths, so the 1,100,000-byte first upload puts the drive past
			// the quota and the second upload is the one checked.
			admin.put(QUOTA, "{\"defaultquota\":\"0.001\"}");
			admin.put(V1 + "/admin/block", "{\"blockactions\":\"TRUE\"}");
			DriveFiles.file(carol, "DSROOT", name + "-a.bin", new byte[1_100_000]);
			DriveHttp.Answer refused = DriveFiles.file(carol, "DSROOT", name + "-b.bin", new byte[10]);
			assertEquals(409, refused.status(), refused.body());
			assertEquals("quotaExceed", refused.json().getJsonObject("error").getString("errorCode"));
			assertFalse(rootActions(carol).contains("add.file"));

			// Unblocking lets the same upload through with 201 even though the quota is still
			// exceeded.
			admin.put(V1 + "/admin/block", "{\"blockactions\":\"FALSE\"}");
			assertTrue(rootActions(carol).contains("add.file"));
			assertEquals(201, DriveFiles.file(carol, "DSROOT", name + "-b.bin", new byte[10]).status());
		} finally {
			admin.put(QUOTA, "{\"defaultquota\":\"5\"}");
			admin.put(V1 + "/admin/block", "{\"blockactions\":\"FALSE\"}");
		}
	}

	@Test
	void onlyTheAdminWithHisTokenChangesItAndTheValueMustBeANumber() throws Exception {
		DriveHttp alice = DriveHttp.as("alice");
		// A plain user gets 403, and so does an admin client built from login and password, unlike
		// the client from as used next.
		assertEquals(403, alice.put(QUOTA, "{\"defaultquota\":\"9\"}").status());
		assertEquals(403, new DriveHttp("admin", "admin").put(QUOTA, "{\"defaultquota\":\"9\"}").status());
		DriveHttp admin = DriveHttp.as("admin");
		admin.get(QUOTA);
		// A value that is not a number gives 500 and leaves the quota at 5.0.
		assertEquals(500, admin.put(QUOTA, "{\"defaultquota\":\"lots\"}").status());
		assertEquals("5.0", admin.get(QUOTA).json().getString("defaultquota"));
	}
}
