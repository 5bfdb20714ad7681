/*
 * Tests the admin's limit on iterations per file, with a default of "10". With the limit at 2,
 * four updates leave two iterations. With the limit at 0, an update still succeeds and leaves one.
 * The limit is put back to 10 in a finally block.
 */
package com.lanvebex.drive.rest.webservices.v1;

import static com.lanvebex.drive.rest.webservices.v1.ENORestDriveV1AdminQuotaTest.V1;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

/**
 * The number of iterations a file keeps.
 */
class ENORestDriveV1AdminIterationNumbersTest {

	private static final String NUMBER = V1 + "/admin/iterationsnumber";

	@Test
	void fileKeepsTheNumberOfIterationsSetByTheAdmin() throws Exception {
		DriveHttp admin = DriveHttp.as("admin");
		assertEquals("10", admin.get(NUMBER).json().getString("iterationsnumber"));
		DriveHttp alice = DriveHttp.as("alice");
		String title = "number-" + System.nanoTime() + ".txt";
		String id = DriveFiles.file(alice, "DSROOT", title, new byte[10]).json().getString("id");
		try {
			assertEquals("{\"iterationsnumber\":\"2\"}", admin.put(NUMBER, "{\"iterationsnumber\":\"2\"}").body());
			for (int i = 1; i <= 4; i++) {
				// Each update sends a different size, 11 to 14 bytes, so each one is a real
				// change.
				DriveFiles.update(alice, id, title, new byte[10 + i]);
			}
			// Four updates would give four iterations, and the limit of 2 leaves two.
			assertEquals(2, alice.get(V1 + "/bos/" + id + "/iterations").json().getInt("total"));

			admin.put(NUMBER, "{\"iterationsnumber\":\"0\"}");
			assertEquals(200, DriveFiles.update(alice, id, title, new byte[20]).status());
			// With the limit at 0 the total is 1, not 0, so the update still leaves one iteration.
			assertEquals(1, alice.get(V1 + "/bos/" + id + "/iterations").json().getInt("total"));
		} finally {
			admin.put(NUMBER, "{\"iterationsnumber\":\"10\"}");
		}
	}
}
