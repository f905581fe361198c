package au.com.melmeren.point

/**
 * This error type is returned when the Project Id is not valid.
 */
class InvalidProjectIdError() : BDAuthenticationError("Invalid ProjectID")
