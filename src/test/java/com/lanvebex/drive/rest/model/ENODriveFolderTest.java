/*
 * Drives folders and files through the started server as signed-in users. It covers creation under
 * DSROOT, the naming rules and the free-title lookup, reading one item with chosen fields and
 * actions, and PUT edits that rename, move, describe or replace content, along with the refusals
 * they give. Each test builds its own top folder with a nanoTime title, so tests that share the
 * server and a user never clash on names.
 */
package com.lanvebex.drive.rest.model;

import static com.lanvebex.drive.DriveFiles.folder;
import static com.lanvebex.drive.DriveHttp.signedIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonObject;

/**
 * Creating a folder, reading one item, and renaming, moving and describing a folder or file, through the
 * started server.
 */
public class ENODriveFolderTest {

	/**
	 * Base path of the v1 API, also used by ENODriveFolderContentTest through a static import.
	 */
	static final String V1 = "/resources/3ddrive/v1";

	@Test
	void createFolderMakesTheDriveOnFirstUse() throws Exception {
		DriveHttp carol = signedIn("carol");
		String title = "Folder " + System.nanoTime();
		// A new folder answers 201, while the update=true form below answers 200 because it
		// returns an existing folder.
		DriveHttp.Answer created = carol.post(V1 + "/bos/DSROOT/contents", "{\"type\":\"DriveFolder\",\"title\":\"" + title + "\",\"description\":\"d\"}");
		assertEquals(201, created.status(), created.body());
		JsonObject json = created.json();
		assertEquals(title, json.getString("title"));
		assertEquals("DSROOT", json.getString("parentid"));
		assertEquals("carol", json.getString("owner"));
		// The creator gets edit_share rights on her new folder.
		assertEquals("edit_share", json.getString("accessright"));
		String id = json.getString("id");
		String second = folder(carol, id, "inner");
		assertEquals(id, carol.get(V1 + "/bos/" + second + "?fields=parentid").json().getString("parentid"));
		// DSROOT stands for the user's root folder, whose title is My Files.
		assertEquals("My Files", carol.get(V1 + "/bos/DSROOT").json().getString("title"));
	}

	@Test
	void namingRulesOfNewFolders() throws Exception {
		DriveHttp alice = signedIn("alice");
		String parent = folder(alice, "DSROOT", "Naming rules " + System.nanoTime());
		String existing = folder(alice, parent, "Plan");
		String contents = V1 + "/bos/" + parent + "/contents";

		DriveHttp.Answer clash = alice.post(contents, "{\"type\":\"DriveFolder\",\"title\":\"Plan\"}");
		assertEquals(409, clash.status());
		assertEquals("nameNotUnique", clash.json().getJsonObject("error").getString("errorCode"));
		// With update=true, the same clashing POST returns the existing Plan folder, with the same
		// id, instead of failing.
		DriveHttp.Answer update = alice.post(contents + "?update=true", "{\"type\":\"DriveFolder\",\"title\":\"Plan\"}");
		assertEquals(200, update.status(), update.body());
		assertEquals(existing, update.json().getString("id"));

		assertEquals("nameEmpty", alice.post(contents, "{\"type\":\"DriveFolder\",\"title\":\"\"}").json().getJsonObject("error").getString("errorCode"));
		assertEquals("forbiddenChar", alice.post(contents, "{\"type\":\"DriveFolder\",\"title\":\"a/b\"}").json().getJsonObject("error").getString("errorCode"));
		// A title ending in a dot is refused in the same way as one holding a slash.
		assertEquals("forbiddenChar", alice.post(contents, "{\"type\":\"DriveFolder\",\"title\":\"dot.\"}").json().getJsonObject("error").getString("errorCode"));
		assertEquals(400, alice.post(contents, "{\"title\":\"no type\"}").status());
		// Creating under an unknown parent answers 500, while reading an unknown id elsewhere
		// gives 404.
		assertEquals(500, alice.post(V1 + "/bos/NOSUCHID/contents", "{\"type\":\"DriveFolder\",\"title\":\"x\"}").status());

		// a free title for a new folder: the number to add to the title, "" when it is free
		String autoname = V1 + "/bos/" + parent + "/contents/autoname?title=";
		// While Plan is taken the lookup answers "1". Once "Plan (1)" exists it answers "2", and
		// for a free title it answers "".
		assertEquals("1", alice.get(autoname + "Plan").json().getString("iteration"));
		folder(alice, parent, "Plan (1)");
		assertEquals("2", alice.get(autoname + "Plan").json().getString("iteration"));
		assertEquals("", alice.get(autoname + URLEncoder.encode("Free one", StandardCharsets.UTF_8)).json().getString("iteration"));
		assertEquals(404, alice.get(V1 + "/bos/NOSUCHID/contents/autoname?title=x").status());
		// Posting a free title to autoname creates the folder with that title unchanged.
		DriveHttp.Answer auto = alice.post(V1 + "/bos/" + parent + "/contents/autoname", "{\"type\":\"DriveFolder\",\"title\":\"Auto\"}");
		assertEquals(200, auto.status(), auto.body());
		assertEquals("Auto", auto.json().getString("title"));
		// the autoname call resolves a clash by itself
		assertEquals("Plan (2)", alice.post(V1 + "/bos/" + parent + "/contents/autoname", "{\"type\":\"DriveFolder\",\"title\":\"Plan\"}").json().getString("title"));
	}

	@Test
	void readOneItemWithFields() throws Exception {
		DriveHttp alice = signedIn("alice");
		String id = folder(alice, "DSROOT", "Item " + System.nanoTime());
		JsonObject only = alice.get(V1 + "/bos/" + id + "?fields=title,owner").json();
		// Three keys: the title and owner that were asked for, plus the id, which is kept even
		// though it wasn't asked for.
		assertEquals(3, only.size());
		assertEquals("alice", only.getString("owner"));
		assertEquals(id, only.getString("id"));
		JsonObject without = alice.get(V1 + "/bos/" + id + "?fields=-owner,description").json();
		assertFalse(without.containsKey("owner") || without.containsKey("description"));
		assertTrue(without.containsKey("title"));
		// withactions=true adds an actions array, and for the owner's folder it lists move.
		assertTrue(alice.get(V1 + "/bos/" + id + "?withactions=true").json().getJsonArray("actions").toString().contains("\"move\""));

		assertEquals(404, alice.get(V1 + "/bos/NOSUCHID").status());
		assertEquals(200, alice.delete(V1 + "/bos/" + id).status());
		// Once deleted, the folder reads as 404, like an id that never existed.
		assertEquals(404, alice.get(V1 + "/bos/" + id).status());
	}

	@Test
	void editRenamesMovesAndDescribes() throws Exception {
		DriveHttp alice = signedIn("alice");
		String top = folder(alice, "DSROOT", "Edit " + System.nanoTime());
		String item = folder(alice, top, "Draft");
		String target = folder(alice, top, "Target");
		folder(alice, top, "Taken");

		// One PUT changes the title and the description together, and the answer carries both new
		// values.
		DriveHttp.Answer renamed = alice.put(V1 + "/bos/" + item, "{\"title\":\"Final\",\"description\":\"the final one\"}");
		assertEquals(200, renamed.status(), renamed.body());
		assertEquals("Final", renamed.json().getString("title"));
		assertEquals("the final one", renamed.json().getString("description"));
		// A parentid in the PUT moves the item. Target's contents then count it, and Target itself
		// stays under top.
		assertEquals(target, alice.put(V1 + "/bos/" + item, "{\"parentid\":\"" + target + "\"}").json().getString("parentid"));
		assertEquals(top, alice.get(V1 + "/bos/" + target + "?fields=parentid").json().getString("parentid"));
		assertEquals(1, alice.get(V1 + "/bos/" + target + "/contents").json().getInt("total"));
		assertEquals("DSROOT", alice.put(V1 + "/bos/" + item, "{\"parentid\":\"DSROOT\"}").json().getString("parentid"));
		// Moving to DSROOT and then back to top checks that the root and an ordinary folder are
		// both valid targets.
		assertEquals(200, alice.put(V1 + "/bos/" + item, "{\"parentid\":\"" + top + "\"}").status());

		// a file moves alone under its own name, and may not take a sibling's title
		String file = DriveFiles.file(alice, target, "note.txt", "one".getBytes(StandardCharsets.UTF_8)).json().getString("id");
		// The file keeps its name note.txt when it moves into top, where "Taken" already exists.
		assertEquals(top, alice.put(V1 + "/bos/" + file, "{\"parentid\":\"" + top + "\"}").json().getString("parentid"));
		// "Taken" is a folder, so a file can't take a folder sibling's title either.
		assertEquals("nameNotUnique", alice.put(V1 + "/bos/" + file, "{\"title\":\"Taken\"}").json().getJsonObject("error").getString("errorCode"));
	}

	@Test
	void moveWithNewContentCountsTheNewSize() throws Exception {
		DriveHttp alice = signedIn("alice");
		String top = folder(alice, "DSROOT", "Edit usage " + System.nanoTime());
		String target = folder(alice, top, "Target");
		String file = DriveFiles.file(alice, top, "grow.txt", new byte[10]).json().getString("id");
		// usage comes back as a string and is parsed to a long.
		long usage = Long.parseLong(alice.get(V1 + "/bos/DSROOT?fields=usage").json().getString("usage"));

		String receipt = DriveFiles.receipt(alice, new byte[30], "grow.txt");
		// A single PUT with title, receipt and parentid replaces the file's content and moves it
		// at the same time.
		DriveHttp.Answer moved = alice.put(V1 + "/bos/" + file, "{\"title\":\"grow.txt\",\"receipt\":\"" + receipt + "\",\"parentid\":\"" + target + "\"}");
		assertEquals(target, moved.json().getString("parentid"), moved.body());
		assertEquals(30, moved.json().getInt("size"));
		// Usage rises by the size difference, 30 - 10 = 20 bytes.
		assertEquals(usage + 20, Long.parseLong(alice.get(V1 + "/bos/DSROOT?fields=usage").json().getString("usage")));
	}

	@Test
	void editRefusals() throws Exception {
		DriveHttp alice = signedIn("alice");
		String top = folder(alice, "DSROOT", "Edit refused " + System.nanoTime());
		String child = folder(alice, top, "Child");
		folder(alice, top, "Taken");

		DriveHttp.Answer clash = alice.put(V1 + "/bos/" + child, "{\"title\":\"Taken\"}");
		assertEquals(409, clash.status());
		assertEquals("nameNotUnique", clash.json().getJsonObject("error").getString("errorCode"));
		assertEquals("forbiddenChar", alice.put(V1 + "/bos/" + child, "{\"title\":\"a:b\"}").json().getJsonObject("error").getString("errorCode"));
		DriveHttp.Answer cycle = alice.put(V1 + "/bos/" + top, "{\"parentid\":\"" + child + "\"}");
		assertEquals(409, cycle.status());
		assertEquals("parentNotAuthorized", cycle.json().getJsonObject("error").getString("errorCode"));
		assertEquals(409, alice.put(V1 + "/bos/" + top, "{\"parentid\":\"" + top + "\"}").status());
		// Giving Child its own current title answers 500, not a 409 clash, and so does editing an
		// unknown id.
		assertEquals(500, alice.put(V1 + "/bos/" + child, "{\"title\":\"Child\"}").status());
		assertEquals(500, alice.put(V1 + "/bos/NOSUCHID", "{\"title\":\"x\"}").status());
		// After every refusal, the title is still the original one.
		assertEquals("Child", alice.get(V1 + "/bos/" + child + "?fields=title").json().getString("title"));
	}
}
