// Stand-in for the host platform's transfer of community media into the file server.
package com.lanvebex.ENOCsm.share.swym;

import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpSession;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

import stubs.db.Store;
import stubs.server.CommunityService;

/**
 * Fetches a media of the community platform and stages it in the file server.
 */
public class ENO3DSwymFcsSupport {

	/**
	 * @return "file" (the file name) and "receipt" (to check the bytes in), or an empty map when
	 *         the media cannot be had
	 */
	public static Map<String, String> checkIn(Context context, HttpSession session, String platformId, String mediaId) {
		Map<String, String> result = new HashMap<>();
		try {
			JsonObject media = CommunityService.media(mediaId);
			if (null != media && (null == platformId || platformId.isEmpty() || platformId.equals(media.getString("platformid")))) {
				String receipt = Store.get().stageUpload(CommunityService.bytes(mediaId));
				result.put("file", media.getString("filename"));
				result.put("receipt", receipt);
			}
		} catch (Exception e) {
			result.clear();
		}
		return result;
	}
}
