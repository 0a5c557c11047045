package com.ixdelor.poc;

import mraa.Dir;
import mraa.Gpio;
import mraa.Platform;
import mraa.Result;
import mraa.mraa;

/**
 * With channel 99, no Gpio is opened, and write only keeps lastValue.
 */
public class DigitalOut {
	private Gpio gpioPin;
	private int channel;
	private int lastValue;

	DigitalOut(int channel, int initialValue) {
		this.channel = channel;

		if (this.channel != 99) {
			Platform platform = mraa.getPlatformType();
			if (platform != Platform.INTEL_EDISON_FAB_C) {
				System.err
						.println("Error: This program can only be run on edison");
				System.exit(Result.ERROR_INVALID_PLATFORM.swigValue());
			}

			this.gpioPin = new Gpio(this.channel);
			this.gpioPin.dir(Dir.DIR_OUT);
		}
		write(initialValue, true);
	}

	/**
	 * Sets the pin only when the value differs from the last one written.
	 */
	public void write(int value) {
		write(value, false);
	}

	/**
	 * With force, the pin is set even when it already holds the value.
	 */
	public void write(int value, boolean force) {
		if (this.channel != 99 && (force || value != this.lastValue)) {
			this.gpioPin.write(value);
		}
		this.lastValue = value;
	}
}
