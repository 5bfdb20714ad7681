/*
 * Tests previews by uploading a 512 × 256 PNG and a text file into a new folder. The test waits
 * for the background job's thumbnail notice in notifications.log, then checks the single preview
 * and that its thumbnail decodes as an image. It then checks the batch previews for the picture,
 * the text file and the folder together.
 */
package com.lanvebex.drive.rest.webservices.v1;

import static com.lanvebex.drive.DriveFiles.BOS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonObject;

/**
 * Previews, with the thumbnail the background job makes for a picture.
 */
class ENORestDriveV1BOPreviewTest {

	@Test
	void pictureGetsAThumbnail() throws Exception {
		DriveHttp alice = DriveHttp.as("alice");
		String folder = DriveFiles.folder(alice, "DSROOT", DriveFiles.unique("preview"));
		String png = DriveFiles.file(alice, folder, "wide.png", DriveFiles.png(512, 256)).json().getString("id");
		String txt = DriveFiles.file(alice, folder, "t.txt", "text".getBytes()).json().getString("id");

		// the background job tells the user who added the file once the thumbnail is made
		Path log = Path.of(System.getProperty("drive.data"), "notifications.log");
		// The notice must carry the thumbnail action and the PNG's id.
		String told = "\"data\":{\"action\":\"thumbnail\",\"id\":\"" + png + "\"";
		// Polls up to 100 times at 100 ms, about ten seconds, and stops as soon as the log exists
		// and holds the notice.
		for (int i = 0; i < 100 && !(Files.exists(log) && Files.readString(log).contains(told)); i++) {
			Thread.sleep(100);
		}
		// The notice and the uploader as the only target must be on the same log line.
		assertTrue(Files.readAllLines(log).stream().anyMatch(l -> l.contains(told) && l.contains("\"users_target\":[\"alice\"]")));

		DriveHttp.Answer preview = alice.get(BOS + png + "/preview");
		assertEquals(200, preview.status(), preview.body());
		String thumbnail = preview.json().getString("thumbnail");
		byte[] medium = alice.get(thumbnail).bytes();
		// ImageIO.read returns null when no reader knows the bytes, so a non-null result means
		// they decode as an image.
		assertNotNull(ImageIO.read(new ByteArrayInputStream(medium)));

		JsonObject previews = alice.get(BOS + "previews?ids=" + png + "," + txt + "," + folder).json();
		// Three ids give a total of 2: the folder is left out and the text file stays in.
		assertEquals(2, previews.getInt("total"));
		// The batch thumbnail has the same bytes as the single preview's thumbnail.
		assertArrayEquals(medium, alice.get(previews.getJsonArray("items").getJsonObject(0).getString("thumbnail")).bytes());
		// The text file is listed with an empty thumbnail.
		assertEquals("", previews.getJsonArray("items").getJsonObject(1).getString("thumbnail"));
		assertEquals(404, alice.get(BOS + folder + "/preview").status());
	}
}
