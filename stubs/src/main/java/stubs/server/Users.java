// Stand-in for the host platform's user directory and sign-in: a small users file.
package stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import matrix.db.Context;
import matrix.util.MatrixException;

import stubs.db.Store;

/**
 * The users who may sign in. The file (system property drive.users, else the users.properties
 * resource) has one line per user: {@code login = password, first name, last name, email,
 * admin[, state]}, admin being true for a drive administrator and state the one of his Person,
 * Active (the default) or Inactive; an inactive user cannot sign in.
 */
public class Users {

	/**
	 * Attribute of the HTTP session that holds the signed-in login.
	 */
	public static final String SESSION_ATTRIBUTE = "stubs.user";

	/**
	 * One user of the file.
	 */
	public static class User {
		public final String login, password, firstName, lastName, email, state;
		public final boolean admin;

		User(String login, String value) {
			String[] f = value.split(",", -1);
			if (f.length != 5 && f.length != 6) {
				throw new IllegalArgumentException("users file: bad line for " + login);
			}
			this.login = login;
			password = f[0].trim();
			firstName = f[1].trim();
			lastName = f[2].trim();
			email = f[3].trim();
			admin = Boolean.parseBoolean(f[4].trim());
			state = f.length > 5 ? f[5].trim() : "Active";
		}
	}

	private static Map<String, User> users;
	private static String loadedFrom;

	/**
	 * @return the users of the file named by drive.users (read again when that setting changes);
	 *         on reading, each of its users has a Person, in the state the file gives
	 */
	public static synchronized Map<String, User> all() {
		String file = System.getProperty("drive.users", "");
		if (null == users || !file.equals(loadedFrom)) {
			Properties p = new Properties();
			try (InputStream in = file.isEmpty() ? Users.class.getClassLoader().getResourceAsStream("users.properties") : Files.newInputStream(Paths.get(file))) {
				p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			} catch (IOException | NullPointerException e) {
				throw new IllegalStateException("cannot read the users file " + file, e);
			}
			Map<String, User> map = new LinkedHashMap<>();
			for (String login : p.stringPropertyNames()) {
				map.put(login, new User(login, p.getProperty(login)));
			}
			users = map;
			loadedFrom = file;
			Store store = Store.get();
			synchronized (store) {
				for (User user : map.values()) {
					try {
						person(user.login, user.firstName, user.lastName, user.email);
					} catch (MatrixException e) {
						throw new IllegalStateException(e);
					}
					Store.Bo person = store.find("Person", user.login, "-");
					if (!user.state.equals(person.state)) {
						store.change(person);
						person.state = user.state;
						store.changed();
					}
				}
			}
		}
		return users;
	}

	/**
	 * @return the user of that login, or null
	 */
	public static User get(String login) {
		return null == login ? null : all().get(login);
	}

	/**
	 * @return the user when the login and password match and he is active, else null
	 */
	public static User check(String login, String password) {
		User user = get(login);
		return null != user && "Active".equals(user.state) && user.password.equals(password) ? user : null;
	}

	/**
	 * @return the login signed in on the request: by HTTP Basic when the request carries it (null
	 *         when it is wrong), else the one kept by its HTTP session, else null
	 */
	public static String signedIn(HttpServletRequest request) {
		String header = request.getHeader("Authorization");
		if (null != header && header.regionMatches(true, 0, "Basic ", 0, 6)) {
			String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = pair.indexOf(':');
			User user = colon < 0 ? null : check(pair.substring(0, colon), pair.substring(colon + 1));
			if (null != user) {
				request.getSession(true).setAttribute(SESSION_ATTRIBUTE, user.login);
			}
			return null == user ? null : user.login;
		}
		HttpSession session = request.getSession(false);
		return null == session ? null : (String) session.getAttribute(SESSION_ATTRIBUTE);
	}

	/**
	 * @return whether the login is a drive administrator
	 */
	public static boolean isAdmin(String login) {
		User user = get(login);
		return null != user && user.admin;
	}

	/**
	 * Opens a context for a user of the file; its Person object is made in the database when it
	 * is absent.
	 */
	public static Context signIn(String login, Locale locale) throws MatrixException {
		User user = get(login);
		if (null == user) {
			throw new MatrixException("Unknown user " + login);
		}
		Context context = new Context("");
		context.setUser(user.login);
		context.setPassword(user.password);
		if (null != locale) {
			context.setLocale(locale);
		}
		context.connect();
		person(user.login, user.firstName, user.lastName, user.email);
		return context;
	}

	/**
	 * Makes the Person of a login in the database when it is absent.
	 */
	public static void person(String login, String firstName, String lastName, String email) throws MatrixException {
		Store store = Store.get();
		synchronized (store) {
			if (null == store.find("Person", login, "-")) {
				Store.Bo person = store.create("Person", login, "-", "Person", "eService Production", login);
				store.setAttribute(person, "First Name", firstName);
				store.setAttribute(person, "Last Name", lastName);
				store.setAttribute(person, "Email Address", email);
				store.setAttribute(person, "PersonUniqueID", person.physicalid);
			}
		}
	}
}
