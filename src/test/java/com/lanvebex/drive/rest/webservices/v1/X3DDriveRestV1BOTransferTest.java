/*
 * Checks ownership transfer of a file. The transfer is refused before the new owner has access,
 * and when the new owner asks for it himself. Once it succeeds, the file's bytes move from the old
 * owner's usage to the new owner's, and the old owner keeps edit_share. A second test lowers the
 * default quota and turns on blocking through the admin calls to show the transfer refused with
 * quotaExceed, then restores both settings in finally.
 */
package com.lanvebex.drive.rest.webservices.v1;

import static com.lanvebex.drive.DriveFiles.BOS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

/**
 * Another user made the owner of an object, its usage moved to them.
 */
class X3DDriveRestV1BOTransferTest {

	private static long usage(DriveHttp client) throws Exception {
		// Usage here is read from the dsroot size call.
		return Long.parseLong(client.get(BOS + "dsroot/size").json().getString("usage"));
	}

	@Test
	void transferMakesTheNewOwnerAndMovesTheUsage() throws Exception {
		DriveHttp alice = DriveHttp.signedIn("alice"), bob = DriveHttp.signedIn("bob");
		String doc = DriveFiles.file(alice, "DSROOT", DriveFiles.unique("given") + ".txt", "twelve bytes".getBytes()).json().getString("id");
		// Transfer to bob fails with 500 while bob has no access to the file.
		assertEquals(500, alice.put(BOS + doc + "/transfer", "{\"owner\":\"bob\"}").status());
		X3DDriveRestV1AccessesTest.share(alice, doc, "bob", "read");
		// Bob, who can only read the file, cannot take ownership himself.
		assertEquals(500, bob.put(BOS + doc + "/transfer", "{\"owner\":\"bob\"}").status());
		long aliceBefore = usage(alice), bobBefore = usage(bob);

		DriveHttp.Answer moved = alice.put(BOS + doc + "/transfer", "{\"owner\":\"bob\"}");
		assertEquals(200, moved.status(), moved.body());
		assertEquals("bob", moved.json().getString("owner"));
		// "twelve bytes" is 12 bytes long; that amount leaves alice's usage and is added to bob's.
		assertEquals(aliceBefore - 12, usage(alice));
		assertEquals(bobBefore + 12, usage(bob));
		// The former owner keeps edit_share on the file.
		assertEquals("edit_share", alice.get(BOS + doc).json().getString("accessright"));
	}

	@Test
	void overTheNewOwnersQuotaItIsRefused() throws Exception {
		DriveHttp alice = DriveHttp.signedIn("alice"), admin = DriveHttp.as("admin");
		// Carol is signed in and given a file of her own before the quota is lowered.
		DriveFiles.file(DriveHttp.signedIn("carol"), "DSROOT", DriveFiles.unique("own") + ".txt", "own".getBytes());
		String doc = DriveFiles.file(alice, "DSROOT", DriveFiles.unique("big") + ".txt", "big".getBytes()).json().getString("id");
		X3DDriveRestV1AccessesTest.share(alice, doc, "carol", "read");
		// The current settings are saved so that finally can restore them; otherwise later tests
		// on the same server would run with quota 0 and blocking on.
		String quota = admin.get("/resources/3ddrive/v1/admin/quota").json().getString("defaultquota");
		String block = admin.get("/resources/3ddrive/v1/admin/block").json().getString("blockactions");
		try {
			admin.put("/resources/3ddrive/v1/admin/quota", "{\"defaultquota\":\"0\"}");
			admin.put("/resources/3ddrive/v1/admin/block", "{\"blockactions\":\"TRUE\"}");
			DriveHttp.Answer refused = alice.put(BOS + doc + "/transfer", "{\"owner\":\"carol\"}");
			// With the default quota at 0 and blocking on, the transfer is refused with 409
			// quotaExceed, and alice stays the owner.
			assertEquals(409, refused.status());
			assertEquals("quotaExceed", refused.json().getJsonObject("error").getString("errorCode"));
			assertEquals("alice", alice.get(BOS + doc).json().getString("owner"));
		} finally {
			admin.put("/resources/3ddrive/v1/admin/quota", "{\"defaultquota\":\"" + quota + "\"}");
			admin.put("/resources/3ddrive/v1/admin/block", "{\"blockactions\":\"" + block + "\"}");
		}
	}
}
