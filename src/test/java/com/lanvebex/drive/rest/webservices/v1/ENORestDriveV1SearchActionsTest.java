/*
 * Posts a mixed list of search results to the actions call and checks that only objects from the
 * drive source get actions, in the order sent. Each action list starts with a download action, and
 * a typed command follows. An unknown drive id, or a body without objects, fails with 500.
 */
package com.lanvebex.drive.rest.webservices.v1;

import static com.lanvebex.drive.DriveFiles.file;
import static com.lanvebex.drive.DriveFiles.folder;
import static com.lanvebex.drive.DriveHttp.signedIn;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

/**
 * The actions on search results through the started server.
 */
class ENORestDriveV1SearchActionsTest {

	@Test
	void actionsForDriveObjectsOnly() throws Exception {
		DriveHttp alice = signedIn("alice");
		String dir = folder(alice, "DSROOT", "Search actions " + System.nanoTime());
		String doc = file(alice, dir, "report.pdf", "%PDF".getBytes()).json().getString("id");
		// The third object has source "mail", so it is dropped and the answer holds two entries.
		DriveHttp.Answer answer = alice.post("/resources/3ddrive/v1/actions", "{\"objects\":[{\"source\":\"drive\",\"type\":\"DriveFile\",\"id\":\"" + doc
				+ "\"},{\"source\":\"drive\",\"type\":\"DriveFolder\",\"id\":\"" + dir + "\"},{\"source\":\"mail\",\"type\":\"x\",\"id\":\"y\"}]}");
		assertEquals(200, answer.status(), answer.body());
		assertEquals("success", answer.json().getString("status"));
		JsonArray actions = answer.json().getJsonArray("actions");
		assertEquals(2, actions.size());
		JsonObject onFile = actions.getJsonObject(0);
		assertEquals(doc, onFile.getString("id"));
		assertEquals("download", onFile.getJsonArray("actions").getJsonObject(0).getString("id"));
		assertEquals("Download", onFile.getJsonArray("actions").getJsonObject(0).getString("title"));
		// For report.pdf the second action's cmdInfo type holds the extension "pdf" then
		// "DriveFile"; the folder's, on the next line, holds only "DriveFolder".
		assertEquals("[\"pdf\",\"DriveFile\"]", onFile.getJsonArray("actions").getJsonObject(1).getJsonObject("cmdInfo").getJsonArray("type").toString());
		assertEquals("[\"DriveFolder\"]", actions.getJsonObject(1).getJsonArray("actions").getJsonObject(1).getJsonObject("cmdInfo").getJsonArray("type").toString());

		// One unknown drive id fails the whole request rather than being skipped.
		assertEquals(500, alice.post("/resources/3ddrive/v1/actions", "{\"objects\":[{\"source\":\"drive\",\"type\":\"DriveFile\",\"id\":\"NOSUCHID\"}]}").status());
		// An empty object with no "objects" array also fails.
		assertEquals(500, alice.post("/resources/3ddrive/v1/actions", "{}").status());
	}
}
