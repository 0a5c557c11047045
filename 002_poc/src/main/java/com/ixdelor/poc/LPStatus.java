package com.ixdelor.poc;

/**
 * A downhole point from Well.calc, with GOOD_STATUS or BAD_STATUS telling whether it is valid.
 */
public class LPStatus extends LPPair {

	private int status;

	LPStatus(double position, double load, int status) {
		super(position, load);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
