package com.weather.dal;

/**
 * Per the note, new values go only at the end, so the ordinals of existing values keep their
 * meaning.
 */
public enum ErrorId {

//########################################################################
// NOTE: ADD ALL ENUMS ALWAYS AT THE END OF THIS LIST
	NONE,
	COMMUNICATIONS_ERROR,
	BAD_LOCATION_PASSED,
	INTERNAL_DAL_ERROR,
	DATA_NOT_FOUND,
	DS2_ERROR_REPORTED,
	PREVIOUSLY_REPORTED,
	NO_HIRADNOW,
	PARTIAL,
	JSON_PARSE_ERROR;
}
