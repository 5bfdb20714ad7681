/*
 * Tests purging several trashed files at once. Two files are moved to the trash and one batch call
 * purges both, answering 200 with an empty object. Further batch calls show 207 with the ids that
 * failed, for an already-purged id, an unknown id and an empty ids string.
 */
package com.lanvebex.drive.rest.webservices.v1;

import static com.lanvebex.drive.rest.webservices.v1.ENORestDriveV1TrashedContentsTest.V1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

/**
 * Deleting several trashed items for good at once.
 */
class ENORestDriveV1BatchTrashedContentsTest {

	@Test
	void batchDeleteAnswersTheIdsThatFailed() throws Exception {
		DriveHttp carol = DriveHttp.as("carol");
		String a = DriveFiles.file(carol, "DSROOT", "batch-a.txt", "a".getBytes()).json().getString("id");
		String b = DriveFiles.file(carol, "DSROOT", "batch-b.txt", "b".getBytes()).json().getString("id");
		// DELETE on an item moves it to the trash, where the batch call finds it.
		carol.delete(V1 + "/bos/" + a);
		carol.delete(V1 + "/bos/" + b);

		DriveHttp.Answer done = carol.post(V1 + "/trash/batch/delete", "{\"ids\":\"" + a + "," + b + "\",\"lastmodifier\":\"WEBAPP\"}");
		assertEquals(200, done.status());
		assertEquals("{}", done.body());
		assertFalse(carol.get(V1 + "/trash?fields=title").body().contains("batch-"));

		DriveHttp.Answer failed = carol.post(V1 + "/trash/batch/delete", "{\"ids\":\"" + a + ",unknown\",\"lastmodifier\":\"WEBAPP\"}");
		assertEquals(207, failed.status());
		// The file purged above now fails like the unknown id, and failedIds keeps the order of
		// the request.
		assertEquals("[\"" + a + "\",\"unknown\"]", failed.json().getJsonArray("failedIds").toString());

		DriveHttp.Answer none = carol.post(V1 + "/trash/batch/delete", "{\"ids\":\"\",\"lastmodifier\":\"WEBAPP\"}");
		assertEquals(207, none.status());
		// An empty ids string counts as one empty id, which fails.
		assertEquals("[\"\"]", none.json().getJsonArray("failedIds").toString());
	}
}
