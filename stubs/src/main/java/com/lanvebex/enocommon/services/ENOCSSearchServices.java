// Stand-in for the host platform's search index of CAD files: it looks the drive files up in the store.
package com.lanvebex.enocommon.services;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;

import stubs.db.Store;

/**
 * Finds drive files for the CAD expansion. A result is keyed by the searched id (fsid) and gives
 * the file's physicalid, parentid (its folder), fileextension, modified (yyyy/MM/dd HH:mm:ss),
 * label (title), fschildrenids (the CAD file names its content refers to) and
 * processingstatus_cadfile_xcad.
 */
public class ENOCSSearchServices {

	private static final Pattern REFERENCE = Pattern.compile(
			"[\\w\\-./\\\\:]*?[\\w\\-]+\\.(?:catproduct|sldasm|stpxz|stpx|stpz|gml|dwg|dxf)(?![\\w])",
			Pattern.CASE_INSENSITIVE);

	private boolean _useStepZipMode = false;

	public ENOCSSearchServices(Context context) {
	}

	public boolean isUseStepZipMode() {
		return _useStepZipMode;
	}

	public void setUseStepZipMode(boolean useStepZipMode) {
		_useStepZipMode = useStepZipMode;
	}

	/**
	 * @return the file of that physical id
	 */
	public HashMap<String, JsonObject> doSearchById(String fsid) {
		HashMap<String, JsonObject> result = new HashMap<>();
		Store store = Store.get();
		Store.Bo bo = store.find(fsid);
		if (isFile(bo)) {
			result.put(fsid, describe(store, bo, fsid));
		}
		return result;
	}

	/**
	 * @return the searched names found in the folder
	 */
	public HashMap<String, JsonObject> doSearchByCurrentFolder(HashMap<String, JsonObject> toFind, String folderId) {
		HashMap<String, JsonObject> result = new HashMap<>();
		Store store = Store.get();
		for (String fsid : toFind.keySet()) {
			Store.Bo file = child(store, folderId, name(fsid), true);
			if (null != file) {
				result.put(fsid, describe(store, file, fsid));
			}
		}
		return result;
	}

	/**
	 * @return the searched paths found relative to the folder of the file that refers to them
	 */
	public HashMap<String, JsonObject> doSearchByRelativePath(HashMap<String, JsonObject> toFind) {
		HashMap<String, JsonObject> result = new HashMap<>();
		Store store = Store.get();
		for (Map.Entry<String, JsonObject> entry : toFind.entrySet()) {
			Store.Bo folder = store.find(entry.getValue().getString("parentid", ""));
			String[] segments = entry.getKey().replace('\\', '/').split("/");
			for (int i = 0; null != folder && i < segments.length - 1; i++) {
				if ("..".equals(segments[i])) {
					folder = parent(store, folder);
				}
				else if (!segments[i].isEmpty() && !".".equals(segments[i])) {
					folder = child(store, folder.id, segments[i], false);
				}
			}
			Store.Bo file = null == folder ? null : child(store, folder.id, segments[segments.length - 1], true);
			if (null != file) {
				result.put(entry.getKey(), describe(store, file, entry.getKey()));
			}
		}
		return result;
	}

	/**
	 * @return the searched paths found anywhere in the drives: a file of that name whose folders
	 *         match the path's folders, else any file of that name
	 */
	public HashMap<String, JsonObject> doSearchByAbsolutePath(HashMap<String, JsonObject> toFind) {
		HashMap<String, JsonObject> result = new HashMap<>();
		Store store = Store.get();
		for (String fsid : toFind.keySet()) {
			String[] segments = fsid.replace('\\', '/').split("/");
			Store.Bo found = null;
			for (Store.Bo bo : store.objects()) {
				if (isFile(bo) && name(fsid).equalsIgnoreCase(bo.attributes.getOrDefault("Title", ""))) {
					if (null == found) {
						found = bo;
					}
					Store.Bo folder = parent(store, bo);
					boolean same = true;
					for (int i = segments.length - 2; same && i >= 0 && !segments[i].isEmpty() && !segments[i].endsWith(":"); i--) {
						same = null != folder && segments[i].equalsIgnoreCase(folder.attributes.getOrDefault("Title", ""));
						folder = null == folder ? null : parent(store, folder);
					}
					if (same) {
						found = bo;
						break;
					}
				}
			}
			if (null != found) {
				result.put(fsid, describe(store, found, fsid));
			}
		}
		return result;
	}

	private static String name(String path) {
		String p = path.replace('\\', '/');
		return p.substring(p.lastIndexOf('/') + 1);
	}

	private static boolean isFile(Store.Bo bo) {
		return null != bo && "DriveFile".equals(bo.type) && !"Trashed".equals(bo.state);
	}

	private static Store.Bo parent(Store store, Store.Bo bo) {
		for (Store.Rel rel : store.connections(bo.id, "Drive Content", true)) {
			return store.find(rel.to);
		}
		return null;
	}

	/**
	 * @return the file (or folder) of that title in the folder
	 */
	private static Store.Bo child(Store store, String folderId, String title, boolean file) {
		for (Store.Rel rel : store.connections(folderId, "Drive Content", false)) {
			Store.Bo bo = store.find(rel.from);
			if (null != bo && (file ? isFile(bo) : !"DriveFile".equals(bo.type)) && title.equalsIgnoreCase(bo.attributes.getOrDefault("Title", ""))) {
				return bo;
			}
		}
		return null;
	}

	private JsonObject describe(Store store, Store.Bo bo, String fsid) {
		String title = bo.attributes.getOrDefault("Title", bo.name);
		String extension = bo.attributes.getOrDefault("Extension", "");
		if (extension.isEmpty() && title.lastIndexOf('.') >= 0) {
			extension = title.substring(title.lastIndexOf('.') + 1);
		}
		Store.Bo parent = parent(store, bo);
		JsonArrayBuilder children = Json.createArrayBuilder();
		for (String reference : references(store, bo, title)) {
			children.add(reference);
		}
		return Json.createObjectBuilder().add("fsid", fsid).add("physicalid", bo.physicalid).add("parentid", null == parent ? "" : parent.physicalid)
				.add("fileextension", extension).add("modified", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(bo.modified)))
				.add("label", title).add("fschildrenids", children).add("processingstatus_cadfile_xcad", "OK").build();
	}

	/**
	 * @return the CAD file names the file's content refers to, its own name left out
	 */
	private static Set<String> references(Store store, Store.Bo bo, String title) {
		Set<String> references = new LinkedHashSet<>();
		for (String fileName : store.files(bo.id, "generic")) {
			byte[] bytes = store.getFile(bo.id, "generic", fileName);
			Matcher m = REFERENCE.matcher(new String(null == bytes ? new byte[0] : bytes, StandardCharsets.ISO_8859_1));
			while (m.find()) {
				String reference = m.group().trim().replace('\\', '/');
				if (!name(reference).equalsIgnoreCase(title) && !name(reference).equalsIgnoreCase(fileName)) {
					references.add(reference);
				}
			}
		}
		return references;
	}
}
