package com.lanvebex.drive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.eclipse.jetty.server.Server;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import stubs.server.DriveServer;

/**
 * A client of the drive server started in this JVM: one signed-in user with his HTTP session and
 * CSRF token, as a browser would hold them.
 */
public class DriveHttp {

	/**
	 * Static, so every client in the JVM talks to the same server.
	 */
	private static Server server;
	private static Path data;

	/**
	 * Each client has its own cookie manager, so each user keeps a separate HTTP session.
	 */
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	private final String authorization;
	/**
	 * Empty until a response carries a token; the header is still sent before then.
	 */
	private String csrf = "";

	/** An answer: its status and body. */
	public record Answer(int status, String body, byte[] bytes) {
		public JsonObject json() {
			return Json.createReader(new StringReader(body)).readObject();
		}
	}

	/**
	 * Starts the server once, on a free port and a fresh data folder, and points the store at it.
	 */
	public static synchronized void start() throws Exception {
		// The data folder is created once, but the property is set again on every call.
		if (data == null) data = Files.createTempDirectory("drive-data");
		System.setProperty("drive.data", data.toString());
		// Port 0 lets the system pick a free port; the server is started only once.
		if (server == null) server = DriveServer.start(0);
	}

	/** A client signed in (on first call) as a user of the users file, whose password is the login. */
	public static DriveHttp as(String login) throws Exception {
		start();
		return new DriveHttp(login, login);
	}

	/** A client signed in as the user (whose Person then exists), holding the CSRF token of its session. */
	public static DriveHttp signedIn(String login) throws Exception {
		DriveHttp user = as(login);
		// The status is asserted, so a failed sign-in stops the test here.
		assertEquals(200, user.get("/resources/3ddrive/v1/infoservice").status());
		return user;
	}

	public DriveHttp(String login, String password) {
		// For login "a" this gives "Basic YTph", which is Base64 of "a:a".
		authorization = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	public Answer get(String path) throws Exception {
		return send("GET", path, null);
	}

	public Answer post(String path, String body) throws Exception {
		return send("POST", path, body);
	}

	public Answer put(String path, String body) throws Exception {
		return send("PUT", path, body);
	}

	public Answer delete(String path) throws Exception {
		return send("DELETE", path, null);
	}

	/** Sends a request to a path of the server (or to a full URL), with the body as JSON. */
	public Answer send(String method, String path, String body) throws Exception {
		// Paths that start with "http" are used as full URLs; others are resolved against the
		// server.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : DriveServer.url(path)))
				.header("Authorization", authorization).header("X-DS-CSRFTOKEN", csrf)
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (body != null) request.header("Content-Type", "application/json");
		HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		// The token is replaced by whatever a response sends, so the latest session token is
		// always used.
		response.headers().firstValue("X-DS-CSRFTOKEN").ifPresent(t -> csrf = t);
		// The body is kept both as text and as raw bytes, so binary answers such as zips stay
		// intact.
		return new Answer(response.statusCode(), new String(response.body(), StandardCharsets.UTF_8), response.body());
	}
}
