// Stand-in for the host platform's session context (matrix.db.Context): user, tenant, locale, transaction on the store.
package matrix.db;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import matrix.util.MatrixException;
import stubs.db.Store;

/**
 * A session on the object database: who works (user, pushed users), for which tenant, in which locale,
 * and its transaction. Made as {@code new Context("")}, then {@link #setUser} and {@link #connect}.
 */
public class Context {

	/** User a context is pushed to when no user is named. */
	public static final String SUPER_USER = "User Agent";

	private String user = "";
	private String password;
	private String role;
	private String application;
	private String tenant = "OnPremise";
	private Locale locale = Locale.getDefault();
	private boolean connected;
	private Store.Tx tx;
	private final Deque<String> pushed = new ArrayDeque<>();

	/** A context on the server at this address ("" for the local one). */
	public Context(String serverUrl) throws MatrixException {
	}

	/** A password token read from a password file. */
	public static String makeFileBasedPassword(String passwordFile) throws MatrixException {
		try {
			return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(passwordFile))).trim();
		} catch (java.io.IOException e) {
			throw new MatrixException(e);
		}
	}

	/** Logs in again as another user. */
	public void resetContext(String user, String password, String vault) throws MatrixException {
		setUser(user);
		setPassword(password);
		connect();
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setRole(String role) {
		this.role = role;
	}

	/** The role set with {@link #setRole}. */
	public String getRole() {
		return role;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	/** Logs in: needs a user name. */
	public void connect() throws MatrixException {
		if (user == null || user.isEmpty()) {
			throw new MatrixException("No user to connect");
		}
		Store.get();
		connected = true;
	}

	public boolean isConnected() {
		return connected;
	}

	/** Closes the session, rolling back a transaction still open. */
	public void shutdown() throws MatrixException {
		if (tx != null) {
			abort();
		}
		connected = false;
	}

	/** The user working now (the pushed one while a push is active). */
	public String getUser() {
		return user;
	}

	public String getTenant() {
		return tenant;
	}

	public Locale getLocale() {
		return locale;
	}

	public boolean isTransactionActive() {
		return tx != null;
	}

	/** Starts a transaction ({@code update} false for read only). */
	public void start(boolean update) throws MatrixException {
		if (tx != null) {
			throw new MatrixException("Transaction already active");
		}
		// The update flag is not passed on in this stub, so read and update transactions begin the
		// same way. The platform rejects changes made in a read-only transaction.
		tx = Store.get().begin();
	}

	/** Starts a transaction; the two further flags are not used here. */
	public void start(boolean update, boolean b2, boolean b3) throws MatrixException {
		start(update);
	}

	/** Keeps the transaction's changes. */
	public void commit() throws MatrixException {
		end(true);
	}

	/** Rolls back the transaction's changes. */
	public void abort() throws MatrixException {
		end(false);
	}

	private void end(boolean keep) throws MatrixException {
		if (tx == null) {
			throw new MatrixException("No transaction active");
		}
		Store.Tx t = tx;
		tx = null;
		Store.get().end(t, keep);
	}

	/** A new, independent context for the same user, tenant and locale. */
	public Context getFrameContext(String name) throws MatrixException {
		Context c = new Context("");
		c.user = user;
		c.password = password;
		c.role = role;
		c.application = application;
		c.tenant = tenant;
		c.locale = locale;
		c.connected = true;
		return c;
	}

	/** Switches to another user ({@code null} for the super user) until {@link #pop}. */
	public void push(String user) {
		pushed.push(this.user);
		this.user = user == null ? SUPER_USER : user;
	}

	/** Goes back to the user before the last {@link #push}. */
	public void pop() throws MatrixException {
		if (pushed.isEmpty()) {
			throw new MatrixException("No context pushed");
		}
		user = pushed.pop();
	}
}
