// Stand-in for the host platform's application server: the launcher of the drive's web services.
package stubs.server;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.MultipartConfigElement;
import jakarta.ws.rs.ApplicationPath;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.servlet.ServletContainer;

import java.util.EnumSet;

import stubs.db.Store;

/**
 * Runs the drive on an embedded Jetty, on localhost: one Jersey servlet for each JAX-RS
 * application of the drive, at the application's path, and the file server at /fcs. HTTP sessions
 * are on. Settings (system properties): drive.port (default 8080), drive.host (host name in the
 * URLs handed out, default localhost), drive.data (data folder, default "data"), drive.users
 * (users file, default the users.properties resource).
 */
public class DriveServer {

	/**
	 * The JAX-RS applications of the drive.
	 */
	static final String[] APPLICATIONS = { "com.lanvebex.drive.rest.webservices.v1.ENORestDriveConfig",
			"com.lanvebex.drive.rest.webservices.v1.ENORestDriveConfigVersion",
			"com.lanvebex.drive.rest.webservices.derived.v1.X3DENORestDriveConfigDerived", "com.lanvebex.drive.share.proxy.ENODriveShareConfig",
			"com.lanvebex.drive.share.proxy.guest.ENODriveShareGuestConfig" };

	private static volatile int boundPort = -1;

	/**
	 * @return the URL of a path on this server
	 */
	public static String url(String path) {
		int port = boundPort > 0 ? boundPort : Integer.getInteger("drive.port", 8080);
		return "http://" + System.getProperty("drive.host", "localhost") + ":" + port + path;
	}

	/**
	 * Starts the server.
	 *
	 * @param port the port, 0 for any free one
	 * @return the running server
	 */
	public static Server start(int port) throws Exception {
		// The platform's guest user, whom link shares are made to.
		Users.person("3DDriveGuest", "3DDrive", "Guest", "");
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		connector.setPort(port);
		server.addConnector(connector);

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		// As the host closes a request's database session, a transaction the request left open is rolled back.
		context.addFilter(new FilterHolder((Filter) (request, response, chain) -> {
			try {
				chain.doFilter(request, response);
			} finally {
				Store.get().rollbackThread();
			}
		}), "/*", EnumSet.of(DispatcherType.REQUEST));
		for (String name : APPLICATIONS) {
			Class<?> application = Class.forName(name);
			ServletHolder holder = new ServletHolder(name, ServletContainer.class);
			holder.setInitParameter("jakarta.ws.rs.Application", name);
			holder.setInitParameter("jersey.config.server.response.setStatusOverSendError", "true");
			holder.setInitOrder(1);
			context.addServlet(holder, application.getAnnotation(ApplicationPath.class).value() + "/*");
		}
		ServletHolder files = new ServletHolder("files", new FileServerServlet());
		files.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
		context.addServlet(files, "/fcs/*");
		server.setHandler(context);
		server.start();
		boundPort = connector.getLocalPort();
		return server;
	}

	public static void main(String[] args) throws Exception {
		Server server = start(Integer.getInteger("drive.port", 8080));
		System.out.println("Drive server on " + url("/"));
		server.join();
	}
}
