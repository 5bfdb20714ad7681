// Stand-in for the host platform's document services of the community platform.
package com.lanvebex.ENOCsm.share.swym;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.matrixone.json.JSONObject;

import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpSession;

import matrix.db.Context;

import stubs.db.Store;
import stubs.server.CommunityService;

/**
 * Publishes documents to the community platform.
 */
public class ENOCSDocumentServices {

	/**
	 * @return the number of files of the document
	 */
	public static int getDocumentFileNumber(Context context, String objectId) {
		return Store.get().files(objectId, "generic").size();
	}

	/**
	 * @return the media made (id_media...), or errorID and errorMessage
	 */
	public static JSONObject uploadDocumentOn3DSwym(Context context, HttpSession session, String platformId, String objectId, boolean isDocument,
			String communityId, String contentType) {
		JsonObject media = CommunityService.publish(context.getUser(), platformId, objectId, communityId,
				Json.createObjectBuilder().add("contenttype", null == contentType ? "" : contentType).build());
		try {
			return new JSONObject(media.toString());
		} catch (Exception e) {
			return null;
		}
	}
}
