/*
 * Holds one stroke's sampled surface and downhole position and load arrays and derives the
 * stroke's figures from them. Callers fill the points through the indexed setters and set
 * numPointsUsed. They then call calcStrokeData, which finds the extrema and stroke lengths, slices
 * the position range to integrate horsepower and locate the card corners, and from those derives
 * fillage, volumes, pump intake pressure, fluid level, tubing movement and structural loading. The
 * derived getters and printCard only hold meaningful values after that call. Stroke speed is
 * measured from construction to calcStrokeData, so the object should be created when the stroke
 * starts.
 */
package com.ixdelor.poc;

import de.vandermeer.asciitable.v2.RenderedTable;
import de.vandermeer.asciitable.v2.V2_AsciiTable;
import de.vandermeer.asciitable.v2.render.V2_AsciiTableRenderer;
import de.vandermeer.asciitable.v2.render.WidthAbsoluteEven;
import de.vandermeer.asciitable.v2.themes.V2_E_TableThemes;

public class Card {

	/**
	 * Capacity of every point array; setters with an index of 1500 or more throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private int maxPoints = 1500;

	private double[] surfacePosition = new double[this.maxPoints];
	private double[] downholePosition = new double[this.maxPoints];
	private double[] surfaceLoad = new double[this.maxPoints];
	private double[] downholeLoad = new double[this.maxPoints];

	/**
	 * Number of leading points in each array that the calculations, printing and storage read;
	 * later slots are ignored.
	 */
	private int numPointsUsed;
	private long strokeNumber;

	private LPPair surfacePositionMax/* inches and lbs */, surfacePositionMin /*
																			 * inches
																			 * and
																			 * lbs
																			 */;
	private LPPair surfaceLoadMax /* inches and lbs */, surfaceLoadMin /*
																		 * inches
																		 * and
																		 * lbs
																		 */;
	private LPPair downholePositionMax /* inches and lbs */, downholePositionMin /*
																				 * inches
																				 * and
																				 * lbs
																				 */;
	private LPPair downholeLoadMax/* inches and lbs */, downholeLoadMin /*
																		 * inches
																		 * and
																		 * lbs
																		 */;

	private LPPair topCorner, bottomCorner;

	private double surfaceStrokeLength; // inches
	private double downholeNetStrokeLength; // inches
	private double downholeGrossStrokeLength; // inches
	private double downholeAdjustedGrossStrokeLength; // inches
	private double downholeLoadSpan; // lbs
	private double fluidLoad; // lbs
	private double pumpIntakePressure; // psi
	private double fluidLevel; // feet
	private double fillageEstimated; // percent
	private double fillageCalculated; // percent
	private double tubingMovement; // inches
	private double strokeSpeed; // spm
	private double structuralLoading; // percent
	private double polishedRodHorsepower;
	private double pumpHorsepower;

	private double fluidBBLMoved;
	private double waterBBLMoved;
	private double oilBBLMoved;
	private double gasMCFMoved;

	private long strokeStartTime;

	/**
	 * The construction time is the start of the stroke for calculateSPM.
	 */
	Card(long strokeNumber) {
		this.strokeNumber = strokeNumber;
		this.strokeStartTime = System.currentTimeMillis();
	}

	public void setSurfacePosition(int i, double position) {
		this.surfacePosition[i] = position;
	}

	public void setDownholePosition(int i, double position) {
		this.downholePosition[i] = position;
	}

	public void setSurfaceLoad(int i, double load) {
		this.surfaceLoad[i] = load;
	}

	public void setDownholeLoad(int i, double load) {
		this.downholeLoad[i] = load;
	}

	/**
	 * The getters return the internal arrays themselves, so any writes by the caller change this
	 * card's data.
	 */
	public double[] getSurfacePosition() {
		return this.surfacePosition;
	}

	public double[] getDownholePosition() {
		return this.downholePosition;
	}

	public double[] getSurfaceLoad() {
		return this.surfaceLoad;
	}

	public double[] getDownholeLoad() {
		return this.downholeLoad;
	}

	public LPPair getSurfacePositionMax() {
		return surfacePositionMax;
	}
	
	public long getStrokeNumber() {
		return strokeNumber;
	}

	public double getSurfaceStrokeLength() {
		return surfaceStrokeLength;
	}

	public double getDownholeNetStrokeLength() {
		return downholeNetStrokeLength;
	}

	public double getDownholeGrossStrokeLength() {
		return downholeGrossStrokeLength;
	}
	
	public double getDownholeAdjustedGrossStrokeLength() {
		return downholeAdjustedGrossStrokeLength;
	}	

	public double getDownholeLoadSpan() {
		return downholeLoadSpan;
	}

	public double getFluidLoad() {
		return fluidLoad;
	}

	public double getFillageEstimated() {
		return fillageEstimated;
	}

	public double getFillageCalculated() {
		return fillageCalculated;
	}

	public double getTubingMovement() {
		return tubingMovement;
	}

	public double getStructuralLoading() {
		return structuralLoading;
	}

	public double getPumpIntakePressure() {
		return pumpIntakePressure;
	}

	public double getFluidLevel() {
		return fluidLevel;
	}

	public double getStrokeSpeed() {
		return strokeSpeed;
	}

	public double getPolishedRodHorsepower() {
		return polishedRodHorsepower;
	}

	public double getPumpHorsepower() {
		return pumpHorsepower;
	}

	public LPPair getSurfaceLoadMax() {
		return surfaceLoadMax;
	}

	public LPPair getSurfaceLoadMin() {
		return surfaceLoadMin;
	}

	public LPPair getDownholeLoadMax() {
		return downholeLoadMax;
	}

	public LPPair getDownholeLoadMin() {
		return downholeLoadMin;
	}

	public double getFluidBBLMoved() {
		return fluidBBLMoved;
	}

	public double getWaterBBLMoved() {
		return waterBBLMoved;
	}

	public double getOilBBLMoved() {
		return oilBBLMoved;
	}

	public double getGasMCFMoved() {
		return gasMCFMoved;
	}

	public int getNumPointsUsed() {
		return numPointsUsed;
	}

	public void setNumPointsUsed(int numPointsUsed) {
		this.numPointsUsed = numPointsUsed;
	}

	/**
	 * Strokes per minute come from the elapsed milliseconds since construction. For example, 6000
	 * ms elapsed gives 60000 / 6000 = 10 spm.
	 */
	private void calculateSPM() {
		long now = System.currentTimeMillis();
		this.strokeSpeed = (60000.0) / (now - this.strokeStartTime);
	}

	/**
	 * Linear interpolation through (x1, y1) and (x2, y2), evaluated at xTest. For example, (0,
	 * 100) and (10, 200) at 5 gives 150. calcStrokeData calls it only on segments whose two
	 * positions straddle the target, so x2 - x1 is never zero there.
	 */
	private static double lineResolve(double x1, double x2, double y1,
			double y2, double xTest) {
		double line_m = (y2 - y1) / (x2 - x1);
		double line_b = y1 - line_m * x1;
		return line_m * xTest + line_b;
	}

	/**
	 * Scans the first arrSize points for the largest position and pairs it with the load at that
	 * point. Because the load updates whenever the current point equals the running maximum, the
	 * last of several equal maxima wins. For example, positions [1, 3, 3] with loads [10, 20, 30]
	 * give (3, 30). With arrSize 0 the result is positionArr[0] with the seed load.
	 */
	private static LPPair positionMax(double[] positionArr, double[] loadArr,
			int arrSize) {
		double maxPos = positionArr[0];
		double loadAtMaxP = Double.MIN_VALUE;
		for (int i = 0; i < arrSize; i++) {
			maxPos = Math.max(maxPos, positionArr[i]);
			if (maxPos == positionArr[i])
				loadAtMaxP = loadArr[i];
		}
		return new LPPair(maxPos, loadAtMaxP);
	}

	private static LPPair positionMin(double[] positionArr, double[] loadArr,
			int arrSize) {
		double minPos = positionArr[0];
		double loadAtMinP = Double.MAX_VALUE;
		for (int i = 0; i < arrSize; i++) {
			minPos = Math.min(minPos, positionArr[i]);
			if (minPos == positionArr[i])
				loadAtMinP = loadArr[i];
		}
		return new LPPair(minPos, loadAtMinP);
	}

	/**
	 * Same scan as positionMax, but over loads. The position is passed first, so the result is
	 * read with getPosition/getLoad like the position extrema.
	 */
	private static LPPair loadMax(double[] positionArr, double[] loadArr,
			int arrSize) {
		double maxLoad = loadArr[0];
		double posAtMaxL = Double.MIN_VALUE;
		for (int i = 0; i < arrSize; i++) {
			maxLoad = Math.max(maxLoad, loadArr[i]);
			if (maxLoad == loadArr[i])
				posAtMaxL = positionArr[i];
		}
		return new LPPair(posAtMaxL, maxLoad);
	}

	private static LPPair loadMin(double[] positionArr, double[] loadArr,
			int arrSize) {
		double minLoad = loadArr[0];
		double posAtMinL = Double.MAX_VALUE;
		for (int i = 0; i < arrSize; i++) {
			minLoad = Math.min(minLoad, loadArr[i]);
			if (minLoad == loadArr[i])
				posAtMinL = positionArr[i];
		}
		return new LPPair(posAtMinL, minLoad);
	}

	/**
	 * Perpendicular distance from (pos, load) to the line through (min downhole position, min
	 * downhole load) and (max downhole position, max downhole load). It reads the four downhole
	 * extrema fields, so it only works after calcStrokeData has set them. Example: with the line
	 * (0, 0) to (100, 1000), the point (50, 0) lies 50000 / 1004.99 ≈ 49.75 away.
	 */
	private double distanceToLine(double pos, double load) {
		double x1 = this.downholePositionMin.getPosition();
		double x2 = this.downholePositionMax.getPosition();
		double y1 = this.downholeLoadMin.getLoad();
		double y2 = this.downholeLoadMax.getLoad();

		return Math.abs((y2 - y1) * pos - (x2 - x1) * load + x2 * y1 - y2 * x1)
				/ Math.sqrt(Math.pow((y2 - y1), 2.0) + Math.pow((x2 - x1), 2.0));
	}

	void calcStrokeData(int numSlices, double fluidGradient, double rodDepth,
			double anchorDepth, double tubingCSA, double pumpArea,
			double frictionEstimate, double structuralRating,
			double waterBBLRatio, double oilBBLRatio, double gasMCFRatio) {

		// Stroke speed must be set first, because the horsepower sums below multiply by it.
		this.calculateSPM();

		// All eight extrema cover only the first numPointsUsed points.
		this.surfacePositionMax = positionMax(this.surfacePosition,
				this.surfaceLoad, this.numPointsUsed);
		this.surfaceLoadMax = loadMax(this.surfacePosition, this.surfaceLoad,
				this.numPointsUsed);
		this.surfacePositionMin = positionMin(this.surfacePosition,
				this.surfaceLoad, this.numPointsUsed);
		this.surfaceLoadMin = loadMin(this.surfacePosition, this.surfaceLoad,
				this.numPointsUsed);

		this.downholePositionMax = positionMax(this.downholePosition,
				this.downholeLoad, this.numPointsUsed);
		this.downholeLoadMax = loadMax(this.downholePosition,
				this.downholeLoad, this.numPointsUsed);
		this.downholePositionMin = positionMin(this.downholePosition,
				this.downholeLoad, this.numPointsUsed);
		this.downholeLoadMin = loadMin(this.downholePosition,
				this.downholeLoad, this.numPointsUsed);

		this.surfaceStrokeLength = this.surfacePositionMax.getPosition()
				- this.surfacePositionMin.getPosition();
		this.downholeGrossStrokeLength = this.downholePositionMax
				.getPosition() - this.downholePositionMin.getPosition();
		this.downholeLoadSpan = this.downholeLoadMax.getLoad()
				- this.downholeLoadMin.getLoad();

		// Each position range is split into numSlices equal widths. For example, a 100 in range
		// with 50 slices gives dx = 2 in.
		double dxSurf = (this.surfacePositionMax.getPosition() - this.surfacePositionMin
				.getPosition()) / numSlices;
		double dxDown = (this.downholePositionMax.getPosition() - this.downholePositionMin
				.getPosition()) / numSlices;

		// The sums are reset because the loop adds to them, so calling this method again would
		// otherwise accumulate on top of the earlier results.
		this.pumpHorsepower = 0.0;
		this.polishedRodHorsepower = 0.0;

		// Methods to calculate gross stroke length

		// Step one create line from bottom BH corner to top BH corner.

		double dhDistanceTop = 0.0;
		double dhDistanceBottom = 0.0;

		// The following nested for loop:
		// 1.) Calculates Polished Rod and Pump horsepower
		// 2.) Calculates the distance from the top and bottom card corner to the
		// line
		// (used to calc. fillage)

		for (int i = 1; i < numSlices + 1; i++) {

			// Targets run from min + dx up to exactly the max position at i = numSlices; the
			// minimum itself is never a target.
			double suPosTarget = this.surfacePositionMin.getPosition() + i
					* dxSurf;
			double dhPosTarget = this.downholePositionMin.getPosition() + i
					* dxDown;

			double suLoadAtTargetTop = 0.0;
			double suLoadAtTargetBottom = 0.0;
			double dhLoadAtTargetTop = 0.0;
			double dhLoadAtTargetBottom = 0.0;

			// A segment crossing the target while position rises gives the top load, and a segment
			// crossing it while position falls gives the bottom load. The last matching segment
			// wins. With no match, the load stays 0.0.
			for (int j = 0; j < this.numPointsUsed - 1; j++) {

				if ((this.downholePosition[j] <= dhPosTarget)
						&& (this.downholePosition[j + 1] > dhPosTarget)) {
					dhLoadAtTargetTop = lineResolve(this.downholePosition[j],
							this.downholePosition[j + 1],
							this.downholeLoad[j],
							this.downholeLoad[j + 1], dhPosTarget);
				}

				if ((this.downholePosition[j] > dhPosTarget)
						&& (this.downholePosition[j + 1] <= dhPosTarget)) {
					dhLoadAtTargetBottom = lineResolve(
							this.downholePosition[j],
							this.downholePosition[j + 1],
							this.downholeLoad[j],
							this.downholeLoad[j + 1], dhPosTarget);
				}

				if ((this.surfacePosition[j] <= suPosTarget)
						&& (this.surfacePosition[j + 1] > suPosTarget)) {
					suLoadAtTargetTop = lineResolve(this.surfacePosition[j],
							this.surfacePosition[j + 1],
							this.surfaceLoad[j],
							this.surfaceLoad[j + 1], suPosTarget);
				}
				if ((this.surfacePosition[j] > suPosTarget)
						&& (this.surfacePosition[j + 1] <= suPosTarget)) {
					suLoadAtTargetBottom = lineResolve(
							this.surfacePosition[j],
							this.surfacePosition[j + 1],
							this.surfaceLoad[j],
							this.surfaceLoad[j + 1], suPosTarget);
				}
			}
			// Each slice adds its width in feet, times the load gap between the rising and falling
			// sides, times strokes per minute over 33000 ft-lbf/min per horsepower. For example, 2
			// in, a 1000 lb gap and 10 spm give (2 / 12) * 1000 * (10 / 33000) ≈ 0.0505 hp.
			this.polishedRodHorsepower += (dxSurf / 12.0)
					* (suLoadAtTargetTop - suLoadAtTargetBottom)
					* (this.strokeSpeed / 33000.0);

			this.pumpHorsepower += (dxDown / 12.0)
					* (dhLoadAtTargetTop - dhLoadAtTargetBottom)
					* (this.strokeSpeed / 33000.0);

			// Track the points farthest from the corner-to-corner line
			double tDistance = distanceToLine(dhPosTarget, dhLoadAtTargetTop);
			double bDistance = distanceToLine(dhPosTarget, dhLoadAtTargetBottom);

			// The strict greater-than keeps the first slice among equal distances. The corners are
			// only assigned when a distance exceeds the running value, which starts at 0.
			if (tDistance > dhDistanceTop) {
				dhDistanceTop = tDistance;
				topCorner = new LPPair(dhPosTarget, dhLoadAtTargetTop);
			}

			if (bDistance > dhDistanceBottom) {
				dhDistanceBottom = bDistance;
				bottomCorner = new LPPair(dhPosTarget, dhLoadAtTargetBottom);
			}

		}

		// Adjusted gross runs from the top corner to the maximum position, and net runs from the
		// minimum position to the bottom corner.
		this.downholeAdjustedGrossStrokeLength = this.downholePositionMax
				.getPosition() - this.topCorner.getPosition();
		this.downholeNetStrokeLength = this.bottomCorner.getPosition()
				- this.downholePositionMin.getPosition();
		// Example: max 100, min 0, top corner at 10 and bottom corner at 70 give adjusted 90 and
		// net 70. Calculated fillage is then 77.8% and estimated fillage is 70 / 100 = 70%.
		this.fillageCalculated = this.downholeNetStrokeLength
				/ this.downholeAdjustedGrossStrokeLength * 100;
		this.fillageEstimated = this.downholeNetStrokeLength
				/ this.downholeGrossStrokeLength * 100.0;

		//Volume calculation
		this.fluidBBLMoved = this.downholeNetStrokeLength * pumpArea
				* 0.00010307;
		// The oil, water and gas amounts are fluidBBLMoved times the caller's ratios. For example,
		// a ratio of 0.3 on 1.2 bbl gives 0.36.
		this.oilBBLMoved = this.fluidBBLMoved * oilBBLRatio;
		this.waterBBLMoved = this.fluidBBLMoved * waterBBLRatio;
		this.gasMCFMoved = this.fluidBBLMoved * gasMCFRatio;

		// The clamps come after the volume step, but volumes use the net stroke rather than
		// fillage, so the clamps do not change them.
		if (this.fillageEstimated > 100.0)
			this.fillageEstimated = 100.0;

		if (this.fillageCalculated > 100.0)
			this.fillageCalculated = 100.0;

		// Example: a gradient of 0.433, rod depth 5000, fluid load 3000 and pump area 2 give 2165
		// - 1500 = 665 psi. The fluid level is then 665 / 0.433 ≈ 1536 ft.
		this.fluidLoad = this.downholeLoadSpan - frictionEstimate;
		this.pumpIntakePressure = fluidGradient * rodDepth - this.fluidLoad
				/ pumpArea;
		this.fluidLevel = this.pumpIntakePressure / (fluidGradient);

		// Tubing movement scales with the unanchored length (rodDepth - anchorDepth) and the fluid
		// load, divided by a constant times tubingCSA.
		this.tubingMovement = 12.0 * (rodDepth - anchorDepth) * this.fluidLoad
				/ (3.05E7 * tubingCSA);

		// Reduces to maximum surface load divided by structuralRating. For example, 16000 lb
		// against a rating of 200 gives 16000 / 20000 * 100 = 80.
		this.structuralLoading = this.surfaceLoadMax.getLoad()
				/ (structuralRating * 100) * 100;

	}

	/**
	 * The points are printed only when printType matches "table" or "csv", ignoring case; any
	 * other value prints no points. The summary table depends on printDataTableToo alone.
	 */
	public void printCard(String printType, boolean printDataTableToo) {

		if (printType.toLowerCase().equals("table")) {
			V2_AsciiTable pointsTable = new V2_AsciiTable();
			pointsTable.addRule();
			pointsTable
					.addRow("Surface Position", "Surface Load",
							"Downhole Position", "Downhole Load");
			pointsTable.addRule();

			// Only the first numPointsUsed rows are printed, in the same order as the arrays.
			for (int i = 0; i < this.numPointsUsed; i++) {
				pointsTable.addRow(this.surfacePosition[i],
						this.surfaceLoad[i], this.downholePosition[i],
						this.downholeLoad[i]);
			}
			pointsTable.addRule();

			V2_AsciiTableRenderer rend = new V2_AsciiTableRenderer();
			rend.setTheme(V2_E_TableThemes.UTF_LIGHT.get());
			rend.setWidth(new WidthAbsoluteEven(100));

			RenderedTable rt = rend.render(pointsTable);

			System.out.println(rt);
			System.out.println();
		} else if (printType.toLowerCase().equals("csv")) {
			System.out.println("surf_pos,surf_load,down_pos,down_load");

			for (int i = 0; i < this.numPointsUsed; i++) {
				System.out.printf("%f,%f,%f,%f\n",
						this.surfacePosition[i], this.surfaceLoad[i],
						this.downholePosition[i], this.downholeLoad[i]);
			}
			System.out.println();
		}

		// print a list of calculated data for this stroke

		if (printDataTableToo) {
			// The summary shows the values from the last calcStrokeData call; before any call they
			// are all 0.0.
			V2_AsciiTable dataTable = new V2_AsciiTable();
			dataTable.addRule();
			dataTable.addRow("Card " + this.strokeNumber, "Value");
			dataTable.addStrongRule();

			dataTable.addRow("Fill % (Est.)", this.fillageEstimated);
			dataTable.addRow("Fill % (Calc.)", this.fillageCalculated);

			dataTable.addRule();
			dataTable.addRow("Surf. Stroke Length", this.surfaceStrokeLength);
			dataTable.addRow("Down. Gross Stroke",
					this.downholeGrossStrokeLength);
			dataTable.addRow("Down. Net Stroke",
					this.downholeNetStrokeLength);
			dataTable.addRow("Tubing Movement", this.tubingMovement);

			dataTable.addRule();
			dataTable.addRow("Polished Rod HP", this.polishedRodHorsepower);
			dataTable.addRow("Pump HP", this.pumpHorsepower);

			dataTable.addRule();
			dataTable.addRow("Stroke Speed", this.strokeSpeed);

			dataTable.addRule();
			dataTable.addRow("Fluid Load", this.fluidLoad);
			dataTable.addRow("Pump Intake Pressure", this.pumpIntakePressure);
			dataTable.addRow("Fluid Level", this.fluidLevel);

			dataTable.addRule();
			dataTable.addRow("Structural Loading", this.structuralLoading);

			dataTable.addRule();

			V2_AsciiTableRenderer rend = new V2_AsciiTableRenderer();
			rend.setTheme(V2_E_TableThemes.UTF_LIGHT.get());
			rend.setWidth(new WidthAbsoluteEven(50));

			RenderedTable rt = rend.render(dataTable);
			System.out.println(rt);
			System.out.println();
		}
	}

}
