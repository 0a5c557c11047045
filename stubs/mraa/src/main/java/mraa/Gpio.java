/* Stand-in for the board's digital pin: reads and writes the file gpioN in the pins folder (see mraa.java). */
package mraa;

public class Gpio {
	private final String pin;

	public Gpio(int pin) {
		this.pin = "gpio" + pin;
	}

	/** A file pin reads and writes either way, so the direction changes nothing. */
	public void dir(Dir dir) {
	}

	public int read() {
		return mraa.readPin(pin);
	}

	public void write(int value) {
		mraa.writePin(pin, value);
	}
}
