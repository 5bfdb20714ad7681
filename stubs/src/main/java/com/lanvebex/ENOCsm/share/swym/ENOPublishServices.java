// Stand-in for the host platform's publishing of drive files to the community platform.
package com.lanvebex.ENOCsm.share.swym;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpSession;

import matrix.db.Context;

import stubs.server.CommunityService;

/**
 * Publishes drive files as media of a community.
 */
public class ENOPublishServices {

	/**
	 * @param infos the file: id, name, size, title, type, owner
	 * @return the media made, a JSON with errorID on failure, or null when no user is signed in
	 */
	public static JsonObject uploadDocumentOn3DSwym(Context context, HttpSession session, String platformId, JsonObject infos, boolean isIllustration,
			boolean isPublished, boolean isDownloadable, String communityId, String selectAnswer) {
		if (null == context) {
			return null;
		}
		JsonObject options = Json.createObjectBuilder().add("illustration", isIllustration).add("published", isPublished)
				.add("downloadable", isDownloadable).add("selectanswer", null == selectAnswer ? "" : selectAnswer).build();
		return CommunityService.publish(context.getUser(), platformId, infos.getString("id", ""), communityId, options);
	}
}
