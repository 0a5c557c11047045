/* Stand-in for the board library's pin directions (see mraa.java). */
package mraa;

public enum Dir {
	DIR_IN, DIR_OUT
}
