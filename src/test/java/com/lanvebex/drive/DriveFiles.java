package com.lanvebex.drive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import jakarta.json.Json;
import jakarta.json.JsonObject;

/**
 * Files as a client makes them: a folder of its own, bytes uploaded to the file server against a
 * ticket, and files checked in from their receipt.
 */
public class DriveFiles {

	/** Path of the drive's resources. */
	public static final String BOS = "/resources/3ddrive/v1/bos/";

	/** A title no other test uses. */
	public static String unique(String title) {
		// The nanoTime suffix keeps titles distinct within one JVM run, for example
		// "doc-123456789".
		return title + "-" + System.nanoTime();
	}

	/** Reads the parent folder (which gives the session its CSRF token), creates a folder in it and returns its id. */
	public static String folder(DriveHttp user, String parentId, String title) throws Exception {
		// This GET is needed first: it gives the session the CSRF token that the POST must send.
		user.get(BOS + parentId);
		// The title is put into the JSON unescaped, so titles must not contain quotes or
		// backslashes.
		return user.post(BOS + parentId + "/contents", "{\"type\":\"DriveFolder\",\"title\":\"" + title + "\"}").json().getString("id");
	}

	/** Uploads bytes to the file server against a ticket, under that file name unless it is null, and returns the receipt. */
	public static String upload(JsonObject ticket, byte[] bytes, String name) throws Exception {
		// The file name is URL-encoded, so "a b.txt" is sent as "a+b.txt"; a null name leaves the
		// filename parameter out.
		String url = ticket.getString("actionurl") + "?" + ticket.getString("ticketparamname") + "=" + ticket.getString("ticket")
				+ (name == null ? "" : "&filename=" + URLEncoder.encode(name, StandardCharsets.UTF_8));
		// A separate client with no cookies is used, so the upload is authorized by the ticket
		// alone, not the user's session.
		HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofByteArray(bytes)).build(),
				HttpResponse.BodyHandlers.ofString());
		// The file server must answer with a JSON object holding a string "receipt".
		return Json.createReader(new StringReader(answer.body())).readObject().getString("receipt");
	}

	/** Uploads bytes to the file server with a ticket from GET bos/ticket and returns the receipt. */
	public static String receipt(DriveHttp user, byte[] bytes, String name) throws Exception {
		return upload(user.get(BOS + "ticket").json(), bytes, name);
	}

	/** Uploads and checks in a new file; returns the answer of POST bos/{id}/contents. */
	public static DriveHttp.Answer file(DriveHttp user, String folderId, String title, byte[] bytes) throws Exception {
		// The title doubles as the uploaded file name.
		return user.post(BOS + folderId + "/contents", "{\"type\":\"DriveFile\",\"title\":\"" + title + "\",\"receipt\":\"" + receipt(user, bytes, title) + "\"}");
	}

	/** Uploads new content for a file and sends it with the file's title as its new iteration; returns the answer of PUT bos/{id}. */
	public static DriveHttp.Answer update(DriveHttp user, String fileId, String title, byte[] bytes) throws Exception {
		return user.put(BOS + fileId, "{\"title\":\"" + title + "\",\"receipt\":\"" + receipt(user, bytes, title) + "\"}");
	}

	/** A PNG picture of that size. */
	public static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new TYPE_INT_RGB image starts all black, so png(2, 3) gives a valid 2x3 black PNG.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** The entries of a zip and their text. */
	public static Map<String, String> unzip(byte[] zip) throws Exception {
		// TreeMap sorts by entry name, so comparisons do not depend on the order inside the zip.
		Map<String, String> entries = new TreeMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry = in.getNextEntry(); null != entry; entry = in.getNextEntry()) {
				// readAllBytes reads only the current entry, decoded as UTF-8.
				entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}
}
