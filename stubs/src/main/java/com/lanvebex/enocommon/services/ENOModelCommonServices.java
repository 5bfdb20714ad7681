// Stand-in for the host platform's model helpers: dates, names, users, upload tickets.
package com.lanvebex.enocommon.services;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.ENOCsm.interfaces.X3DENOIUser;

import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

import stubs.db.Store;
import stubs.server.FileServerServlet;

/**
 * Helpers of the REST model.
 */
public class ENOModelCommonServices {

	/**
	 * @return a database date as epoch seconds; an empty date stays empty and epoch seconds are
	 *         kept
	 */
	public static String formatDate(Context context, String dbDate) {
		if (null == dbDate || dbDate.isEmpty() || dbDate.chars().allMatch(Character::isDigit)) {
			return dbDate;
		}
		try {
			return Long.toString(Store.parseDate(dbDate) / 1000);
		} catch (java.text.ParseException e) {
			return dbDate;
		}
	}

	/**
	 * @return a client date (epoch seconds, or milliseconds) as a database date; a database date
	 *         is kept
	 */
	public static String parseDate(Context context, String clientDate) throws MatrixException {
		if (null == clientDate || clientDate.isEmpty()) {
			return clientDate;
		}
		try {
			long time = Long.parseLong(clientDate.trim());
			return Store.formatDate(clientDate.trim().length() >= 13 ? time : time * 1000);
		} catch (NumberFormatException e) {
			try {
				Store.parseDate(clientDate);
				return clientDate;
			} catch (java.text.ParseException pe) {
				throw new MatrixException("Invalid date " + clientDate);
			}
		}
	}

	/**
	 * Refuses a value holding a markup bracket or a control character.
	 */
	public static void checkBadChars(Context context, String value, String extra) throws MatrixException {
		if (null == value) {
			return;
		}
		String bad = "<>" + (null == extra ? "" : extra);
		for (char c : value.toCharArray()) {
			if (bad.indexOf(c) >= 0 || (Character.isISOControl(c) && c != '\t' && c != '\n' && c != '\r')) {
				throw new MatrixException("Forbidden character '" + c + "'");
			}
		}
	}

	/**
	 * @return the size in binary megabytes
	 */
	public static double convertBytesToMB(long bytes) {
		return bytes / (1024.0 * 1024.0);
	}

	/**
	 * @return a user (person or group) filled from the values
	 */
	public static X3DENOIUser createUser(Context context, Map<String, Object> values) {
		return new ENOCommonUser(values);
	}

	/**
	 * @return a CAD child reference as a path with forward slashes and no leading "./"; in step
	 *         zip mode, a compressed step extension becomes the plain one
	 */
	public static String formatStepPath(String fsChildId, boolean useStepZipMode) {
		String path = fsChildId.replace('\\', '/');
		while (path.startsWith("./")) {
			path = path.substring(2);
		}
		if (useStepZipMode) {
			path = path.replaceAll("(?i)\\.stpz$", ".stp").replaceAll("(?i)\\.stpxz$", ".stpx");
		}
		return path;
	}

	/**
	 * @return an upload ticket of the file server: the ticket, the parameter that carries it and
	 *         the URL to post the file to
	 */
	public static JsonObjectBuilder getTicketforUpload(Context context, HttpServletRequest request, HttpServletResponse response) {
		return Json.createObjectBuilder().add("ticket", FileServerServlet.uploadTicket())
				.add("ticketparamname", FileServerServlet.TICKET_PARAM).add("actionurl", FileServerServlet.url("checkin"));
	}

	/**
	 * @return a check-in ticket of the file server, as the upload ticket
	 */
	public static JsonObjectBuilder getTicketforCheckin(Context context, HttpServletRequest request, HttpServletResponse response) {
		return getTicketforUpload(context, request, response);
	}

	/**
	 * @return the type of the object, or "" when there is none
	 */
	public static String getTypeFromID(Context context, String physicalId) {
		Store.Bo bo = Store.get().find(physicalId);
		return null == bo ? "" : bo.type;
	}

	/**
	 * @return a where clause matching persons and groups whose login, names or title contain the
	 *         filter
	 */
	public static String getWhereClauseNameOnUser(String filter) {
		String value = "'*" + filter.replace("'", "") + "*'";
		return "(name~~" + value + " || attribute[First Name]~~" + value + " || attribute[Last Name]~~" + value + " || attribute[Title]~~" + value + ")";
	}
}
