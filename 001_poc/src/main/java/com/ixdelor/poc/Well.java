/*
 * Models one rod-pumped well. It converts each surface position and load sample into a downhole
 * position and load by carrying it, with damping, down each rod taper, and it records these points
 * onto a Card for every pump stroke. The setup order is: build the well, call parseJSONFile (which
 * ends in updateTapers), call checkSafeties and then start, and then call eval once per sample, dt
 * apart. eval calls calc, which slides the per-taper history windows topPosArray and topLoadArray
 * and calls position(j) and then load(j) for each taper whose window is full. A change in
 * direction from down to up closes the stroke: the card is finished, pushed into cardStorage and,
 * on the simulation path, fed into the Measurement totals.
 */
package com.ixdelor.poc;

import de.vandermeer.asciitable.v2.RenderedTable;
import de.vandermeer.asciitable.v2.V2_AsciiTable;
import de.vandermeer.asciitable.v2.render.V2_AsciiTableRenderer;
import de.vandermeer.asciitable.v2.render.WidthAbsoluteEven;
import de.vandermeer.asciitable.v2.themes.V2_E_TableThemes;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Well {
	// all the mechanical components about this well, including 
	// the virtual sensors that hook onto the analog inputs
	// from the ADC.
	private String wellName;
	/**
	 * Only the simulation constructor assigns this, so eval(int) and main need a well built that
	 * way.
	 */
	protected Simulation sim;
	/**
	 * Field initializers run in textual order, so db must stay declared above the Measurement
	 * fields that receive it, or they would get null; both constructors also read the last stroke
	 * number from it.
	 */
	protected Database db = new Database();
	
	AnalogIn inclinometer;
	AnalogIn loadCell;
	DigitalOut runCommand;
	
	private double currentSurfacePosition;
	private double currentSurfaceLoad;
	private double currentDownholePosition;
	private double currentDownholeLoad;
	private Card currentCard;
	/**
	 * Holds the most recent cards, newest at index 0; each finished stroke shifts entries 0..98 up
	 * by one, so the card at index 99 drops out.
	 */
	private Card[] cardStorage = new Card[100];

	/**
	 * Moduli are stored in millions; the wave math multiplies by 10^6 where the full value is
	 * needed. getRodMaterial and lookupRodWeightPerFoot compare against these by exact equality,
	 * which works because setRodYM copies the constants directly.
	 */
	private static double YM_STEEL = 30.5;
	private static double YM_FIBERGLASS = 7.2;
	public static final int BAD_STATUS = 0;
	public static final int GOOD_STATUS = 1;

	private double dt;
	private double tubingHeadPressure;
	private double fluidGradient;
	private double sbfriction;
	private int numTapers;
	private double tubingAnchorDepth;
	private double pumpDiameter;
	private double tubingID;
	private double tubingOD;
	private double structuralRating;

	/**
	 * Per-taper arrays use index 1..numTapers, and slot 0 is a zero base for running sums.
	 * updateTapers writes area[numTapers+1], and calc addresses topPosArray rows up to numTapers,
	 * so the taper count must stay at 9 or below.
	 */
	private double[] c = new double[11];
	private double[] rodLength = new double[11];
	private double[] rodDiameter = new double[11];
	private double[] rodYM = new double[11];
	private double[] rodWeightPerFoot = new double[11];
	
	/**
	 * Exclusive upper bound for the taper loops, which equals numTapers + 1.
	 */
	private int nT1;
	
	private double frictionEstimate;
	private double theoreticalMaxFluidLoad;
	
	private double[] a = new double[11];
	private double[] area = new double[11];
	private double[] pressure = new double[11];
	private double[] buoyantForce = new double[11];
	private double buoyantForceTotal;
	private double[] stretch = new double[11];
	private double[] weightData = new double[11];
	private double weightDataTotal;
	private double[] annularForceData = new double[11];
	private double annularForceDataTotal;
	private double[] force = new double[11];
	private double[] alpha = new double[11];
	private double[] xOverA = new double[11];
	private double[] factor = new double[11];
	private int[] lagIndex = new int[11];
	
	private int[] lengthRequired = new int[11];
	private int[] centerPoint = new int[11];
	
	private double[] rodDepth = new double[11];
	private double rodDepthTotal;
	private double[] rodWeightAir = new double[11];
	private double rodWeightAirTotal;
	private double[] rodWeightFluid = new double[11]; 
	private double rodWeightFluidTotal;
	
	private double pumpArea;
	private double tubingCrossSectionalArea;
	
	private int runStatus;
	/**
	 * The methods here only ever assign STOPPED, STARTING and RUNNING; the default value of 0
	 * means a new well starts STOPPED.
	 */
	public static final int RUNSTATUS_STOPPED = 0;
	public static final int RUNSTATUS_STARTING = 1;
	public static final int RUNSTATUS_RUNNING = 2;
	public static final int RUNSTATUS_PUMPEDOFF = 3; 
	public static final int RUNSTATUS_FAULTED = 4;
	public static final int RUNSTATUS_LOCKEDOUT = 5;

	/**
	 * start refuses unless this is true; checkSafeties sets it.
	 */
	private boolean permissiveOK;
	private long strokesSinceStart = 0; 
	/**
	 * runStatus moves from STARTING to RUNNING once strokesSinceStart exceeds this value. With the
	 * default of 1, that happens when the second stroke completes.
	 */
	private long startupStrokes = 1;
	private long strokesToday = 0;
	private long strokesLifetime;
	/**
	 * Index of the next point on currentCard. A stroke end sets it to -1 so that the increment in
	 * the same eval call makes it 0.
	 */
	private int pointCounter = 0;

	private static final int DIRECTION_UNKNOWN = 0;
	private static final int DIRECTION_UP = 1;
	private static final int DIRECTION_DOWN = 2;
	/**
	 * Starts as unknown, and equal consecutive readings keep the prior value, so the first stroke
	 * cannot close until a real down-to-up change has been seen.
	 */
	private int direction = DIRECTION_UNKNOWN;
	private int lastDirection = DIRECTION_UNKNOWN;

	private int runMode;
	public static final int RUNMODE_POC = 0;
	public static final int RUNMODE_MANUAL = 1;
	public static final int RUNMODE_TIMER = 2;
	
	/**
	 * One row per taper, one column per sample in that taper's sliding window. Columns
	 * 0..lengthRequired[j] are used, so lengthRequired must stay below 100.
	 */
	private double[][] topPosArray = new double[10][100];
	private double[][] topLoadArray = new double[10][100];
	
	/**
	 * Scratch values that position() leaves behind for the load() call that follows it on the same
	 * taper.
	 */
	private double loadBefore = 0.0;
	private double loadAfter  = 0.0;
	private double positionBefore = 0.0;
	private double positionAfter  = 0.0;
	
	/**
	 * Samples seen per taper. Once a count reaches lengthRequired it is held at that level, so
	 * every later sample produces output.
	 */
	private int[] count = new int[11];
	
	/**
	 * Surface position from the previous calc call, used to pick the sign of the stuffing-box
	 * friction.
	 */
	private double sPositionPrevious;

	private double fluidOilRatio;
	private double fluidWaterRatio;
	private double fluidGasRatio;
	
	// Current measurements:
	private Measurement strokeSpeed = new Measurement("Stroke Speed", true, db, 0.5, 600);
	private Measurement downholeGrossStroke = new Measurement("Downhole Gross Stroke", true, db, 0.5, 600);
	private Measurement downholeNetStroke = new Measurement("Downhole Net Stroke", true, db, 0.5, 600);
	private Measurement fluidLevel = new Measurement("Fluid Level", true, db, 10.0, 600);
	private Measurement fluidLoad = new Measurement("Fluid Load", true, db, 20.0, 600);
	private Measurement inflowRate = new Measurement("Inflow Rate", true, db, 0.5, 600);
	private Measurement peakPolishedRodLoad = new Measurement("Peak PRL", true, db, 50.0, 600);
	private Measurement minPolishedRodLoad = new Measurement("Min PRL", true, db, 50.0, 600);
	private Measurement percentRun = new Measurement("Percent Run", true, db, 1.0, 600);
	
	// Totalizing measurements:
	private Measurement polishedRodHP = new Measurement("Polished Rod HP", true, db, 0.25, 600);
	private Measurement pumpHP = new Measurement("Pump HP", true, db, 0.25, 600);
	private Measurement fluidProduced = new Measurement("Fluid Produced", true, db, 1.0, 600);
	private Measurement oilProduced = new Measurement("Oil Produced", true, db, 1.0, 600);
	private Measurement waterProduced = new Measurement("Water Produced", true, db, 1.0, 600);
	private Measurement gasProduced = new Measurement("Gas Produced", true, db, 1.0, 600);
	private Measurement pumpIntakePressure = new Measurement("Pump Intake Pressure", true, db, 5.0, 600);
	private Measurement surfaceStrokeLength = new Measurement("Surface Stroke", true, db, 0.5, 1800);
	private Measurement tubingMovement = new Measurement("Tubing Movement", true, db, 0.5, 600);
	
	
	/**
	 * Builds the well for live inputs and leaves sim null. The first card is numbered one past the
	 * last stroke number stored in the database.
	 */
	Well(String wellName, int inclinometerChannel, int loadCellChannel, int runCommandChannel) {
		// Constructor for use with the real inputs and outputs:
		this.wellName = wellName;
		
		strokesLifetime = db.getLastStrokeNum() + 1;
		currentCard = new Card(strokesLifetime);
		
		inclinometer = new AnalogIn(inclinometerChannel, 0.0, 100.0, 0.0, 100.0);
		loadCell = new AnalogIn(loadCellChannel, 0.0, 50000.0, 0.0, 50000.0);
		runCommand = new DigitalOut(runCommandChannel, 0);
	}
	
	/**
	 * Builds the well for replaying a simulation file through the same channels; eval(int) reads
	 * samples from it by index.
	 */
	Well(String wellName, String simFileName, int inclinometerChannel, int loadCellChannel, int runCommandChannel) {
		// For use in SIMULATION mode only

		this.wellName = wellName;
		
		sim = new Simulation(simFileName);
		strokesLifetime = db.getLastStrokeNum() + 1;
		currentCard = new Card(strokesLifetime);

		inclinometer = new AnalogIn(inclinometerChannel, 0.0, 100.0, 0.0, 100.0);
		loadCell = new AnalogIn(loadCellChannel, 0.0, 50000.0, 0.0, 50000.0);
		runCommand = new DigitalOut(runCommandChannel, 0);
	}
	
	// Property getters/setters
	public double getDt() { return dt; }
	public void setDt(double dt) { this.dt = dt;}

	public double getTubingHeadPressure() { return tubingHeadPressure; }
	public void setTubingHeadPressure(double tubingHeadPressure) { this.tubingHeadPressure = tubingHeadPressure; }

	public double getFluidGradient() { return fluidGradient; }
	public void setFluidGradient(double fluidGradient) { this.fluidGradient = fluidGradient; }

	public double getSbfriction() { return sbfriction; }
	public void setSbfriction(double sbfriction) { this.sbfriction = sbfriction; }

	public int getNumTapers() { return numTapers;	}
	public void setNumTapers(int numTapers) { this.numTapers = numTapers; }

	public double getTubingAnchorDepth() { return tubingAnchorDepth; }
	public void setTubingAnchorDepth(double tubingAnchorDepth) { this.tubingAnchorDepth = tubingAnchorDepth; }

	public double getPumpDiameter() { return pumpDiameter; }
	/**
	 * Keeps pumpArea in step with the diameter, computed as pi*d^2/4. For example, d = 1.5 gives
	 * 1.767.
	 */
	public void setPumpDiameter(double pumpDiameter) { 
		this.pumpDiameter = pumpDiameter; 
		pumpArea = (Math.PI/4.0)*Math.pow((pumpDiameter), 2.0);
	}

	public double getTubingID() { return tubingID; }
	/**
	 * Both tubing setters recompute the annular area from the current OD and ID, so the result is
	 * right after both have been set in either order. For example, OD 2.875 and ID 2.441 give
	 * pi/4*(8.2656-5.9585) = 1.812.
	 */
	public void setTubingID(double tubingID) { 
		this.tubingID = tubingID; 
		tubingCrossSectionalArea = (Math.PI/4.0)*(Math.pow(tubingOD, 2.0) -  Math.pow(this.tubingID, 2.0));
	}

	public double getTubingOD() { return tubingOD; }
	public void setTubingOD(double tubingOD) {
		this.tubingOD = tubingOD; 
		tubingCrossSectionalArea = (Math.PI/4.0)*(Math.pow(this.tubingOD, 2.0) -  Math.pow(tubingID, 2.0));
	}

	/**
	 * Index i is a taper number from 1 to numTapers, as parseJSONFile assigns them.
	 */
	public void setDampingFactor(int i, double c) {	this.c[i] = c; }
	public double getDampingFactor(int i) {return this.c[i];}

	public void setRodLength(int i, double rodLength) {	this.rodLength[i] = rodLength; }
	public double getRodLength(int i) { return this.rodLength[i]; }

	public void setRodDiameter(int i, double rodDiameter) {	this.rodDiameter[i] = rodDiameter;}
	public double getRodDiameter(int i) { return this.rodDiameter[i]; }

	/**
	 * Matching ignores case. Any other string leaves the entry unchanged (0.0 on a new well);
	 * getRodMaterial then reports that entry as unknown and the weight lookup returns 0.0 for it.
	 */
	public void setRodYM(int i, String material) { 
		if (material.toLowerCase().equals("steel"))
			this.rodYM[i] = YM_STEEL;
		else if (material.toLowerCase().equals("fiberglass"))
			this.rodYM[i] = YM_FIBERGLASS; }
	public double getRodYM(int i) { return this.rodYM[i]; }
	public String getRodMaterial(int i) { 
		if (this.rodYM[i] == YM_STEEL)
			return "steel";
		else if  (this.rodYM[i] == YM_FIBERGLASS)
			return "fiberglass";
		else
			return "unknown"; 
		}

	public double getFrictionEstimate() { return frictionEstimate; }
	
	public double getRodDepthTotal() { return rodDepthTotal; }

	public double getPumpArea() { return pumpArea; }

	public double getTubingCrossSectionalArea() { return tubingCrossSectionalArea; }

	public double getStructuralRating() { return structuralRating; }
	public void setStructuralRating(double structuralRating) { this.structuralRating = structuralRating; }

	public String getWellName() { return wellName; }

	public boolean isPermissiveOK() { return permissiveOK; }

	public int getRunStatus() { return runStatus; }

	public int getRunMode() { return runMode; }

	public double getCurrentSurfacePosition() { return currentSurfacePosition;	}
	public double getCurrentSurfaceLoad() { return currentSurfaceLoad; }

	public double getCurrentDownholePosition() { return currentDownholePosition; }
	public double getCurrentDownholeLoad() { return currentDownholeLoad; }

	public long getStartupStrokes() { return startupStrokes; }
	public void setStartupStrokes(long startupStrokes) {
		this.startupStrokes = startupStrokes; 
	}

	public long getStrokesSinceStart() { return strokesSinceStart; }
	public long getStrokesToday() { return strokesToday; }
	public long getStrokesLifetime() { return strokesLifetime; }

	public int getDirection() {return direction; }

	// Well ops methods:
	public void setupFluidRatio(double oilRatio, double waterRatio, double gasRatio) {
		fluidOilRatio = oilRatio;
		fluidWaterRatio = waterRatio;
		fluidGasRatio = gasRatio; 
	}
	
	/**
	 * Only acts from STOPPED with the permissive set, and it resets the stroke count that the
	 * startup rule uses.
	 */
	public void start(String initiator) {
		if ((runStatus == RUNSTATUS_STOPPED) && (permissiveOK)) {
			System.out.println("Starting " + wellName + " from " + initiator + "...");
			runStatus = RUNSTATUS_STARTING;
			strokesSinceStart = 0;
		}
	}

	/**
	 * From any other state this does nothing, so stopping a well that is already stopped is
	 * harmless.
	 */
	public void stop(String initiator) {
		if ((runStatus == RUNSTATUS_STARTING) || (runStatus == RUNSTATUS_RUNNING)) {
			System.out.println("Stopping " + wellName + " from " + initiator + "...");
			runStatus = RUNSTATUS_STOPPED;
		}
	}
	
	/**
	 * Currently sets the permissive unconditionally, so start is only ever gated by runStatus.
	 */
	public void checkSafeties() {
		permissiveOK = true;
	}
	
	/**
	 * Each diameter band includes its upper edge and excludes its lower edge; for example, steel
	 * at 0.875 gives 2.224, and fiberglass at 1.0 gives 0.8188. Steel above 2.0, fiberglass above
	 * 1.25 and any other modulus all return 0.0.
	 */
	public static double lookupRodWeightPerFoot (double i_ym, double i_diam) {
		// Looks up the rod weight given the Young's Modulus as input and the diameter as input
		double wtPerFt;
		
		if (i_ym == YM_STEEL) {
	        if (i_diam <= 2.0 && i_diam > 1.75) {
	            wtPerFt = 10.7;
	        } else if (i_diam <= 1.75 && i_diam > 1.65) {
	            wtPerFt = 8.2;
	        } else if (i_diam <= 1.65 && i_diam > 1.50) {
	            wtPerFt = 7.0;
	        } else if (i_diam <= 1.50 && i_diam > 1.375) {
	            wtPerFt = 6.0;
	        } else if (i_diam <= 1.375 && i_diam > 1.125) {
	            wtPerFt = 5.0;
	        } else if (i_diam <= 1.125 && i_diam > 1.0) {
	            wtPerFt = 3.676;
	        } else if (i_diam <= 1.0 && i_diam > 0.875) {
	            wtPerFt = 2.904;
	        } else if (i_diam <= 0.875 && i_diam > 0.75) {
	            wtPerFt = 2.224;
	        } else if (i_diam <= 0.75 && i_diam > 0.625) {
	            wtPerFt = 1.634;
	        } else if (i_diam <= 0.625 && i_diam > 0.50) {
	            wtPerFt = 1.13;
	        } else if (i_diam <= 0.50) {
	            wtPerFt = 0.72;
	        } else {
	            wtPerFt = 0.0;
	        }
		} else if (i_ym == YM_FIBERGLASS) {
	        if (i_diam <= 1.25 && i_diam > 1.125) {
	            wtPerFt = 1.2879;
	        } else if (i_diam <= 1.125 && i_diam > 1.00) {
	            wtPerFt = 1.09;
	        } else if (i_diam <= 1.00 && i_diam > 0.875) {
	            wtPerFt = 0.8188;
	        } else if (i_diam <= 0.875 && i_diam > 0.75) {
	            wtPerFt = 0.6108;
	        } else if (i_diam <= 0.75) {
	            wtPerFt = 0.484;
	        } else {
	            wtPerFt = 0.0;
	        }
		} else { wtPerFt = 0.0; }

		return wtPerFt;
	}
	
	/**
	 * Loads well and taper data; keys that are absent keep their previous values. json-simple
	 * parses whole numbers as Long, so numeric values must be written with a decimal point or the
	 * (double) casts throw ClassCastException. The "tapers" array is required, and its size
	 * becomes numTapers.
	 */
	public void parseJSONFile(String jsonFilename) {
		JSONParser parser = new JSONParser();
		 
		try (FileReader reader = new FileReader(jsonFilename)) {
			JSONObject well = (JSONObject) parser.parse(reader);
	        
			Object newDeltaT = well.get("deltaT");
			if (newDeltaT != null)
				this.dt = (double) newDeltaT;

			Object newPumpDiameter = well.get("pumpDiameter");
			if (newPumpDiameter != null)
				this.setPumpDiameter((double) newPumpDiameter);

			Object newFluidGradient = well.get("fluidGradient");
			if (newFluidGradient != null)
				this.fluidGradient = (double) newFluidGradient;

			Object newTubingID = well.get("tubingID");
			if (newTubingID != null)
				this.setTubingID((double) newTubingID);

			Object newTubingOD = well.get("tubingOD");
			if (newTubingOD != null)
				this.setTubingOD((double) newTubingOD);
			
			Object newTubingAnchorDepth = well.get("tubingAnchorDepth");
			if (newTubingAnchorDepth != null)
				this.tubingAnchorDepth = (double) newTubingAnchorDepth;
			
			Object newStructuralRating = well.get("structuralRating");
			if (newStructuralRating != null)
				this.structuralRating = (double) newStructuralRating;
			
			Object newStuffingBoxFriction = well.get("stuffingBoxFriction");
			if (newStuffingBoxFriction != null)
				this.setSbfriction((double) newStuffingBoxFriction);
			
			Object newTubingHeadPressure = well.get("tubingHeadPressure");
			if (newTubingHeadPressure != null)
				this.setTubingHeadPressure((double) newTubingHeadPressure);

			JSONArray tapers = (JSONArray) well.get("tapers");
			this.numTapers = tapers.size();

			for (int i=0; i < this.numTapers; i++) {
				// JSON array element i becomes taper i+1, which keeps slot 0 as the zero base.
				int currentTaperNum = i+1;
				JSONObject taperObj = (JSONObject) tapers.get(i);
				Object newLength = taperObj.get("length");
				if (newLength != null)
					this.setRodLength(currentTaperNum, (double) newLength);

				Object newDiameter = taperObj.get("diameter");
				if (newDiameter != null)
					this.setRodDiameter(currentTaperNum, (double) newDiameter);

				Object newMaterial = taperObj.get("material");
				if (newMaterial != null)
					this.setRodYM(currentTaperNum, (String) newMaterial);

				Object newDampingFactor = taperObj.get("dampingFactor");
				if (newDampingFactor != null)
					this.setDampingFactor(currentTaperNum, (double) newDampingFactor);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Runs even after a read or parse error has been printed, so the derived values always
		// reflect whatever fields were set.
		this.updateTapers();
	}
	
	/**
	 * Prints the inputs and every value derived by updateTapers, so it only shows meaningful
	 * numbers after updateTapers has run.
	 */
	public void printTapers() {
		System.out.println("===== " + wellName + " =====");
		System.out.println("--- INPUT PARAMETERS ---");
		
		V2_AsciiTable inputTable = new V2_AsciiTable();
		
		inputTable.addRule();
		inputTable.addRow("DeltaT", this.getDt());
		inputTable.addStrongRule();
		inputTable.addRow("Fluid Gradient", this.getFluidGradient());
		inputTable.addRow("Pump Diameter", this.getPumpDiameter());
		inputTable.addRow("Stuffing Box Friction", this.getSbfriction());
		inputTable.addRow("Friction Estimate", this.getFrictionEstimate());
		inputTable.addRule();
		inputTable.addRow("Tubing Anchor Depth", this.getTubingAnchorDepth());
		inputTable.addRow("Tubing ID", this.getTubingID());
		inputTable.addRow("Tubing OD", this.getTubingOD());
		inputTable.addRule();
		inputTable.addRow("Number of Tapers", this.getNumTapers());
		inputTable.addRule();
		inputTable.addRow("Buoyant Force Total", buoyantForceTotal);
		inputTable.addRow("Weight Data Total", weightDataTotal);
		inputTable.addRow("Annular Force Data Total", annularForceDataTotal);
		inputTable.addRow("Rod Depth Total", rodDepthTotal);
		inputTable.addRow("Rod Weight Air Total", rodWeightAirTotal);
		inputTable.addRow("Rod Weight Fluid Total", rodWeightFluidTotal);
		inputTable.addRule();
		
		V2_AsciiTableRenderer rend = new V2_AsciiTableRenderer();
		rend.setTheme(V2_E_TableThemes.UTF_LIGHT.get());
		rend.setWidth(new WidthAbsoluteEven(50));
		RenderedTable rt = rend.render(inputTable);
		System.out.println(rt);
		System.out.println();

		// Print out a table for each taper from 1 to numTapers
		for (int i=1; i <= this.numTapers; i++) {
			V2_AsciiTable taperTable = new V2_AsciiTable();
			taperTable.addRule();
			taperTable.addRow("Taper", i);
			taperTable.addStrongRule();
			taperTable.addRow("Rod Length", this.getRodLength(i));
			taperTable.addRow("Rod Diameter", this.getRodDiameter(i));
			taperTable.addRow("Rod Damping Factor", this.getDampingFactor(i));
			taperTable.addRow("Rod Material", this.getRodMaterial(i));
			taperTable.addRow("Rod Young's Modulus", this.getRodYM(i));
			taperTable.addRule();
			taperTable.addRow("a", a[i]);
			taperTable.addRow("Area", area[i]);
			taperTable.addRow("Pressure", pressure[i]);
			taperTable.addRow("Buoyant Force", buoyantForce[i]);
			taperTable.addRow("Stretch", stretch[i]);
			taperTable.addRow("WeightData", weightData[i]);
			taperTable.addRow("Annular Force Data", annularForceData[i]);
			taperTable.addRow("force", force[i]);
			taperTable.addRow("Alpha", alpha[i]);
			taperTable.addRow("xOverA", xOverA[i]);
			taperTable.addRow("Factor", factor[i]);
			taperTable.addRow("Lag Index", lagIndex[i]);
			taperTable.addRow("Length Required", lengthRequired[i]);
			taperTable.addRow("Center Point", centerPoint[i]);
			taperTable.addRow("Rod Depth", rodDepth[i]);
			taperTable.addRow("Rod Weight in Air", rodWeightAir[i]);
			taperTable.addRow("Rod Weight in Fluid", rodWeightFluid[i]);
		
			// The same renderer is reused for each taper table.
			rend.setTheme(V2_E_TableThemes.UTF_LIGHT.get());
			rend.setWidth(new WidthAbsoluteEven(50));
			rt = rend.render(taperTable);
			System.out.println(rt);
			System.out.println();
			}
	}

	/**
	 * Derives every per-taper quantity that calc, position and load rely on, from the rod, tubing
	 * and fluid settings. dt and the taper data must be set first, because lagIndex divides by dt.
	 */
	public void updateTapers() {
		nT1 = this.numTapers + 1;
		
		a[0] = 0.0;
		area[0] = 0.0;
		// A zero area below the deepest taper makes that taper's buoyant force act on its full
		// cross-section.
		area[this.numTapers + 1] = 0.0;
		// Pressure starts at the tubing head and grows by fluidGradient per foot of each taper.
		// For example, 100 + 0.433*3000 = 1399 at the bottom of a 3000 ft taper.
		pressure[0] = this.tubingHeadPressure;
		buoyantForce[0] = 0.0;
		stretch[0] = 0.0;
		weightData[0] = 0.0;
		annularForceData[0] = 0.0;
		force[0] = 0.0;
		alpha[0] = 0.0;
		xOverA[0] = 0.0;
		factor[0] = 0.0;
		lagIndex[0] = 0;
		lengthRequired[0] = 0;
		centerPoint[0] = 0;
		rodDepth[0] = 0.0;
		rodWeightAir[0] = 0.0;
		rodWeightFluid[0] = 0.0;
		buoyantForceTotal = 0.0;
		weightDataTotal = 0.0;
		annularForceDataTotal = 0.0;
		rodDepthTotal = 0.0;
		rodWeightAirTotal = 0.0;
		rodWeightFluidTotal = 0.0;
		
		for (int i=1; i < nT1; i++) {
			// Weight per foot must be looked up before the wave speed below, which divides by it.
			rodWeightPerFoot[i] = lookupRodWeightPerFoot(rodYM[i], rodDiameter[i]);
		}
		
		for (int area_i=1; area_i < nT1; area_i++) {
			area[area_i] = ((Math.PI/4.0)*Math.pow(rodDiameter[area_i], 2.0));
		}
		
		for (int i=1; i < nT1; i++) {
			// For steel 0.875 rod: area 0.6013, weight 2.224, so a =
			// 1000*sqrt(32.2*30.5*0.6013/2.224) = about 16295.
			a[i] = 1000.0*Math.sqrt((32.2*rodYM[i]*area[i])/(rodWeightPerFoot[i]));
			rodDepth[i] = rodDepth[i-1] + rodLength[i];
			pressure[i] = pressure[i-1] + fluidGradient*rodLength[i];
			// Uses the area step down to the next taper; this is usually negative, and for the
			// deepest taper it is -pressure*area.
			buoyantForce[i] = pressure[i]*(area[i+1] - area[i]);
			rodWeightAir[i] = rodWeightPerFoot[i]*rodLength[i];
			rodWeightFluid[i] = rodWeightAir[i] + buoyantForce[i];
		}
		
		for (int j=1; j < this.nT1; j++) {
			weightData[j] = 0.0;
			annularForceData[j] = 0.0;
			// weightData[j] is the air weight of all tapers below j.
			for (int k=j+1; k < this.nT1; k++) {
				weightData[j] += rodWeightAir[k];
			}
			// Sums over tapers j..numTapers-1, so the deepest taper's buoyant force is never
			// included and annularForceData[numTapers] is 0.
			for (int l=j; l < this.numTapers; l++) {
				annularForceData[j] += -(buoyantForce[l]);
			}
			
			force[j] = -area[this.numTapers]*pressure[this.numTapers] + weightData[j] - annularForceData[j];
			alpha[j] = (force[j] + rodWeightAir[j])/(rodYM[j]*Math.pow(10.0, 6.0)*area[j]);
			// Stretch accumulates from the top down, minus the self-weight term of each taper.
			stretch[j] = (stretch[j-1] + alpha[j]*rodLength[j]) - ((rodWeightPerFoot[j]*Math.pow(rodLength[j], 2.0))/(2.0*rodYM[j]*Math.pow(10.0, 6.0)*area[j]));
		}
		
		for (int m=1; m < nT1; m++) {
			// Worked example with length 3000, a 16295 and dt 0.05: xOverA = 0.18411, lagIndex =
			// int(3.682) = 3, factor = 0.682, centerPoint = 5, lengthRequired = 9. Factor is
			// always the fractional part, between 0 and 1, that interpolates past a whole number
			// of samples.
			xOverA[m] = rodLength[m]/a[m];
			lagIndex[m] = (int) (rodLength[m]/(a[m]*dt));
			factor[m] = ((xOverA[m]) - (lagIndex[m]*dt))/dt;			
			centerPoint[m] = lagIndex[m] + 2;
			lengthRequired[m] = 2*(lagIndex[m]+1) + 1;
		
		}

		// Starts at slot 0, which holds zeros, so the totals are plain sums over the tapers.
		for (int t=0; t < nT1; t++) {
			buoyantForceTotal += buoyantForce[t];
			rodWeightAirTotal += rodWeightAir[t];
			rodWeightFluidTotal += rodWeightFluid[t];
			rodDepthTotal += rodLength[t];
			annularForceDataTotal += annularForceData[t];
			weightDataTotal += weightData[t];
		}
		
		theoreticalMaxFluidLoad = fluidGradient*rodDepthTotal*pumpArea;
		// Friction estimate is 0.10 per foot of total rod depth; for example, 5000 ft gives 500.
		frictionEstimate = 0.10*rodDepthTotal;
		
	}
	
	/**
	 * Returns the position at the bottom of taper p from the window of positions and loads at its
	 * top. It uses samples lagIndex steps either side of centerPoint, each extended by the factor
	 * fraction, and applies damping weights exp(+/-c*L/2a). As a side effect it sets the four
	 * before/after scratch fields that load(p) reads.
	 */
	private double position(int p) {
		// Clears the scratch values so that load() never sees values left over from another taper.
		loadBefore = 0.0;
		loadAfter  = 0.0;
		positionBefore = 0.0;
		positionAfter  = 0.0;
			
		double a1 = a[p];
		double cd = c[p];
		double fact = factor[p];
		double rodLengthp = rodLength[p];
		int lagInd  = lagIndex[p];
		double Y1 = rodYM[p]*Math.pow(10.0, 6.0);
		double A1 = area[p];
		int centerOfArray = centerPoint[p];
		// With centerPoint 5 and lag 3, iBefore is 2 and iAfter is 8; iBefore-1 = 1 and iAfter+1 =
		// 9 still fall inside the window of 9 columns.
		int iBefore = centerOfArray - lagInd;
		int iAfter  = centerOfArray + lagInd;

		double pumpPOS = 0.0;
		// Each side is interpolated one sample further out, by the factor fraction.
		pumpPOS = Math.exp((cd*rodLengthp)/(2.0*a1))*(topPosArray[p][iAfter] + fact*(topPosArray[p][iAfter+1]-topPosArray[p][iAfter]));
		pumpPOS += Math.exp(-(cd*rodLengthp)/(2.0*a1))*(topPosArray[p][iBefore] + fact*(topPosArray[p][iBefore-1]-topPosArray[p][iBefore]));
		pumpPOS = pumpPOS/2.0;

		double insideIntegral = 0.0;

		// Trapezoid rule over the window: interior samples get full weight here, and the two end
		// samples get half weight just below.
		for (int q=1; q < 2*lagInd; q++) {
			insideIntegral = insideIntegral + dt*(1.0/(Y1*A1))*(Math.exp(-(cd*(lagInd - q)*dt)/2.0)*topLoadArray[p][iBefore+q]);
		}
		insideIntegral = insideIntegral + 0.5*dt*(1.0/(Y1*A1))*
				(Math.exp(-(cd*lagInd*dt)/2.0)*topLoadArray[p][iBefore] + Math.exp(-(cd*-lagInd*dt)/2.0)*topLoadArray[p][iAfter]);

		// These damped values a fractional step beyond each window edge close the partial end
		// intervals of the integral, and load() reuses them.
		loadBefore = Math.exp(-(cd*lagInd*dt)/2.0)*topLoadArray[p][iBefore] + fact*(Math.exp(-(cd*(lagInd+1)*dt)/2.0)*topLoadArray[p][iBefore-1] - Math.exp(-(cd*lagInd*dt)/2.0)*topLoadArray[p][iBefore]);
		loadAfter  = Math.exp(-(cd*-lagInd*dt)/2.0)*topLoadArray[p][iAfter]  + fact*(Math.exp(-(cd*(-lagInd-1)*dt)/2.0)*topLoadArray[p][iAfter+1] - Math.exp(-(cd*-lagInd*dt)/2.0)*topLoadArray[p][iAfter]);

		insideIntegral = insideIntegral + 0.5*fact*dt*(1.0/(Y1*A1))*(loadBefore + Math.exp(-(cd*lagInd*dt)/2.0)*topLoadArray[p][iBefore]);
		insideIntegral = insideIntegral + 0.5*fact*dt*(1.0/(Y1*A1))*(loadAfter  + Math.exp(-(cd*-lagInd*dt)/2.0)*topLoadArray[p][iAfter]);

		// Scales the load integral by a/2 before adding it to the position.
		insideIntegral = 0.5*a1*insideIntegral;

		pumpPOS = pumpPOS + insideIntegral;
		
		insideIntegral = 0.0;

		// Second integral, the same trapezoid pattern over positions; it forms the damping
		// correction.
		for (int r=1; r < 2*lagInd; r++) {
			insideIntegral = insideIntegral + dt*(Math.exp(-(cd*(lagInd - r)*dt)/2.0))*topPosArray[p][iBefore+r];
		}
		insideIntegral = insideIntegral + 0.5*dt*
			(Math.exp(-(cd*lagInd*dt)/2.0)*topPosArray[p][iBefore] + Math.exp(-(cd*-lagInd*dt)/2.0)*topPosArray[p][iAfter]);

		positionBefore = Math.exp(-(cd*lagInd*dt)/2.0)*topPosArray[p][iBefore] + fact*(Math.exp(-(cd*(lagInd+1)*dt)/2.0)*topPosArray[p][iBefore-1] - Math.exp(-(cd*lagInd*dt)/2.0)*topPosArray[p][iBefore]);
		positionAfter = Math.exp(-(cd*-lagInd*dt)/2.0)*topPosArray[p][iAfter] + fact*(Math.exp(-(cd*(-lagInd-1)*dt)/2.0)*topPosArray[p][iAfter+1] - Math.exp(-(cd*-lagInd*dt)/2.0)*topPosArray[p][iAfter]);

		insideIntegral = insideIntegral + 0.5*fact*dt*(positionBefore + Math.exp(-(cd*lagInd*dt)/2.0)*topPosArray[p][iBefore]);
		insideIntegral = insideIntegral + 0.5*fact*dt*(positionAfter  + Math.exp(-(cd*-lagInd*dt)/2.0)*topPosArray[p][iAfter]);

		insideIntegral = -(cd*rodLengthp/4.0)*(0.5*(cd/(2.0*a1)))*insideIntegral;

		pumpPOS = pumpPOS + insideIntegral;
		
		return pumpPOS;
	}
	
	/**
	 * Depends on the loadBefore, loadAfter, positionBefore and positionAfter values left by the
	 * position(s) call just before it.
	 */
	private double load(int s) {
		// Builds the load from the half-sum of the edge loads, a damping correction from the edge
		// positions, and the damped central-difference velocities of the top position at both
		// window edges, all multiplied by E*A at the end.
		double a1 = a[s];
		double cd = c[s];
		double rodLengths = rodLength[s];
		int lagInd  = lagIndex[s];
		double Y1 = rodYM[s]*Math.pow(10.0, 6.0);
		double A1 = area[s];
		int centerOfArray = centerPoint[s];
		int iBefore = centerOfArray - lagInd;
		int iAfter  = centerOfArray + lagInd;

		double pumpLOAD = 0.0;

		pumpLOAD = 0.5*(a1/(Y1*A1))*(1.0/a1)*(loadBefore + loadAfter);
		pumpLOAD = pumpLOAD + -(cd*rodLengths/4.0)*(0.5*(cd/(2.0*a1)))*(1.0/a1)*(positionBefore + positionAfter);

		double firstPart = 0.0;
		// Central-difference slope of the top position across two samples, taken at iAfter.
		double pointAfter = (topPosArray[s][iAfter+1] - topPosArray[s][iAfter-1])/(2.0*dt);
		double pointBefore = (topPosArray[s][iBefore+1] - topPosArray[s][iBefore-1])/(2.0*dt);
		firstPart = ( Math.exp((cd*rodLengths)/(2.0*a1))*pointAfter  - 
				      Math.exp(-(cd*rodLengths)/(2.0*a1))*pointBefore )/(2.0*a1);

		firstPart = firstPart + (cd*Math.exp((cd*rodLengths)/(2.0*a1))*topPosArray[s][iAfter] -
						         cd*Math.exp(-(cd*rodLengths)/(2.0*a1))*topPosArray[s][iBefore])/(4.0*a1);
		
		pumpLOAD = Y1*A1*(firstPart + pumpLOAD);
		
		return pumpLOAD;
		
	}

	/**
	 * Feeds one surface sample into taper 1 and pushes any ready results down through the tapers.
	 * It returns BAD_STATUS with zero position and load until the deepest taper has produced
	 * output.
	 */
	private LPStatus calc(double sPosition, double sLoad) {
		// sPosition is the surface position, sLoad is the surface load.

		boolean useShift = false;
		int loadMult = 1;

		int tapersAllowed = 1;

		int status = BAD_STATUS; // this flag indicates if the output is good

		double dPosition = 0.0;
		double dLoad = 0.0;

		// Shifts taper 1's window left by one, dropping column 0, so the newest sample always sits
		// at column lengthRequired[1].
		for (int ii=1; ii < lengthRequired[1]+1; ii++) {
			topPosArray[1][ii-1] = topPosArray[1][ii];
			topLoadArray[1][ii-1] = topLoadArray[1][ii];
		}
		
		// Position is stored negated and divided by 12, and the -12.0 factor on output reverses
		// this. The load that follows is an effective load: the fluid-buoyed rod weight is
		// removed, and friction is subtracted while the position rises and added otherwise,
		// including when the position is unchanged.
		topPosArray[1][lengthRequired[1]] = -sPosition/12.0;
		
		// Friction must be factored in here.  "Effective Load"
		if (sPosition > sPositionPrevious)
			topLoadArray[1][lengthRequired[1]] = (loadMult * (sLoad - rodWeightFluidTotal)) - sbfriction;
		else
			topLoadArray[1][lengthRequired[1]] = (loadMult * (sLoad - rodWeightFluidTotal)) + sbfriction;
		
		// Must be updated after the comparison above, or the friction sign would use the current
		// sample.
		sPositionPrevious = sPosition;

		// tapersAllowed grows within this same call each time a taper fires, so one sample can
		// cascade from the top taper down to the deepest.
		for (int j=1; j <= tapersAllowed; j++) {
			count[j] = count[j] + 1;

			// With lengthRequired[1] = 9, the ninth sample is the first to fill taper 1's window
			// and fire.
			if (count[j] >= lengthRequired[j]) {
		
				if (j+1 <= numTapers) {
					// Shifts columns 2..lengthRequired down by one and leaves column 0 untouched;
					// then taper j's result becomes the newest sample of taper j+1.
					for (int jj=2; jj < lengthRequired[j+1]+1; jj++) {
						topPosArray[j+1][jj-1] = topPosArray[j+1][jj];
						topLoadArray[j+1][jj-1] = topLoadArray[j+1][jj];
					}

					// position(j) must run before load(j), because load reads the scratch values
					// that position leaves behind.
					topPosArray[j+1][lengthRequired[j+1]] = position(j);
					topLoadArray[j+1][lengthRequired[j+1]] = load(j);
				} else {
					if (useShift)
						dPosition =  -12.0*(position(j) + stretch[numTapers]);
					else
						dPosition =  -12.0*position(j);

					// Deepest taper: force[numTapers] is added back, and only this branch marks
					// the output as good.
					dLoad = load(j) + force[numTapers];

					status = GOOD_STATUS;
				}

				count[j] = count[j] - 1;

				tapersAllowed = tapersAllowed + 1;

				// Caps the count so the loop never goes past the deepest taper.
				if (tapersAllowed > numTapers) {
					tapersAllowed = numTapers;
				}
			}
		}
		
		return new LPStatus(dPosition, dLoad, status);
	}
	
	/**
	 * Live-input cycle: reads both sensors and computes the downhole point, and while starting or
	 * running it records good points and closes strokes. Unlike eval(int), it closes a stroke
	 * inline and stores the card in the database, and it neither updates the Measurement totals
	 * nor drives runCommand.
	 */
	public void eval() {
		checkSafeties();
		currentSurfacePosition = inclinometer.readScaled();
		currentSurfaceLoad = loadCell.readScaled();
		
		LPStatus lastPoint = calc(currentSurfacePosition, currentSurfaceLoad);
		
		if ((runStatus == RUNSTATUS_STARTING) || (runStatus == RUNSTATUS_RUNNING)) {

			// This is a recording and evaluating activity.  

			if (lastPoint.getStatus() == GOOD_STATUS) {
				// pointCounter advances on every running sample even when no point is stored, so
				// card indices follow the sample count.
				currentCard.setSurfacePosition(pointCounter, currentSurfacePosition);
				currentCard.setSurfaceLoad(pointCounter, currentSurfaceLoad);
				currentCard.setDownholePosition(pointCounter, lastPoint.getPosition());
				currentCard.setDownholeLoad(pointCounter, lastPoint.getLoad());
			}

			// Determine the direction of movement.
			if (inclinometer.getHistory(0) > (inclinometer.getHistory(1))){ 
				   direction = DIRECTION_UP; 
			} else  if (inclinometer.getHistory(0) < inclinometer.getHistory(1)) {
				   direction = DIRECTION_DOWN; 
			}

			// Evaluate if a new stroke has occurred.  If it has, then write the new card and update the DB.
			
			if (direction == DIRECTION_UP && lastDirection == DIRECTION_DOWN && pointCounter > 0) {
				// A stroke ends on a change from down to up once at least one point has been
				// counted; the count stored is the current index plus one.
				currentCard.setNumPointsUsed(pointCounter+1);
				currentCard.calcStrokeData(150, fluidGradient, rodDepthTotal, tubingAnchorDepth, 
						tubingCrossSectionalArea, pumpArea, frictionEstimate, structuralRating, 
						fluidWaterRatio, fluidOilRatio, fluidGasRatio);

				// Shift the stored cards and put the new one first, then insert it into the DB.
				for (int j=98; j >= 0; j--) {
					cardStorage[j+1] = cardStorage[j];
				}
				// The shift above moved slots 0..98 to 1..99, and the new card takes slot 0.
				cardStorage[0] = currentCard;
				currentCard.printCard("none", true);
				System.out.println("Cards in DB: " + db.newCard(currentCard));

				
				strokesSinceStart += 1;
				strokesToday += 1;
				strokesLifetime += 1;

				currentCard = new Card(strokesLifetime);
				// Set to -1 so that the increment at the end of this call starts the next card at
				// 0.
				pointCounter = -1;

				// strokesSinceStart has already been incremented, so with startupStrokes 1 the
				// well turns RUNNING when the second stroke completes.
				if (strokesSinceStart > startupStrokes) {
					runStatus = RUNSTATUS_RUNNING;
				}

				
			} 
			// Direction history only advances while the well is starting or running.
			lastDirection = direction;
			pointCounter++;
		}
	}
	
	/**
	 * Closes the current card for eval(int): it computes the stroke data, pushes the card into
	 * cardStorage, prints it as csv, and adds one value from the card to each fed Measurement. It
	 * does not write the card to the database.
	 */
	public void endOfStroke() {
		currentCard.setNumPointsUsed(pointCounter+1);
		currentCard.calcStrokeData(150, fluidGradient, rodDepthTotal, tubingAnchorDepth, tubingCrossSectionalArea, pumpArea, frictionEstimate, structuralRating, fluidWaterRatio, fluidOilRatio, fluidGasRatio);

		// Shift the stored cards and put the new one first.
		for (int j=98; j >= 0; j--) {
			cardStorage[j+1] = cardStorage[j];
		}
		cardStorage[0] = currentCard;
		
		currentCard.printCard("csv", true);
		
		strokesSinceStart += 1;
		strokesToday += 1;
		strokesLifetime += 1;
		
		strokeSpeed.update(currentCard.getStrokeSpeed());
		downholeGrossStroke.update(currentCard.getDownholeGrossStrokeLength());
		downholeNetStroke.update(currentCard.getDownholeNetStrokeLength());
		fluidLevel.update(currentCard.getFluidLevel());
		fluidLoad.update(currentCard.getFluidLoad());
		peakPolishedRodLoad.update(currentCard.getSurfaceLoadMax().getLoad());
		minPolishedRodLoad.update(currentCard.getSurfaceLoadMin().getLoad());
		polishedRodHP.update(currentCard.getPolishedRodHorsepower());
		pumpHP.update(currentCard.getPumpHorsepower());
		fluidProduced.update(currentCard.getFluidBBLMoved());
		oilProduced.update(currentCard.getOilBBLMoved());
		waterProduced.update(currentCard.getWaterBBLMoved());
		gasProduced.update(currentCard.getGasMCFMoved());
		pumpIntakePressure.update(currentCard.getPumpIntakePressure());
		surfaceStrokeLength.update(currentCard.getSurfaceStrokeLength());
		tubingMovement.update(currentCard.getTubingMovement());
		
		printTotals();
		
		// The new card takes the lifetime count that was just incremented.
		currentCard = new Card(strokesLifetime);
		pointCounter = -1;

		if (strokesSinceStart > startupStrokes) {
			runStatus = RUNSTATUS_RUNNING;
		}
	}
	
	/**
	 * Simulation cycle using sample simPoint from sim. It is the same as eval() except that it
	 * keeps the last good downhole point in the current fields, closes strokes through
	 * endOfStroke, and drives runCommand on every call.
	 */
	public void eval(int simPoint) {
		checkSafeties();
		currentSurfacePosition = inclinometer.readScaledSim(sim.getPositionAtIndex(simPoint));
		currentSurfaceLoad = loadCell.readScaledSim(sim.getLoadAtIndex(simPoint));

		LPStatus lastPoint = calc(currentSurfacePosition, currentSurfaceLoad);

		if (lastPoint.getStatus() == GOOD_STATUS) {
			// Only updated on good output, so these hold the last good point while calc is still
			// filling its windows.
			currentDownholePosition = lastPoint.getPosition();
			currentDownholeLoad = lastPoint.getLoad();
		}

		if ((runStatus == RUNSTATUS_STARTING) || (runStatus == RUNSTATUS_RUNNING)) {

			// This is a recording and evaluating activity.  

			if (lastPoint.getStatus() == GOOD_STATUS) {
				currentCard.setSurfacePosition(pointCounter, currentSurfacePosition);
				currentCard.setSurfaceLoad(pointCounter, currentSurfaceLoad);
				currentCard.setDownholePosition(pointCounter, currentDownholePosition);
				currentCard.setDownholeLoad(pointCounter, currentDownholeLoad);
			}

			// Determine the direction of movement.
			if (inclinometer.getHistory(0) > (inclinometer.getHistory(1))){ 
				   direction = DIRECTION_UP; 
			} else  if (inclinometer.getHistory(0) < inclinometer.getHistory(1)) {
				   direction = DIRECTION_DOWN; 
			}

			// Evaluate if a new stroke has occurred.  If it has, then finish the card.
			
			if (direction == DIRECTION_UP && lastDirection == DIRECTION_DOWN && pointCounter > 0) {
				endOfStroke();

			} 
			lastDirection = direction;
			pointCounter++;
		}

		// Update the run command output.
		if ((runStatus == RUNSTATUS_RUNNING) || (runStatus == RUNSTATUS_STARTING)) 
			runCommand.write(1);
		else
			runCommand.write(0);

	}
	
	/**
	 * Prints each Measurement's average and total in a 100-character-wide table after each stroke.
	 */
	public void printTotals() {
		V2_AsciiTable totalsTable = new V2_AsciiTable();
			
		totalsTable.addRule();
		totalsTable.addRow("Measuremnt", "Average", "Total");
		totalsTable.addStrongRule();
		totalsTable.addRow("Stroke Speed", strokeSpeed.getAverage(), strokeSpeed.getTotal());
		totalsTable.addRow("DH Gross Stroke", downholeGrossStroke.getAverage(), downholeGrossStroke.getTotal());
		totalsTable.addRow("DH Net Stroke", downholeNetStroke.getAverage(), downholeNetStroke.getTotal());
		totalsTable.addRow("Fluid Level", fluidLevel.getAverage(), fluidLevel.getTotal());
		totalsTable.addRow("Fluid Load", fluidLoad.getAverage(), fluidLoad.getTotal());
		totalsTable.addRow("Peak PR Load", peakPolishedRodLoad.getAverage(), peakPolishedRodLoad.getTotal());
		totalsTable.addRow("Min PR Load", minPolishedRodLoad.getAverage(), minPolishedRodLoad.getTotal());
		totalsTable.addRow("PR HP", polishedRodHP.getAverage(), polishedRodHP.getTotal());
		totalsTable.addRow("Pump HP", pumpHP.getAverage(), pumpHP.getTotal());
		totalsTable.addRow("Fluid Produced", fluidProduced.getAverage(), fluidProduced.getTotal());
		totalsTable.addRow("Oil Produced", oilProduced.getAverage(), oilProduced.getTotal());
		totalsTable.addRow("Water Produced", waterProduced.getAverage(), waterProduced.getTotal());
		totalsTable.addRow("Gas Produced", gasProduced.getAverage(), gasProduced.getTotal());
		totalsTable.addRow("Pump Intake Pressure", pumpIntakePressure.getAverage(), pumpIntakePressure.getTotal());
		totalsTable.addRow("Surf Stroke Length", surfaceStrokeLength.getAverage(), surfaceStrokeLength.getTotal());
		totalsTable.addRow("Tubing Movement", tubingMovement.getAverage(), tubingMovement.getTotal());
		totalsTable.addRule();
		
		V2_AsciiTableRenderer rend = new V2_AsciiTableRenderer();
		rend.setTheme(V2_E_TableThemes.UTF_LIGHT.get());
		rend.setWidth(new WidthAbsoluteEven(100));
		RenderedTable rt = rend.render(totalsTable);
		System.out.println(rt);
		System.out.println();
	}
	
	public void allOutputsOff() {
		runCommand.write(0, true);
	}
	
	
	public static void main(String[] args) throws InterruptedException {

		// args[0] is the JSON well file and args[1] is the simulation file; channel 99 is passed
		// for all three I/O points.
		Well thisWell = new Well("Sample Well", args[1], 99, 99, 99);
		// Must come before printTapers and the eval loop, because it fills the taper data that
		// they depend on.
		thisWell.parseJSONFile(args[0]);    
		thisWell.printTapers();
		// start requires the permissive, so this call has to come first.
		thisWell.checkSafeties();
		thisWell.start("main");
		for (int i = 0; i < thisWell.sim.getNumPoints(); i++) {
			thisWell.eval(i);
			// Card takes its stroke speed from the wall clock, so the samples are paced by deltaT.
			Thread.sleep((long) (thisWell.getDt() * 1000));
		}
	}
	
}
