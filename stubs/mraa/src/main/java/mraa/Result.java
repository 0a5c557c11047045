/* Stand-in for the board library's result codes (see mraa.java); only the one the callers use. */
package mraa;

public enum Result {
	ERROR_INVALID_PLATFORM(1);

	private final int value;

	Result(int value) {
		this.value = value;
	}

	public int swigValue() {
		return value;
	}
}
