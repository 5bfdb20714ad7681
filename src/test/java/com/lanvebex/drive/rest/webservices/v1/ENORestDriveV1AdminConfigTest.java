/*
 * An admin writes settings with PUT admin/config and admin/sharebylink. Other users, and a guest
 * on the shared path, then read them back, and the test checks that the share.link action follows
 * sharebylink. Every test restores the defaults in finally, because all tests share one server and
 * its settings.
 */
package com.lanvebex.drive.rest.webservices.v1;

import static com.lanvebex.drive.rest.webservices.v1.ENORestDriveV1AdminQuotaTest.V1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonObject;

/**
 * The control-center settings written by the admin, read back and used where the drive reads
 * them.
 */
class ENORestDriveV1AdminConfigTest {

	@Test
	void configWrittenByTheAdminIsReadByAnyoneAndByGuests() throws Exception {
		DriveHttp admin = DriveHttp.as("admin");
		// The admin reads first so the session holds a CSRF token before the PUT.
		admin.get(V1 + "/admin/config");
		DriveHttp alice = DriveHttp.as("alice");
		try {
			String body = "{\"guestcomments\":\"true\",\"externaldrives\":\"box\"}";
			// The PUT answers with the same JSON it was sent.
			assertEquals(body, admin.put(V1 + "/admin/config", body).body());
			JsonObject config = alice.get(V1 + "/admin/config").json();
			assertEquals("true", config.getString("guestcomments"));
			assertEquals("box", config.getString("externaldrives"));
			// A setting the admin didn't write is still returned, here as "FALSE".
			assertEquals("FALSE", config.getString("sharebylink"));
			// Empty credentials on the shared path with tenant=OnPremise return the same config
			// that alice sees.
			assertEquals(config, new DriveHttp("", "").get(V1 + "/shared/admin/config?tenant=OnPremise").json());

			// An unknown setting is refused with 500 and is not stored.
			assertEquals(500, admin.put(V1 + "/admin/config", "{\"nosuchsetting\":\"1\"}").status());
			assertFalse(alice.get(V1 + "/admin/config").json().containsKey("nosuchsetting"));
		} finally {
			admin.put(V1 + "/admin/config", "{\"guestcomments\":\"false\",\"externaldrives\":\"box,dropbox,google,onedrive\"}");
		}
	}

	@Test
	void anEmptySettingIsReadBackEmpty() throws Exception {
		DriveHttp admin = DriveHttp.as("admin");
		admin.get(V1 + "/admin/config");
		try {
			// An empty value is accepted, and the next read returns it as "" rather than dropping
			// it.
			assertEquals(200, admin.put(V1 + "/admin/config", "{\"externaldrives\":\"\"}").status());
			DriveHttp.Answer read = DriveHttp.as("alice").get(V1 + "/admin/config");
			assertEquals(200, read.status(), read.body());
			assertEquals("", read.json().getString("externaldrives"));
		} finally {
			admin.put(V1 + "/admin/config", "{\"externaldrives\":\"box,dropbox,google,onedrive\"}");
		}
	}

	@Test
	void shareByLinkGatesLinkActions() throws Exception {
		DriveHttp admin = DriveHttp.as("admin");
		admin.get(V1 + "/admin/sharebylink");
		DriveHttp carol = DriveHttp.as("carol");
		String id = DriveFiles.file(carol, "DSROOT", DriveFiles.unique("link") + ".txt", new byte[10]).json().getString("id");
		try {
			assertEquals("{\"sharebylink\":\"TRUE\"}", admin.put(V1 + "/admin/sharebylink", "{\"sharebylink\":\"TRUE\"}").body());
			assertEquals("TRUE", carol.get(V1 + "/admin/sharebylink").json().getString("sharebylink"));
			// share.link is among the file's actions only while sharebylink is TRUE.
			assertTrue(carol.get(V1 + "/bos/" + id + "?withactions=true").json().getJsonArray("actions").toString().contains("share.link"));

			admin.put(V1 + "/admin/sharebylink", "{\"sharebylink\":\"FALSE\"}");
			assertFalse(carol.get(V1 + "/bos/" + id + "?withactions=true").json().getJsonArray("actions").toString().contains("share.link"));
		} finally {
			admin.put(V1 + "/admin/sharebylink", "{\"sharebylink\":\"FALSE\"}");
		}
	}
}
