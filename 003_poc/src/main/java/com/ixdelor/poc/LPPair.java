package com.ixdelor.poc;

/**
 * One point of a card: a position in inches and a load in lbs.
 */
public class LPPair {

	private double position;
	private double load;

	LPPair(double position, double load) {
		this.position = position;
		this.load = load;
	}

	public double getPosition() {
		return this.position;
	}

	public double getLoad() {
		return this.load;
	}
}
