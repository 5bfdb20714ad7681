// Stand-in for the host platform's file server: uploads against a ticket, downloads against a checkout ticket.
package stubs.server;

import jakarta.json.Json;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.db.Store;

/**
 * The file server, mounted by the launcher at /fcs. Tickets are handed out by the platform
 * services and carried in the parameter (or header) __fcs__jobTicket:
 * <ul>
 * <li>POST /fcs/checkin with an upload ticket and the file (a multipart form, or the raw body with
 * the name in the parameter filename): the bytes are staged in the database and the answer is
 * {"receipt", "filename", "size"}; the receipt then checks them in to an object.</li>
 * <li>GET /fcs/checkout with a checkout ticket: the checked-in file, or a zip of the files; with
 * __fcs__attachment=true as an attachment.</li>
 * </ul>
 * Tickets live for a day in this process.
 */
public class FileServerServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Parameter carrying a ticket.
	 */
	public static final String TICKET_PARAM = "__fcs__jobTicket";

	private static final long LIFETIME = 24L * 3600 * 1000;

	/**
	 * A ticket: for an upload, or for the files of a checkout.
	 */
	private static class Ticket {
		final boolean upload;
		final List<String[]> files = new ArrayList<>();
		boolean zip;
		String zipName;
		final long expires = System.currentTimeMillis() + LIFETIME;

		Ticket(boolean upload) {
			this.upload = upload;
		}
	}

	private static final Map<String, Ticket> TICKETS = new ConcurrentHashMap<>();

	private static String issue(Ticket ticket) {
		long now = System.currentTimeMillis();
		TICKETS.values().removeIf(t -> t.expires < now);
		String id = UUID.randomUUID().toString().replace("-", "");
		TICKETS.put(id, ticket);
		return id;
	}

	/**
	 * @return the URL of an action of the file server
	 */
	public static String url(String action) {
		return DriveServer.url("/fcs/" + action);
	}

	/**
	 * @return a ticket to upload files
	 */
	public static String uploadTicket() {
		return issue(new Ticket(true));
	}

	/**
	 * Makes a checkout ticket for checked-in files (the arrays are parallel).
	 *
	 * @param paths folder of each file inside the zip ("" for none)
	 * @param zip whether the files come as one zip
	 * @return "action" (the URL to get them from) and "ticket"
	 */
	public static Map<String, String> checkout(String[] objectIds, String[] fileNames, String[] formats, String[] paths, boolean zip,
			String zipName) {
		Ticket ticket = new Ticket(false);
		for (int i = 0; i < objectIds.length; i++) {
			ticket.files.add(new String[] { objectIds[i], formats[i], fileNames[i], null == paths || null == paths[i] ? "" : paths[i] });
		}
		ticket.zip = zip || objectIds.length != 1;
		ticket.zipName = null == zipName || zipName.isEmpty() ? "files.zip" : zipName;
		Map<String, String> result = new HashMap<>();
		result.put("action", url("checkout"));
		result.put("ticket", issue(ticket));
		return result;
	}

	/**
	 * @return the URL that gives one checked-in file
	 */
	public static String fileUrl(String objectId, String format, String fileName) {
		Map<String, String> checkout = checkout(new String[] { objectId }, new String[] { fileName }, new String[] { format }, null, false, null);
		return checkout.get("action") + "?" + TICKET_PARAM + "=" + URLEncoder.encode(checkout.get("ticket"), StandardCharsets.UTF_8);
	}

	private static Ticket ticket(HttpServletRequest request) {
		String id = request.getParameter(TICKET_PARAM);
		if (null == id) {
			id = request.getHeader(TICKET_PARAM);
		}
		Ticket ticket = null == id ? null : TICKETS.get(id);
		return null == ticket || ticket.expires < System.currentTimeMillis() ? null : ticket;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!"/checkin".equals(request.getPathInfo())) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try {
			String contentType = request.getContentType();
			byte[] bytes = null;
			String fileName = null;
			if (null != contentType && contentType.toLowerCase().startsWith("multipart/")) {
				for (Part part : request.getParts()) {
					if (null != part.getSubmittedFileName()) {
						try (InputStream in = part.getInputStream()) {
							bytes = in.readAllBytes();
						}
						fileName = part.getSubmittedFileName();
						break;
					}
				}
			}
			else {
				try (InputStream in = request.getInputStream()) {
					bytes = in.readAllBytes();
				}
				fileName = request.getParameter("filename");
			}
			Ticket ticket = ticket(request);
			if (null == ticket || !ticket.upload) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid ticket");
				return;
			}
			if (null == bytes) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No file");
				return;
			}
			String receipt = Store.get().stageUpload(bytes);
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.getWriter().write(Json.createObjectBuilder().add("receipt", receipt).add("filename", null == fileName ? "" : fileName)
					.add("size", bytes.length).build().toString());
		} catch (jakarta.servlet.ServletException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!"/checkout".equals(request.getPathInfo())) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		Ticket ticket = ticket(request);
		if (null == ticket || ticket.upload) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid ticket");
			return;
		}
		Store store = Store.get();
		List<byte[]> contents = new ArrayList<>();
		for (String[] file : ticket.files) {
			byte[] bytes = store.getFile(file[0], file[1], file[2]);
			if (null == bytes) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "No file " + file[2]);
				return;
			}
			contents.add(bytes);
		}
		String name = ticket.zip ? ticket.zipName : ticket.files.get(0)[2];
		String type = ticket.zip ? "application/zip" : getServletContext().getMimeType(name);
		response.setContentType(null == type ? "application/octet-stream" : type);
		response.setHeader("Content-Disposition", ("true".equalsIgnoreCase(request.getParameter("__fcs__attachment")) ? "attachment" : "inline")
				+ "; filename*=UTF-8''" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
		try (OutputStream out = response.getOutputStream()) {
			if (!ticket.zip) {
				out.write(contents.get(0));
				return;
			}
			Set<String> entries = new HashSet<>();
			try (ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
				for (int i = 0; i < contents.size(); i++) {
					String[] file = ticket.files.get(i);
					String entry = (file[3].isEmpty() ? "" : file[3].replace('\\', '/') + "/") + file[2];
					String unique = entry;
					for (int n = 1; !entries.add(unique); n++) {
						int dot = entry.lastIndexOf('.');
						unique = dot > entry.lastIndexOf('/') ? entry.substring(0, dot) + " (" + n + ")" + entry.substring(dot) : entry + " (" + n + ")";
					}
					zip.putNextEntry(new ZipEntry(unique));
					zip.write(contents.get(i));
					zip.closeEntry();
				}
			}
		}
	}
}
