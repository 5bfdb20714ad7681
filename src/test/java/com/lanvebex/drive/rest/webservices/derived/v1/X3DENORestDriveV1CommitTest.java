/*
 * Calls the representation endpoints as bob: stream info for several ids, a download ticket, and a
 * check-in ticket plus commit that attach a PNG to a document as its thumbnail. It also checks the
 * missing-output notice. The second test asks for a download ticket for two documents, and the zip
 * it unpacks also holds b.catproduct, which wasn't asked for but is named in a.catproduct's
 * content.
 */
package com.lanvebex.drive.rest.webservices.derived.v1;

import static com.lanvebex.drive.DriveFiles.BOS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lanvebex.drive.DriveFiles;
import com.lanvebex.drive.DriveHttp;

import jakarta.json.JsonObject;

/**
 * Derived representations: stream info, download ticket, check-in ticket, commit of a
 * thumbnail, and the missing-output notice.
 */
class X3DENORestDriveV1CommitTest {

	private static final String REPRESENTATION = "/resources/3ddrive/v1/representation/";

	@Test
	void derivedThumbnailIsCommittedAsPreview() throws Exception {
		DriveHttp bob = DriveHttp.as("bob");
		String folder = DriveFiles.folder(bob, "DSROOT", DriveFiles.unique("derived"));
		String doc = DriveFiles.file(bob, folder, "slides.pptx", "slides".getBytes()).json().getString("id");
		String txt = DriveFiles.file(bob, folder, "t.txt", "text".getBytes()).json().getString("id");
		String ids = "{\"physicalids\":[\"" + txt + "\",\"" + doc + "\"]}";

		JsonObject info = bob.post(REPRESENTATION + "getStreamInfo", ids).json();
		// The results follow the order of physicalids: txt comes first, so the first attribute of
		// results[0] holds t.txt.
		assertEquals(2, info.getJsonArray("results").size());
		assertEquals("t.txt", info.getJsonArray("results").getJsonObject(0).getJsonArray("streaminfo").getJsonObject(0).getJsonArray("attributes")
				.getJsonObject(0).getString("value"));

		JsonObject ticket = bob.post(REPRESENTATION + "generateDownloadTicket", "{\"physicalids\":[\"" + txt + "\"]}").json();
		// ticketUrl is a full URL, so DriveHttp.send uses it as it is. The ticket goes in the
		// __fcs__jobTicket parameter, and the body is the file's text.
		assertEquals("text", bob.get(ticket.getString("ticketUrl") + "?__fcs__jobTicket=" + ticket.getString("ticket")).body());

		byte[] picture = DriveFiles.png(4, 4);
		// The check-in ticket is asked for with an empty JSON object, and the picture is uploaded
		// with no file name.
		String receipt = DriveFiles.upload(bob.post(REPRESENTATION + "checkinticket", "{}").json(), picture, null);
		// The receipt and the derived file are matched by the correlation id c1, and
		// referencedObject names the document that receives the thumbnail.
		DriveHttp.Answer commit = bob.post(REPRESENTATION + "commit", "{\"receipts\":[{\"receipt\":\"" + receipt + "\",\"corelationIDs\":[\"c1\"]}],"
				+ "\"derivedoutputfiles\":[{\"doFile\":{\"corelationID\":\"c1\",\"filename\":\"slides.png\"},\"referencedObject\":{\"id\":\"" + doc + "\"}}]}");
		assertEquals(200, commit.status(), commit.body());
		assertEquals(doc, commit.json().getJsonArray("created").getJsonObject(0).getString("id"));
		// The preview gives a thumbnail URL, and fetching that URL returns exactly the PNG bytes
		// that were committed.
		assertArrayEquals(picture, bob.get(bob.get(BOS + doc + "/preview").json().getString("thumbnail")).bytes());
		// A commit whose receipt the file server doesn't know answers 500.
		assertEquals(500, bob.post(REPRESENTATION + "commit", "{\"receipts\":[{\"receipt\":\"unknown\",\"corelationIDs\":[\"c1\"]}],"
				+ "\"derivedoutputfiles\":[{\"doFile\":{\"corelationID\":\"c1\",\"filename\":\"s.png\"},\"referencedObject\":{\"id\":\"" + doc + "\"}}]}").status());

		// The notice answers with only the ids it knows, so "unknown" is dropped.
		assertEquals("[\"" + doc + "\"]", bob.post(REPRESENTATION + "notifyMissingDO", "[\"" + doc + "\",\"unknown\"]").body());
	}

	@Test
	void downloadTicketOfSeveralDocumentsHoldsTheFilesOfEach() throws Exception {
		DriveHttp bob = DriveHttp.as("bob");
		String folder = DriveFiles.folder(bob, "DSROOT", DriveFiles.unique("tickets"));
		String txt = DriveFiles.file(bob, folder, "t.txt", "text".getBytes()).json().getString("id");
		String assembly = DriveFiles.file(bob, folder, "a.catproduct", "uses b.catproduct".getBytes()).json().getString("id");
		DriveFiles.file(bob, folder, "b.catproduct", "part".getBytes());

		DriveHttp.Answer ticket = bob.post(REPRESENTATION + "generateDownloadTicket", "{\"physicalids\":[\"" + txt + "\",\"" + assembly + "\"]}");
		assertEquals(200, ticket.status(), ticket.body());
		Map<String, String> zip = DriveFiles.unzip(bob.get(ticket.json().getString("ticketUrl") + "?__fcs__jobTicket=" + ticket.json().getString("ticket")).bytes());
		assertEquals(Map.of("t.txt", "text", "a.catproduct", "uses b.catproduct", "b.catproduct", "part"), zip);
	}
}
