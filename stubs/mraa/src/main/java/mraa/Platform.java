/* Stand-in for the board library's platform types (see mraa.java). */
package mraa;

public enum Platform {
	INTEL_EDISON_FAB_C, UNKNOWN_PLATFORM
}
