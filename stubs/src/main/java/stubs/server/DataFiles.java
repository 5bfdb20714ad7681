// Stand-in support for the host platform's servers: their files in the data folder (drive.data).
package stubs.server;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * Files that the stand-in servers keep in the data folder: JSON documents and append-only logs.
 */
public class DataFiles {

	/**
	 * @return the path of a file of the data folder (system property drive.data, default "data")
	 */
	public static Path path(String name) {
		return Paths.get(System.getProperty("drive.data", "data")).toAbsolutePath().resolve(name);
	}

	/**
	 * @return the JSON object saved under the name, or an empty one
	 */
	public static synchronized JsonObject read(String name) {
		Path file = path(name);
		if (!Files.exists(file)) {
			return JsonObject.EMPTY_JSON_OBJECT;
		}
		try (JsonReader reader = Json.createReader(new StringReader(Files.readString(file, StandardCharsets.UTF_8)))) {
			return reader.readObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Saves the JSON object under the name.
	 */
	public static synchronized void write(String name, JsonObject value) {
		Path file = path(name);
		try {
			Files.createDirectories(file.getParent());
			Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
			Files.writeString(tmp, value.toString(), StandardCharsets.UTF_8);
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Appends one line to the log of that name.
	 */
	public static synchronized void append(String name, String line) {
		Path file = path(name);
		try {
			Files.createDirectories(file.getParent());
			Files.writeString(file, line.replace('\n', ' ') + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
