package com.cytevan.ads.event;

/**
 * Error codes carried by AdsError. The VAST and VMAP codes are the numbers of those
 * specifications; the other errors use the VAST "undefined error" code 900.
 */
public enum EventCode {

	VAST_ERROR_100(100, "XML parsing error"),
	VAST_ERROR_101(101, "VAST schema validation error"),
	VAST_ERROR_102(102, "VAST version of response not supported"),
	VAST_ERROR_302(302, "Wrapper limit reached"),
	VAST_ERROR_303(303, "No ads VAST response after one or more wrappers"),
	VAST_ERROR_400(400, "General linear error"),
	VAST_ERROR_401(401, "File not found"),
	VAST_ERROR_402(402, "Timeout of media file URI"),
	VAST_ERROR_403(403, "Could not find a supported media file"),
	VAST_ERROR_405(405, "Problem displaying media file"),
	VMAP_ERROR_1000(1000, "VMAP schema error"),
	VMAP_ERROR_1001(1001, "VMAP version of response not supported"),
	FILE_ERROR(900, "Could not parse file"),
	COULD_NOT_LOAD_FILE_ERROR(900, "Could not load file"),
	PLAYER_ERROR(900, "Player error");

	private final int code;
	private final String description;

	EventCode(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
