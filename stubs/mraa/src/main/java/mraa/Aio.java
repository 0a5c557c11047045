/* Stand-in for the board's analog input: reads the file aioN in the pins folder (see mraa.java). */
package mraa;

public class Aio {
	private final String pin;

	public Aio(int pin) {
		this.pin = "aio" + pin;
	}

	public int read() {
		return mraa.readPin(pin);
	}
}
