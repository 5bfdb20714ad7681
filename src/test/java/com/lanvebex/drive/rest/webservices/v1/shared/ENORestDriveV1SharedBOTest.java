/*
 * Checks that a guest with a share link's token can read the shared folder and everything below
 * it, and is refused everywhere else. Before each test, alice builds a Shared tree and a separate
 * Outside folder and creates an access on the Shared root. The token is cut from the url of that
 * access and kept in query for every guest call. The admin's sharebylink setting is saved,
 * switched on, and put back after each test. The tests check reads, download counting against the
 * access capacity, the quota limit, the link's expiration and the switch being turned off.
 */
package com.lanvebex.drive.rest.webservices.v1.shared;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonObject;

/**
 * A guest opens, through a link and while sharing by link is on, the shared folder and what
 * lies below it, and nothing else.
 */
class ENORestDriveV1SharedBOTest {

	private static final String V1 = "/resources/3ddrive/v1";

	private DriveHttp alice, admin;
	/**
	 * Built directly with an empty second argument rather than through DriveHttp.as. Every one of
	 * its requests carries the tenant and the token in the query string.
	 */
	private final DriveHttp guest = new DriveHttp("guest", "");
	/**
	 * shareByLink holds the admin setting read before the test so that restore can put it back.
	 * query is the tenant and token suffix added to every shared call.
	 */
	private String shareByLink, root, sub, one, deep, outside, token, query;

	private void shareByLink(String value) throws Exception {
		// PUT on the admin endpoint, expected to succeed with 200. The value is passed as given,
		// so case variants such as "FALSE" reach the server unchanged.
		assertEquals(200, admin.put(V1 + "/admin/sharebylink", "{\"sharebylink\":\"" + value + "\"}").status());
	}

	/** Shared/one.txt, Shared/Sub/deep.txt and Outside/out.txt; a link to Shared; sharing by link on. */
	@BeforeEach
	void share() throws Exception {
		alice = DriveHttp.as("alice");
		admin = DriveHttp.as("admin");
		alice.get(V1 + "/infoservice");
		admin.get(V1 + "/infoservice");
		// A System.nanoTime suffix keeps the folder names apart across runs in the same drive.
		root = DriveFiles.folder(alice, "DSROOT", "Shared " + System.nanoTime());
		sub = DriveFiles.folder(alice, root, "Sub");
		one = DriveFiles.file(alice, root, "one.txt", "first shared bytes".getBytes()).json().getString("id");
		deep = DriveFiles.file(alice, sub, "deep.txt", "deep shared bytes".getBytes()).json().getString("id");
		outside = DriveFiles.file(alice, DriveFiles.folder(alice, "DSROOT", "Outside " + System.nanoTime()), "out.txt", "not shared".getBytes()).json().getString("id");
		// The regex keeps only what follows token= up to the next & or the end, e.g.
		// "...?token=abc&x=1" gives "abc".
		token = alice.post("/resources/share/accesses", "{\"objectid\":\"" + root + "\"}").json().getString("url").replaceAll(".*token=([^&]*).*", "$1");
		query = "tenant=OnPremise&token=" + token;
		// Read before switching the setting on, so that the value restored afterwards is the
		// earlier one.
		shareByLink = admin.get(V1 + "/admin/sharebylink").json().getString("sharebylink");
		shareByLink("true");
	}

	@AfterEach
	void restore() throws Exception {
		// AfterEach runs even when a test fails, so the admin setting does not stay changed.
		shareByLink(shareByLink);
	}

	/**
	 * Asserts the endpoint answered 200, then fetches the returned url as the guest and gives back
	 * the raw bytes.
	 */
	private byte[] fetch(DriveHttp.Answer fileAnswer) throws Exception {
		assertEquals(200, fileAnswer.status(), fileAnswer.body());
		return guest.get(fileAnswer.json().getString("url")).bytes();
	}

	/**
	 * The access-capacity counter from the admin endpoint, which the tests compare before and
	 * after downloads.
	 */
	private int used() throws Exception {
		return admin.get("/resources/share/admin/accesscapacity").json().getInt("used");
	}

	@Test
	void guestOpensSharedFolderAndWhatLiesBelow() throws Exception {
		JsonObject shared = guest.get(V1 + "/shared/bos/" + root + "?" + query).json();
		// The shared root reports the parent id "sharedwithme", while an item below it reports its
		// real parent, here Sub.
		assertEquals("sharedwithme", shared.getString("parentid"));
		assertEquals("read", shared.getString("accessright"));
		JsonObject below = guest.get(V1 + "/shared/bos/" + deep + "?" + query).json();
		assertEquals(sub, below.getString("parentid"));
		assertEquals("read", below.getString("accessright"));
		assertTrue(guest.get(V1 + "/shared/bos/" + root + "/contents?" + query).body().contains(sub));
		assertEquals(deep, guest.get(V1 + "/shared/bos/" + sub + "/contents?" + query).json().getJsonArray("items").getJsonObject(0).getString("id"));
		assertEquals(one, guest.get(V1 + "/shared/bos/" + one + "/preview?" + query).json().getString("id"));
		assertEquals(2, guest.get(V1 + "/shared/bos/previews?ids=" + one + "," + deep + "&" + query).json().getInt("total"));

		// Each single-file download or fileurl is expected to add one to used, and the zip of two
		// files adds only one more: before + 2, then before + 3.
		int before = used();
		assertArrayEquals("first shared bytes".getBytes(StandardCharsets.UTF_8), fetch(guest.get(V1 + "/shared/bos/" + one + "/download?" + query)));
		assertArrayEquals("deep shared bytes".getBytes(StandardCharsets.UTF_8), fetch(guest.get(V1 + "/shared/bos/" + deep + "/fileurl?" + query)));
		assertEquals(before + 2, used());
		byte[] zip = fetch(guest.get(V1 + "/shared/bos/download?ids=" + one + "," + deep + "&" + query));
		// A zip archive starts with the bytes "PK".
		assertEquals("PK", new String(zip, 0, 2, StandardCharsets.US_ASCII));
		assertEquals(before + 3, used());

		// The guest view of the access is expected to carry neither the url nor the token.
		JsonObject access = guest.get("/resources/guest/share/accesses/" + root + "?tenant=OnPremise").json();
		assertEquals(root, access.getString("objectid"));
		assertFalse(access.containsKey("url"));
		assertFalse(access.toString().contains(token));
	}

	@Test
	void guestIsRefusedOutsideTheLink() throws Exception {
		// A wrong token, an item outside the shared root, a list containing any outside id, and an
		// item deleted after sharing are each expected to get 400.
		assertEquals(400, guest.get(V1 + "/shared/bos/" + one + "?tenant=OnPremise&token=wrong").status());
		assertEquals(400, guest.get(V1 + "/shared/bos/" + outside + "?" + query).status());
		assertEquals(400, guest.get(V1 + "/shared/bos/" + outside + "/download?" + query).status());
		assertEquals(400, guest.get(V1 + "/shared/bos/previews?ids=" + one + "," + outside + "&" + query).status());
		assertEquals(400, guest.get(V1 + "/shared/bos/download?ids=" + one + "," + outside + "&" + query).status());
		assertEquals(200, alice.delete(V1 + "/bos/" + deep).status());
		assertEquals(400, guest.get(V1 + "/shared/bos/" + deep + "?" + query).status());

		// Setting the quota to the current used count makes the next counted fetch go over it, and
		// that fetch is expected to fail with 404 and "Reached max quota". The finally block puts
		// the earlier property back, or clears it if it was not set.
		String quota = System.getProperty("drive.share.quota");
		System.setProperty("drive.share.quota", Integer.toString(used()));
		try {
			DriveHttp.Answer full = guest.get(V1 + "/shared/bos/" + one + "/fileurl?" + query);
			assertEquals(404, full.status());
			assertTrue(full.body().contains("Reached max quota"), full.body());
			assertEquals(404, guest.get(V1 + "/shared/bos/download?ids=" + one + "&" + query).status());
		} finally {
			if (null == quota) System.clearProperty("drive.share.quota");
			else System.setProperty("drive.share.quota", quota);
		}

		// An expiration in the past blocks the link with 400, and moving it into the future makes
		// it work again.
		assertEquals(200, alice.put("/resources/share/accesses/" + root, "{\"expiration\":\"2000-01-01T00:00:00\"}").status());
		assertEquals(400, guest.get(V1 + "/shared/bos/" + root + "?" + query).status());
		assertEquals(200, alice.put("/resources/share/accesses/" + root, "{\"expiration\":\"2999-01-01T00:00:00\"}").status());
		assertEquals(200, guest.get(V1 + "/shared/bos/" + root + "?" + query).status());

		// With sharing by link turned off, even the shared root is refused.
		shareByLink("FALSE");
		assertEquals(400, guest.get(V1 + "/shared/bos/" + root + "?" + query).status());
	}
}
