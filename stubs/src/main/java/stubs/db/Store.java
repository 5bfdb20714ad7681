// Stand-in for the host platform's object database: one small store behind the matrix.db / com.matrixone classes.
package stubs.db;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;

import matrix.util.MatrixException;

/**
 * The object database the host classes work on. It keeps business objects, connections, page properties
 * and checked-in file bytes, loads the drive's schema (resource {@code drive-schema.txt}) and saves itself
 * to the folder named by the system property {@code drive.data} (default {@code data}) so that separate
 * processes see the same objects: it saves on every commit (or change made outside a transaction) and
 * reloads when the saved file is newer than what it holds while no transaction is running.
 * <p>
 * Changes made while a transaction is active on the calling thread ({@link matrix.db.Context#start})
 * are undone by {@link matrix.db.Context#abort}; a transaction left open keeps later changes of that
 * thread unsaved, so a request that ends with one open should abort it. Methods are synchronized on the store.
 * <p>
 * Sharing is stored as {@code Sharing Access} connections from the node to a Person or Group Proxy with an
 * {@code Access} attribute ({@code connect("Sharing Access", nodeId, personId, Map.of("Access", "read"))}).
 */
public class Store {

	/** Date form the database prints and reads: {@code M/d/yyyy h:mm:ss a}. */
	public static final String DATE_FORMAT = "M/d/yyyy h:mm:ss a";

	/** One business object. Change it only through the store's methods, or call {@link Store#change} first. */
	public static class Bo implements Serializable {
		private static final long serialVersionUID = 1L;
		public String id, physicalid, type, name, revision, policy, vault, owner, state, description = "";
		public long originated, modified;
		public final Map<String, String> attributes = new LinkedHashMap<>();
		public final Set<String> interfaces = new LinkedHashSet<>();
		/** format, then file name, then bytes */
		public final Map<String, Map<String, byte[]>> files = new LinkedHashMap<>();
		/** history entries: time in ms and text */
		public final List<Object[]> history = new ArrayList<>();
		/** ownership entries: {object id or person name, access, comment} */
		public final List<String[]> ownership = new ArrayList<>();

		Bo copy() {
			Bo b = new Bo();
			b.id = id; b.physicalid = physicalid; b.type = type; b.name = name; b.revision = revision; b.policy = policy;
			b.vault = vault; b.owner = owner; b.state = state; b.description = description;
			b.originated = originated; b.modified = modified;
			b.attributes.putAll(attributes);
			b.interfaces.addAll(interfaces);
			files.forEach((f, m) -> b.files.put(f, new LinkedHashMap<>(m)));
			b.history.addAll(history);
			b.ownership.addAll(ownership);
			return b;
		}
	}

	/** One connection (relationship instance) between two objects. */
	public static class Rel implements Serializable {
		private static final long serialVersionUID = 1L;
		public String id, physicalid, type, from, to;
		public long originated, modified;
		public final Map<String, String> attributes = new LinkedHashMap<>();

		Rel copy() {
			Rel r = new Rel();
			r.id = id; r.physicalid = physicalid; r.type = type; r.from = from; r.to = to;
			r.originated = originated; r.modified = modified;
			r.attributes.putAll(attributes);
			return r;
		}
	}

	/** Everything that is saved. */
	private static class Data implements Serializable {
		private static final long serialVersionUID = 1L;
		final Map<String, Bo> objects = new LinkedHashMap<>();
		final Map<String, String> byPhysicalId = new HashMap<>();
		final Map<String, Rel> rels = new LinkedHashMap<>();
		final Map<String, Map<String, String>> pages = new LinkedHashMap<>();
		long seq;
	}

	/** Undo log of one transaction: key ("o"/"r"/"p" + id) to the value before the transaction (null = absent). */
	public static class Tx {
		final Map<String, Object> before = new LinkedHashMap<>();
		Deque<Tx> thread;
	}

	private static Store instance;
	private static final ThreadLocal<Deque<Tx>> active = ThreadLocal.withInitial(ArrayDeque::new);

	private final Path file;
	private Data data = new Data();
	private long loadedTime = -1;
	private int openTx;
	/** parent type of each type, parent of each relationship, policy states, relationship and interface attributes (from the schema) */
	private final Map<String, String> typeParent = new HashMap<>();
	private final Map<String, String> relParent = new HashMap<>();
	private final Map<String, List<String>> policyStates = new HashMap<>();
	private final Map<String, List<String>> relAttributes = new HashMap<>();
	private final Map<String, List<String>> interfaceAttributes = new HashMap<>();
	private final Map<String, byte[]> uploads = new HashMap<>();
	private final Map<String, List<String>> schemaPages = new LinkedHashMap<>();

	private Store(Path folder) {
		file = folder.resolve("store.bin");
		loadSchema();
		sync();
	}

	/** The store of this process, on the folder named by {@code drive.data}; reloaded when that folder changes. */
	public static synchronized Store get() {
		Path folder = Paths.get(System.getProperty("drive.data", "data")).toAbsolutePath();
		if (instance == null || !instance.file.getParent().equals(folder)) {
			instance = new Store(folder);
		}
		instance.sync();
		return instance;
	}

	// ---------------------------------------------------------------- schema

	private void loadSchema() {
		try (InputStream in = Store.class.getClassLoader().getResourceAsStream("drive-schema.txt")) {
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (String line; (line = r.readLine()) != null;) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				int sp = line.indexOf(' ');
				String kind = line.substring(0, sp);
				String[] nv = line.substring(sp + 1).split(":", 2);
				String name = nv[0].trim();
				List<String> values = new ArrayList<>();
				if (nv.length > 1) for (String v : nv[1].split(",")) if (!v.isBlank()) values.add(v.trim());
				switch (kind) {
				case "type": typeParent.put(name, values.isEmpty() ? null : values.get(0)); break;
				case "policy": policyStates.put(name, values); break;
				case "relationship":
					String[] np = name.split("<", 2);
					relParent.put(np[0].trim(), np.length > 1 ? np[1].trim() : null);
					relAttributes.put(np[0].trim(), values);
					break;
				case "interface": interfaceAttributes.put(name, values); break;
				case "page": schemaPages.put(name, values); break;
				default: throw new IllegalStateException("schema line " + line);
				}
			}
		} catch (IOException | NullPointerException e) {
			throw new IllegalStateException("cannot read drive-schema.txt", e);
		}
	}

	/** True when {@code type} is {@code parentType} or derives from it (e.g. DriveRootFolder is a DriveNode). */
	public boolean isKindOf(String type, String parentType) {
		return isKindOf(typeParent, type, parentType);
	}

	/** True when relationship {@code rel} is {@code parentRel} or derives from it (e.g. Added Shared Content is a Drive Content). */
	public boolean isRelKindOf(String rel, String parentRel) {
		return isKindOf(relParent, rel, parentRel);
	}

	private static boolean isKindOf(Map<String, String> parents, String name, String parent) {
		for (String t = name; t != null; t = parents.get(t)) {
			if (t.equals(parent)) return true;
		}
		return false;
	}

	/** True when the schema knows this type. */
	public boolean isType(String type) {
		return typeParent.containsKey(type);
	}

	/** States of a policy in order; the first one is where new objects start. */
	public List<String> states(String policy) {
		return policyStates.getOrDefault(policy, List.of("Exists"));
	}

	/** Attributes an interface brings. */
	public List<String> interfaceAttributes(String itf) {
		return interfaceAttributes.getOrDefault(itf, List.of());
	}

	// ---------------------------------------------------------------- persistence and transactions

	private synchronized void sync() {
		try {
			long t = Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : -1;
			if (t != loadedTime && openTx == 0 && t != -1) {
				try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
					data = (Data) in.readObject();
				}
				loadedTime = t;
			}
			schemaPages.forEach((page, props) -> data.pages.computeIfAbsent(page, k -> {
				Map<String, String> p = new LinkedHashMap<>();
				for (String nv : props) p.put(nv.split("=", 2)[0].trim(), nv.split("=", 2)[1].trim());
				return p;
			}));
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("cannot read " + file, e);
		}
	}

	private synchronized void save() {
		try {
			Files.createDirectories(file.getParent());
			Path tmp = file.resolveSibling("store.tmp");
			try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
				out.writeObject(data);
			}
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			loadedTime = Files.getLastModifiedTime(file).toMillis();
		} catch (IOException e) {
			throw new IllegalStateException("cannot write " + file, e);
		}
	}

	/** Opens a transaction on the calling thread; later changes on this thread are kept in its undo log. */
	public synchronized Tx begin() {
		Tx tx = new Tx();
		tx.thread = active.get();
		tx.thread.push(tx);
		openTx++;
		return tx;
	}

	/** Ends a transaction: keeps its changes and saves, or rolls them back. */
	public synchronized void end(Tx tx, boolean keep) {
		if (!tx.thread.remove(tx)) return;
		openTx--;
		if (keep) {
			save();
			return;
		}
		List<Map.Entry<String, Object>> undo = new ArrayList<>(tx.before.entrySet());
		Collections.reverse(undo);
		for (Map.Entry<String, Object> e : undo) {
			String key = e.getKey().substring(1);
			Object v = e.getValue();
			switch (e.getKey().charAt(0)) {
			case 'o':
				Bo old = data.objects.remove(key);
				if (old != null) data.byPhysicalId.remove(old.physicalid);
				if (v != null) { data.objects.put(key, (Bo) v); data.byPhysicalId.put(((Bo) v).physicalid, key); }
				break;
			case 'r':
				if (v == null) data.rels.remove(key); else data.rels.put(key, (Rel) v);
				break;
			default:
				if (v == null) data.pages.remove(key); else data.pages.put(key, (Map<String, String>) v);
			}
		}
	}

	/** Rolls back the transactions still open on the calling thread, newest first. */
	public synchronized void rollbackThread() {
		for (Tx tx; (tx = active.get().peek()) != null;) end(tx, false);
	}

	/** Records the state before a change in the running transaction, or saves afterwards when there is none. */
	private void record(String key, Object current) {
		Tx tx = active.get().peek();
		if (tx != null && !tx.before.containsKey(key)) tx.before.put(key, current);
	}

	private void done() {
		if (active.get().isEmpty()) save();
	}

	/** Call before changing a Bo's fields directly; stamps it modified. Call {@link #changed()} after. */
	public synchronized void change(Bo bo) {
		record("o" + bo.id, bo.copy());
		bo.modified = Math.max(System.currentTimeMillis(), bo.modified);
	}

	/** Call before changing a Rel's fields directly. Call {@link #changed()} after. */
	public synchronized void change(Rel rel) {
		record("r" + rel.id, rel.copy());
		rel.modified = Math.max(System.currentTimeMillis(), rel.modified);
	}

	/** Saves now unless a transaction runs on this thread. */
	public synchronized void changed() {
		done();
	}

	// ---------------------------------------------------------------- objects

	private String newId() {
		long n = ++data.seq;
		return "40000." + (n >> 16) + "." + (n & 0xffff) + "." + (int) (Math.random() * 60000);
	}

	/** The object with this id or physicalid, or null. */
	public synchronized Bo find(String idOrPhysicalId) {
		if (idOrPhysicalId == null) return null;
		Bo bo = data.objects.get(idOrPhysicalId);
		if (bo == null) {
			String id = data.byPhysicalId.get(idOrPhysicalId);
			bo = id == null ? null : data.objects.get(id);
		}
		return bo;
	}

	/** The object with this type, name and revision (exact type), or null. */
	public synchronized Bo find(String type, String name, String revision) {
		for (Bo bo : data.objects.values()) {
			if (bo.type.equals(type) && bo.name.equals(name) && bo.revision.equals(revision)) return bo;
		}
		return null;
	}

	/** The object with this id or physicalid; throws when there is none. */
	public synchronized Bo bo(String idOrPhysicalId) throws MatrixException {
		Bo bo = find(idOrPhysicalId);
		if (bo == null) throw new MatrixException("Business object '" + idOrPhysicalId + "' does not exist");
		return bo;
	}

	/** All objects, in creation order (a copy of the list). */
	public synchronized List<Bo> objects() {
		return new ArrayList<>(data.objects.values());
	}

	/**
	 * Creates an object in the first state of its policy, with the attributes of its type unset.
	 * Throws when the type is unknown or type/name/revision already exists.
	 */
	public synchronized Bo create(String type, String name, String revision, String policy, String vault, String owner) throws MatrixException {
		if (!isType(type)) throw new MatrixException("Type '" + type + "' does not exist");
		if (find(type, name, revision) != null) throw new MatrixException("Business object '" + type + " " + name + " " + revision + "' already exists");
		Bo bo = new Bo();
		bo.id = newId();
		bo.physicalid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		bo.type = type; bo.name = name; bo.revision = revision; bo.policy = policy; bo.vault = vault; bo.owner = owner;
		bo.state = states(policy).get(0);
		bo.originated = bo.modified = System.currentTimeMillis();
		record("o" + bo.id, null);
		data.objects.put(bo.id, bo);
		data.byPhysicalId.put(bo.physicalid, bo.id);
		history(bo, "create");
		done();
		return bo;
	}

	/** Copies an object (attributes, description, interfaces, files if asked) under a new name and revision; no connections. */
	public synchronized Bo copy(Bo src, String name, String revision, String policy, String vault, boolean withFiles, String owner) throws MatrixException {
		Bo bo = create(src.type, name == null ? src.name : name, revision == null ? src.revision : revision, policy == null ? src.policy : policy, vault == null ? src.vault : vault, owner);
		bo.attributes.putAll(src.attributes);
		bo.interfaces.addAll(src.interfaces);
		bo.description = src.description;
		if (withFiles) src.files.forEach((f, m) -> bo.files.put(f, new LinkedHashMap<>(m)));
		done();
		return bo;
	}

	/** Deletes an object and all its connections. */
	public synchronized void delete(String idOrPhysicalId) throws MatrixException {
		Bo bo = bo(idOrPhysicalId);
		for (Rel r : new ArrayList<>(data.rels.values())) {
			if (r.from.equals(bo.id) || r.to.equals(bo.id)) {
				record("r" + r.id, r);
				data.rels.remove(r.id);
			}
		}
		record("o" + bo.id, bo);
		data.objects.remove(bo.id);
		data.byPhysicalId.remove(bo.physicalid);
		done();
	}

	/** Sets one attribute value of an object. */
	public synchronized void setAttribute(Bo bo, String attr, String value) {
		change(bo);
		bo.attributes.put(attr, value == null ? "" : value);
		done();
	}

	/** Adds a history entry (no save). */
	public synchronized void history(Bo bo, String text) {
		bo.history.add(new Object[] { System.currentTimeMillis(), text });
	}

	// ---------------------------------------------------------------- connections

	/** Connects {@code fromId} to {@code toId} with a relationship of this type, with attributes (may be null). */
	public synchronized Rel connect(String relType, String fromId, String toId, Map<String, String> attributes) throws MatrixException {
		if (!relAttributes.containsKey(relType)) throw new MatrixException("Relationship type '" + relType + "' does not exist");
		Bo from = bo(fromId), to = bo(toId);
		Rel r = new Rel();
		r.id = newId();
		r.physicalid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		r.type = relType; r.from = from.id; r.to = to.id;
		r.originated = r.modified = System.currentTimeMillis();
		for (String a : relAttributes.get(relType)) r.attributes.put(a, "");
		if (attributes != null) r.attributes.putAll(attributes);
		record("r" + r.id, null);
		data.rels.put(r.id, r);
		history(from, "connect " + relType + " to " + to.id);
		done();
		return r;
	}

	/** The connection with this id or physicalid, or null. */
	public synchronized Rel findRel(String id) {
		Rel r = data.rels.get(id);
		if (r == null) {
			for (Rel x : data.rels.values()) if (x.physicalid.equals(id)) return x;
		}
		return r;
	}

	/** Deletes one connection. */
	public synchronized void disconnect(String relId) throws MatrixException {
		Rel r = findRel(relId);
		if (r == null) throw new MatrixException("Connection '" + relId + "' does not exist");
		record("r" + r.id, r);
		data.rels.remove(r.id);
		done();
	}

	/** Deletes the connections of this type from one object to the other; returns how many there were. */
	public synchronized int disconnect(String fromId, String relType, String toId) throws MatrixException {
		int count = 0;
		for (Rel r : connections(fromId, relType, true)) {
			if (r.to.equals(toId)) {
				disconnect(r.id);
				count++;
			}
		}
		return count;
	}

	/**
	 * Connections of an object: with {@code from} true those where it is the from end, else those where it is
	 * the to end; {@code relType} null means any type.
	 */
	public synchronized List<Rel> connections(String objId, String relType, boolean from) {
		Bo bo = find(objId);
		List<Rel> list = new ArrayList<>();
		if (bo == null) return list;
		for (Rel r : data.rels.values()) {
			if ((from ? r.from : r.to).equals(bo.id) && (relType == null || r.type.equals(relType))) list.add(r);
		}
		return list;
	}

	/** Sets one attribute of a connection. */
	public synchronized void setAttribute(Rel rel, String attr, String value) {
		change(rel);
		rel.attributes.put(attr, value == null ? "" : value);
		done();
	}

	// ---------------------------------------------------------------- files

	/** Bytes of a checked-in file, or null. */
	public synchronized byte[] getFile(String objId, String format, String fileName) {
		Bo bo = find(objId);
		Map<String, byte[]> m = bo == null ? null : bo.files.get(format);
		return m == null ? null : m.get(fileName);
	}

	/** Checks in (adds or replaces) a file of an object in a format. */
	public synchronized void putFile(String objId, String format, String fileName, byte[] bytes) throws MatrixException {
		Bo bo = bo(objId);
		change(bo);
		bo.files.computeIfAbsent(format, f -> new LinkedHashMap<>()).put(fileName, bytes);
		history(bo, "checkin format " + format + " file " + fileName);
		done();
	}

	/** Removes a file record; returns false when there was none. */
	public synchronized boolean removeFile(String objId, String format, String fileName) throws MatrixException {
		Bo bo = bo(objId);
		Map<String, byte[]> m = bo.files.get(format);
		if (m == null || !m.containsKey(fileName)) return false;
		change(bo);
		m.remove(fileName);
		if (m.isEmpty()) bo.files.remove(format);
		done();
		return true;
	}

	/** File names of an object in a format (empty when none). */
	public synchronized List<String> files(String objId, String format) {
		Bo bo = find(objId);
		Map<String, byte[]> m = bo == null ? null : bo.files.get(format);
		return m == null ? new ArrayList<>() : new ArrayList<>(m.keySet());
	}

	/** Keeps uploaded bytes until a check-in names their receipt; returns the receipt. */
	public synchronized String stageUpload(byte[] bytes) {
		String receipt = UUID.randomUUID().toString();
		uploads.put(receipt, bytes);
		return receipt;
	}

	/** The bytes staged under a receipt (removed from the staging area), or null. */
	public synchronized byte[] takeUpload(String receipt) {
		return uploads.remove(receipt);
	}

	// ---------------------------------------------------------------- pages

	/** True when the page exists. */
	public synchronized boolean hasPage(String page) {
		return data.pages.containsKey(page);
	}

	/** Page properties (a copy), or null when the page does not exist. */
	public synchronized Map<String, String> pageProperties(String page) {
		Map<String, String> p = data.pages.get(page);
		return p == null ? null : new LinkedHashMap<>(p);
	}

	/** Sets (creates or overwrites) a page property; creates the page when needed. */
	public synchronized void setPageProperty(String page, String property, String value) {
		Map<String, String> p = data.pages.get(page);
		record("p" + page, p == null ? null : new LinkedHashMap<>(p));
		data.pages.computeIfAbsent(page, k -> new LinkedHashMap<>()).put(property, value);
		done();
	}

	// ---------------------------------------------------------------- dates

	/** Prints a time in the database date form. */
	public static String formatDate(long millis) {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(millis));
	}

	/** Reads a date in the database form ({@code M/d/yyyy h:mm:ss a}, also with zero-padding); throws when it is not one. */
	public static long parseDate(String s) throws java.text.ParseException {
		java.text.ParseException last = null;
		for (Locale l : new Locale[] { Locale.US, Locale.getDefault() }) {
			try {
				SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, l);
				f.setLenient(false);
				return f.parse(s.trim()).getTime();
			} catch (java.text.ParseException e) {
				last = e;
			}
		}
		throw last;
	}
}
