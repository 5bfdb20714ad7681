/*
 * Checks the info-service and versions calls for a valid login, the user's quota fields as
 * strings, and that a wrong password is refused with 401.
 */
package com.lanvebex.drive.rest.webservices.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonObject;

/**
 * The client's bootstrap calls, service info and API versions.
 */
class ENORestDriveV1InfoServiceTest {

	@Test
	void infoAndVersionsForSignedInUserOnly() throws Exception {
		DriveHttp alice = DriveHttp.as("alice");
		DriveHttp.Answer info = alice.get("/resources/3ddrive/v1/infoservice");
		assertEquals(200, info.status(), info.body());
		JsonObject user = info.json().getJsonObject("user");
		// Both quota values are compared as exact text, so the server's string form ("0", "5.0")
		// matters.
		assertEquals("0", user.getString("quota"));
		assertEquals("5.0", user.getString("quotamax"));

		DriveHttp.Answer versions = alice.get("/resources/3ddrive/versions");
		assertEquals(200, versions.status(), versions.body());

		// A client built directly with a bad password must get 401 from the same call.
		assertEquals(401, new DriveHttp("alice", "wrong").get("/resources/3ddrive/v1/infoservice").status());
	}
}
