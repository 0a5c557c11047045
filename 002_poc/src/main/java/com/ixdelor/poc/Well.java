/*
 * Turns surface position and load samples into downhole position and load by carrying each sample
 * down a string of rod tapers, and groups the results into per-stroke cards. parseJSONFile sets
 * the geometry and dt, then calls updateTapers, which fills the derived per-taper arrays that
 * calc, position and load read. The rod setters do not refresh those arrays, so updateTapers must
 * run again after any rod geometry or dt change. Each eval reads one sample and runs calc; while
 * the run status is STARTING or RUNNING it writes the point into currentCard and closes the card
 * when the surface motion turns from down to up. Closed cards are pushed into a 100-slot history,
 * newest first, and counted; the simulation path also feeds their results into the Measurement
 * trackers. start moves STOPPED to STARTING, more than startupStrokes closed cards move STARTING
 * to RUNNING, and stop returns to STOPPED.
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

	private String wellName;
	
	/**
	 * Set only by the constructor that takes a simulation file name; eval(int) and main read from
	 * it, so they need that constructor.
	 */
	protected Simulation sim;
	protected Database db;
	AnalogIn inclinometer;
	AnalogIn loadCell;
	DigitalOut runCommand;
	
	private double currentSurfacePosition;
	private double currentSurfaceLoad;
	private double currentDownholePosition;
	private double currentDownholeLoad;
	/**
	 * Receives one point per good sample until a down-to-up turn closes it, and is then replaced
	 * by a new Card numbered with the updated strokesLifetime.
	 */
	private Card currentCard;
	/**
	 * Closed cards, newest at index 0; each close shifts the rest down one slot, and the card in
	 * slot 99 is dropped.
	 */
	private Card[] cardStorage;
	
	/**
	 * Young's modulus per material in units of 10^6 psi; alpha, stretch, position and load
	 * multiply by 10^6 to get psi. getRodMaterial tells the materials apart by exact equality with
	 * these values.
	 */
	private static double YM_STEEL = 30.5;
	private static double YM_FIBERGLASS = 7.2;
	
	/**
	 * Status carried in the LPStatus from calc: GOOD only when the last taper produced a downhole
	 * point on that sample.
	 */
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
	 * Per-taper arrays of length 11: index 0 holds the surface base values, and tapers use indexes
	 * 1 to numTapers.
	 */
	private double[] c;
	private double[] rodLength;
	private double[] rodDiameter;
	private double[] rodYM;
	private double[] rodWeightPerFoot;
	/**
	 * One past the last taper index, used as the exclusive bound of the taper loops.
	 */
	private int nT1;
	private double frictionEstimate;
	private double theoreticalMaxFluidLoad;
	private double[] a;
	private double[] area;
	private double[] pressure;
	private double[] buoyantForce;
	private double buoyantForceTotal;
	private double[] stretch;
	private double[] weightData;
	private double weightDataTotal;
	private double[] annularForceData;
	private double annularForceDataTotal;
	private double[] force;
	private double[] alpha;
	private double[] xOverA;
	private double[] factor;
	private int[] lagIndex;
	private int[] lengthRequired;
	private int[] centerPoint;
	private double[] rodDepth;
	private double rodDepthTotal;
	private double[] rodWeightAir;
	private double rodWeightAirTotal;
	private double[] rodWeightFluid;
	private double rodWeightFluidTotal;
	private double pumpArea;
	private double tubingCrossSectionalArea;
	/**
	 * Starts at 0, RUNSTATUS_STOPPED. runStatus is private and has no setter, and this class only
	 * ever assigns STOPPED, STARTING and RUNNING.
	 */
	private int runStatus;
	public static final int RUNSTATUS_STOPPED = 0;
	public static final int RUNSTATUS_STARTING = 1;
	public static final int RUNSTATUS_RUNNING = 2;
	public static final int RUNSTATUS_PUMPEDOFF = 3;
	public static final int RUNSTATUS_FAULTED = 4;
	public static final int RUNSTATUS_LOCKEDOUT = 5;
	private boolean permissiveOK;
	private long strokesSinceStart = 0;
	/**
	 * A card close sets RUNNING once strokesSinceStart exceeds this; with the default 1, the run
	 * turns RUNNING when the second card after start closes.
	 */
	private long startupStrokes = 1;
	private long strokesToday = 0;
	private long strokesLifetime;
	/**
	 * Index of the next point in currentCard. It is set to -1 on a card close so the increment at
	 * the end of eval makes the next sample index 0.
	 */
	private int pointCounter = 0;
	private static final int DIRECTION_UNKNOWN = 0;
	private static final int DIRECTION_UP = 1;
	private static final int DIRECTION_DOWN = 2;
	private int direction = DIRECTION_UNKNOWN;
	private int lastDirection = DIRECTION_UNKNOWN;
	private int runMode;
	public static final int RUNMODE_POC = 0;
	public static final int RUNMODE_MANUAL = 1;
	public static final int RUNMODE_TIMER = 2;
	/**
	 * Row p is a sliding window of the history at the top of taper p, newest at column
	 * lengthRequired[p]; positions are in feet with the sign flipped. The 10 by 100 shape needs
	 * lengthRequired of at most 99 and taper rows of at most 9.
	 */
	private double topPos[][];
	private double topLoad[][];
	/**
	 * Scratch values that position(p) sets and load(p) reads, so they are valid only for the taper
	 * whose position was computed last.
	 */
	private double loadBefore = 0;
	private double loadAfter = 0;
	private double positionBefore = 0;
	private double positionAfter = 0;

	/**
	 * Per-taper sample counter; a taper only produces output once its counter reaches
	 * lengthRequired, that is, once its window is full.
	 */
	private int count[];
	/**
	 * Raw surface position of the previous sample in calc. It starts at 0, so a first sample above
	 * 0 counts as rising.
	 */
	private double sPositionPrevious;
	
	private double fluidOilRatio;
	private double fluidWaterRatio;
	private double fluidGasRatio;
	
	private Measurement strokeSpeed;
	private Measurement downholeGrossStroke;
	private Measurement downholeNetStroke;
	private Measurement fluidLevel;
	private Measurement fluidLoad;
	private Measurement inflowRate;
	private Measurement peakPolishedRodLoad;
	private Measurement minPolishedRodLoad;
	private Measurement percentRun;
	private Measurement polishedRodHP;
	private Measurement pumpHP;
	private Measurement fluidProduced;
	private Measurement oilProduced;
	private Measurement waterProduced;
	private Measurement gasProduced;
	private Measurement pumpIntakePressure;
	private Measurement surfaceStrokeLength;
	private Measurement tubingMovement;

	/**
	 * Builds a well for live channel reads; sim stays null, so only eval() can be used with it.
	 */
	Well(String wellName, int inclinometerChannel, int loadCellChannel, int runCommandChannel){
		
		// The Database is created first because every Measurement below is given it, and
		// strokesLifetime is read from it.
		db = new Database();
		strokeSpeed = new Measurement("Stroke Speed", true, db, 0.5, 600);
		downholeGrossStroke = new Measurement("Downhole Gross Stroke", true, db, 0.5, 600);
		downholeNetStroke = new Measurement("Downhole Net Stroke", true, db, 0.5, 600);
		fluidLevel = new Measurement("Fluid Level", true, db, 10, 600);
		fluidLoad = new Measurement("Fluid Load", true, db, 20, 600);
		inflowRate = new Measurement("Inflow Rate", true, db, 0.5, 600);
		peakPolishedRodLoad = new Measurement("Peak PRL", true, db, 50, 600);
		minPolishedRodLoad = new Measurement("Min PRL", true, db, 50, 600);
		percentRun = new Measurement("Percent Run", true, db, 1, 600);
		polishedRodHP = new Measurement("Polished Rod HP", true, db, 0.25, 600);
		pumpHP = new Measurement("Pump HP", true, db, 0.25, 600);
		fluidProduced = new Measurement("Fluid Produced", true, db, 1, 600);
		oilProduced = new Measurement("Oil Produced", true, db, 1, 600);
		waterProduced = new Measurement("Water Produced", true, db, 1, 600);
		gasProduced = new Measurement("Gas Produced", true, db, 1, 600);
		pumpIntakePressure = new Measurement("Pump Intake Pressure", true, db, 5, 600);
		surfaceStrokeLength = new Measurement("Surface Stroke", true, db, 0.5, 1800);
		tubingMovement = new Measurement("Tubing Movement", true, db, 0.5, 600);
		
		// Eleven slots give index 0 for the surface plus up to 10 tapers, but updateTapers writes
		// area[numTapers+1] and calc writes topPos[numTapers], so numTapers must be at most 9.
		c = new double[11];
		rodLength = new double[11];
		rodDiameter = new double[11];
		rodYM = new double[11];
		rodWeightPerFoot = new double[11];
		a = new double[11];
		area = new double[11];
		pressure = new double[11];
		buoyantForce = new double[11];
		stretch = new double[11];
		weightData = new double[11];
		annularForceData = new double[11];
		force = new double[11];
		alpha = new double[11];
		xOverA = new double[11];
		factor = new double[11];
		lagIndex = new int[11];
		lengthRequired = new int[11];
		centerPoint = new int[11];
		rodDepth = new double[11];
		rodWeightAir = new double[11];
		rodWeightFluid = new double[11];
		topPos = new double[10][100];
		topLoad = new double[10][100];
		count = new int[11];
		
		cardStorage = new Card[100];
		
		this.wellName = wellName;
		// Card numbering continues from the last stroke recorded in the database.
		strokesLifetime = db.getLastStrokeNum()+1;
		currentCard = new Card(strokesLifetime);
		
		inclinometer = new AnalogIn(inclinometerChannel, 0, 100, 0, 100);
		loadCell = new AnalogIn(loadCellChannel, 0, 50000, 0, 50000);
		runCommand = new DigitalOut(runCommandChannel, 0);

	}
	
	/**
	 * Same setup as the live constructor, plus a Simulation built from simFileName, which
	 * eval(int) reads samples from.
	 */
	Well(String wellName, String simFileName, int inclinometerChannel, int loadCellChannel, int runCommandChannel){
		
		db = new Database();
		strokeSpeed = new Measurement("Stroke Speed", true, db, 0.5, 600);
		downholeGrossStroke = new Measurement("Downhole Gross Stroke", true, db, 0.5, 600);
		downholeNetStroke = new Measurement("Downhole Net Stroke", true, db, 0.5, 600);
		fluidLevel = new Measurement("Fluid Level", true, db, 10, 600);
		fluidLoad = new Measurement("Fluid Load", true, db, 20, 600);
		inflowRate = new Measurement("Inflow Rate", true, db, 0.5, 600);
		peakPolishedRodLoad = new Measurement("Peak PRL", true, db, 50, 600);
		minPolishedRodLoad = new Measurement("Min PRL", true, db, 50, 600);
		percentRun = new Measurement("Percent Run", true, db, 1, 600);
		polishedRodHP = new Measurement("Polished Rod HP", true, db, 0.25, 600);
		pumpHP = new Measurement("Pump HP", true, db, 0.25, 600);
		fluidProduced = new Measurement("Fluid Produced", true, db, 1, 600);
		oilProduced = new Measurement("Oil Produced", true, db, 1, 600);
		waterProduced = new Measurement("Water Produced", true, db, 1, 600);
		gasProduced = new Measurement("Gas Produced", true, db, 1, 600);
		pumpIntakePressure = new Measurement("Pump Intake Pressure", true, db, 5, 600);
		surfaceStrokeLength = new Measurement("Surface Stroke", true, db, 0.5, 1800);
		tubingMovement = new Measurement("Tubing Movement", true, db, 0.5, 600);
		
		c = new double[11];
		rodLength = new double[11];
		rodDiameter = new double[11];
		rodYM = new double[11];
		rodWeightPerFoot = new double[11];
		a = new double[11];
		area = new double[11];
		pressure = new double[11];
		buoyantForce = new double[11];
		stretch = new double[11];
		weightData = new double[11];
		annularForceData = new double[11];
		force = new double[11];
		alpha = new double[11];
		xOverA = new double[11];
		factor = new double[11];
		lagIndex = new int[11];
		lengthRequired = new int[11];
		centerPoint = new int[11];
		rodDepth = new double[11];
		rodWeightAir = new double[11];
		rodWeightFluid = new double[11];
		topPos = new double[10][100];
		topLoad = new double[10][100];
		count = new int[11];
		
		cardStorage = new Card[100];
		
		this.wellName = wellName;
		sim = new Simulation(simFileName);
		strokesLifetime = db.getLastStrokeNum()+1;
		currentCard = new Card(strokesLifetime);
		
		inclinometer = new AnalogIn(inclinometerChannel, 0, 100, 0, 100);
		loadCell = new AnalogIn(loadCellChannel, 0, 50000, 0, 50000);
		runCommand = new DigitalOut(runCommandChannel, 0);

	}

	public double getDt() {
		return dt;
	}

	public void setDt(double dt) {
		this.dt = dt;
	}

	public double getTubingHeadPressure() {
		return tubingHeadPressure;
	}

	public void setTubingHeadPressure(double tubingHeadPressure) {
		this.tubingHeadPressure = tubingHeadPressure;
	}

	public double getFluidGradient() {
		return fluidGradient;
	}

	public void setFluidGradient(double fluidGradient) {
		this.fluidGradient = fluidGradient;
	}

	public double getSbfriction() {
		return sbfriction;
	}

	public void setSbfriction(double sbfriction) {
		this.sbfriction = sbfriction;
	}

	public int getNumTapers() {
		return numTapers;
	}

	public void setNumTapers(int numTapers) {
		this.numTapers = numTapers;
	}

	public double getTubingAnchorDepth() {
		return tubingAnchorDepth;
	}

	public void setTubingAnchorDepth(double tubingAnchorDepth) {
		this.tubingAnchorDepth = tubingAnchorDepth;
	}

	public double getPumpDiameter() {
		return pumpDiameter;
	}

	public void setPumpDiameter(double pumpDiameter) {
		this.pumpDiameter = pumpDiameter;
		// Pump area is kept in step here, for example a diameter of 1.5 gives pi/4 * 2.25 = 1.767.
		this.pumpArea = Math.PI/4.0*Math.pow(pumpDiameter, 2);
	}

	public double getTubingID() {
		return tubingID;
	}

	public void setTubingID(double tubingID) {
		this.tubingID = tubingID;
		// Both tubing setters recompute the area from the current ID and OD, so after both are set
		// the result is right in either order: OD 2.875 and ID 2.441 give pi/4 * (8.266 - 5.958) =
		// 1.812.
		this.tubingCrossSectionalArea = Math.PI/4.0*(Math.pow(tubingOD,2)-Math.pow(this.tubingID,2));
	}

	public double getTubingOD() {
		return tubingOD;
	}

	public void setTubingOD(double tubingOD) {
		this.tubingOD = tubingOD;
		this.tubingCrossSectionalArea = Math.PI/4.0*(Math.pow(this.tubingOD,2)-Math.pow(tubingID,2));
	}

	/**
	 * Index i is the taper number, starting at 1; index 0 is the surface slot.
	 */
	public void setDampingFactor(int i, double c) {
		this.c[i] = c;
	}
	
	public double getDampingFactor(int i) {
		return this.c[i];
	}	
	
	public void setRodLength(int i, double rodLength) {
		this.rodLength[i] = rodLength;
	}
	
	public double getRodLength(int i) {
		return this.rodLength[i];
	}	
	
	public void setRodDiameter(int i, double rodDiameter) {
		this.rodDiameter[i] = rodDiameter;
	}
	
	public double getRodDiameter(int i) {
		return this.rodDiameter[i];
	}	
	
	/**
	 * Matches case-insensitively; any other material name leaves rodYM[i] unchanged, at 0 unless
	 * set before.
	 */
	public void setRodYM(int i, String material) {
		if (material.toLowerCase().equals("steel")) {
			this.rodYM[i] = YM_STEEL;
		} else if (material.toLowerCase().equals("fiberglass")) {
			this.rodYM[i] = YM_FIBERGLASS;
		}
	}
	
	public double getRodYM(int i) {
		return this.rodYM[i];
	}
	
	/**
	 * Works backwards from the stored modulus, so a taper whose material was never recognised
	 * reports "unknown".
	 */
	public String getRodMaterial(int i) {
		if (this.rodYM[i] == Well.YM_STEEL) {
			return "steel";
		} else if (this.rodYM[i] == Well.YM_FIBERGLASS) {
			return "fiberglass";
		} else {
			return "unknown";
		}
	}
	
	public double getFrictionEstimate() {
		return this.frictionEstimate;
	}
	
	public double getRodDepthTotal() {
		return this.rodDepthTotal;
	}
	
	public double getPumpArea() {
		return this.pumpArea;
	}
	
	public double getTubingCrossSectionalArea() {
		return this.tubingCrossSectionalArea;
	}
	
	public double getStructuralRating() {
		return this.structuralRating;
	}
	
	public void setStructuralRating(double structuralRating) {
		this.structuralRating = structuralRating;
	}
	
	public String getWellName() {
		return wellName;
	}
	
	public boolean isPermissiveOK() {
		return permissiveOK;
	}
	
	public int getRunStatus() {
		return runStatus;
	}
	
	public int getRunMode() {
		return runMode;
	}
	
	public double getCurrentSurfacePosition() {
		return currentSurfacePosition;
	}
	
	public double getCurrentSurfaceLoad() {
		return currentSurfaceLoad;
	}	
	
	public double getCurrentDownholePosition() {
		return currentDownholePosition;
	}
	
	public double getCurrentDownholeLoad() {
		return currentDownholeLoad;
	}
	
	public long getStartupStrokes() {
		return startupStrokes;
	}

	public void setStartupStrokes(long startupStrokes) {
		this.startupStrokes = startupStrokes;
	}
	
	public long getStrokesSinceStart() {
		return strokesSinceStart;
	}

	public long getStrokesToday() {
		return strokesToday;
	}
	
	public long getStrokesLifetime() {
		return strokesLifetime;
	}

	public int getDirection() {
		return direction;
	}
	
	public void setupFluidRatio(double oilRatio, double waterRatio, double gasRatio) {
		fluidOilRatio = oilRatio;
		fluidWaterRatio = waterRatio;
		fluidGasRatio = gasRatio;
	}
	
	/**
	 * Starts only from STOPPED with the permissive set; a call in any other state is ignored. The
	 * stroke count since start resets so the startup stroke count restarts.
	 */
	public void start(String initiator) {
		if (runStatus == RUNSTATUS_STOPPED && permissiveOK) {
			System.out.println("Starting " + wellName + " from " + initiator + "...");
			runStatus = RUNSTATUS_STARTING;
			strokesSinceStart = 0;
		}
	}
	
	/**
	 * Only STARTING or RUNNING can be stopped here; other states are left as they are.
	 */
	public void stop(String initiator) {
		if (runStatus == RUNSTATUS_STARTING || runStatus == RUNSTATUS_RUNNING) {
			System.out.println("Stopping " + wellName + " from " + initiator + "...");
			runStatus = RUNSTATUS_STOPPED;
		}
	}
	
	/**
	 * Sets the permissive on each call with no condition, and both eval methods call it before
	 * each sample.
	 */
	public void checkSafeties() {
		permissiveOK = true;
	}
	
	/**
	 * Diameter brackets include their upper edge, so steel 0.875 falls in (0.750, 0.875] and gives
	 * 2.224, while steel 1.0 gives 2.904. Steel above 2.0, fiberglass above 1.25, and any modulus
	 * other than the two constants all give 0.
	 */
	public static double lookupRodWeightPerFoot(double i_ym, double i_diam) {
		
		double wtPerFt;
	
		// weight per foot by diameter bracket
		if (i_ym == YM_STEEL) {
		if (i_diam <= 2.000 && i_diam > 1.750) {
			wtPerFt = 10.7;
		} else if	(i_diam <= 1.750 && i_diam > 1.650) {
			wtPerFt = 8.2;
		} else if	(i_diam <= 1.650 && i_diam > 1.500) {
			wtPerFt = 7.0;
		} else if	(i_diam <= 1.500 && i_diam > 1.375) {
			wtPerFt = 6.0;
		} else if	(i_diam <= 1.375 && i_diam > 1.125) {
			wtPerFt = 5.0;
			
		} else if	(i_diam <= 1.125 && i_diam > 1.000) {
			wtPerFt = 3.676;
			
		} else if	(i_diam <= 1.000 && i_diam > 0.875) {
			wtPerFt = 2.904;
			
		} else if	(i_diam <= 0.875 && i_diam > 0.750) {
			wtPerFt = 2.224;
			
		} else if	(i_diam <= 0.750 && i_diam > 0.625) {
			wtPerFt = 1.634;
			
		} else if	(i_diam <= 0.625 && i_diam > 0.500) {
			wtPerFt = 1.13;
			
		} else if	(i_diam <= 0.500) {
			wtPerFt = 0.72;
			
		} else {
			wtPerFt = 0;
		}
		
		} else if (i_ym == YM_FIBERGLASS) {
			if (i_diam <= 1.25 && i_diam > 1.125) {
				wtPerFt = 1.2879;
			} else if (i_diam <= 1.125 && i_diam > 1.000) {
				wtPerFt = 1.09;
			} else if (i_diam <= 1.000 && i_diam > 0.875) {
				wtPerFt = 0.8188;
			} else if (i_diam <= 0.875 && i_diam > 0.750) {
				wtPerFt = 0.6108;
			} else if (i_diam <= 0.750) {
				wtPerFt = 0.484;
			} else {
				wtPerFt = 0;
			}
		} else {
			wtPerFt = 0;
		}
		return wtPerFt;
	}
	
	/**
	 * Reads well settings and tapers from a JSON file; each key is optional and only overwrites
	 * the current value when present. Numbers must parse as Double, so an integer literal without
	 * a decimal point, which json-simple returns as Long, fails the (double) cast.
	 */
	public void parseJSONFile(String jsonFilename) {

		JSONParser parser = new JSONParser();

		try (FileReader reader = new FileReader(jsonFilename)) {

			JSONObject well = (JSONObject) parser.parse(reader);
			
			Object newDeltaT = well.get("deltaT");
            if (newDeltaT != null) {
            	this.setDt((double) newDeltaT);
            }
            
            Object newPumpDiameter = well.get("pumpDiameter");
            if (newPumpDiameter != null) {
            	this.setPumpDiameter((double) newPumpDiameter);
            }
            
            Object newFluidGradient = well.get("fluidGradient");
            if (newFluidGradient != null) {
            	this.setFluidGradient((double) newFluidGradient);
            }
            
            Object newTubingID = well.get("tubingID");
            if (newTubingID != null) {
            	this.setTubingID((double) newTubingID);
            }
            
            Object newTubingOD = well.get("tubingOD");
            if (newTubingOD != null) {
            	this.setTubingOD((double) newTubingOD);
            }
            
            Object newTubingAnchorDepth = well.get("tubingAnchorDepth");
            if (newTubingAnchorDepth != null) {
            	this.setTubingAnchorDepth((double) newTubingAnchorDepth);
            }
            
            Object newStructuralRating = well.get("structuralRating");
            if (newStructuralRating != null) {
            	this.setStructuralRating((double) newStructuralRating);
            }
            
            Object newStuffingBoxFriction = well.get("stuffingBoxFriction");
            if (newStuffingBoxFriction != null) {
            	this.setSbfriction((double) newStuffingBoxFriction);
            }
            
            Object newTubingHeadPressure = well.get("tubingHeadPressure");
            if (newTubingHeadPressure != null) {
            	this.setTubingHeadPressure((double) newTubingHeadPressure);
            }
			
			// The "tapers" array is required; its size becomes numTapers.
			JSONArray tapers = (JSONArray) well.get("tapers");
			this.setNumTapers(tapers.size());
			
			for(int i = 0; i < numTapers; i++ ) {
			
				// JSON element i goes to taper i+1 because index 0 of the taper arrays is the
				// surface slot.
				int currentTaperNum = i+1;
				JSONObject taperObj = (JSONObject) tapers.get(i);
				
	            Object newLength = taperObj.get("length");
	            if (newLength != null) {
	            	this.setRodLength(currentTaperNum, (double) newLength);
	            }
				
	            Object newDiameter = taperObj.get("diameter");
	            if (newDiameter != null) {
	            	this.setRodDiameter(currentTaperNum, (double) newDiameter);
	            }
	        	
	            Object newMaterial = taperObj.get("material");
	            if (newMaterial != null) {
	            	this.setRodYM(currentTaperNum, (String) newMaterial);
	            }
	            
	            Object newDampingFactor = taperObj.get("dampingFactor");
	            if (newDampingFactor != null) {
	            	this.setDampingFactor(currentTaperNum, (double) newDampingFactor);
	            }
			
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Recomputes the derived taper arrays so calc uses the values just loaded.
		this.updateTapers();
		
	}

	/**
	 * Prints the inputs and the derived values from updateTapers, so its numbers only mean
	 * something after that has run; the same renderer is reused for each taper's table.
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
		inputTable.addRow("Number of Tapers", getNumTapers());
		inputTable.addRule();
		inputTable.addRow("Buoyant Force Total", this.buoyantForceTotal);
		inputTable.addRow("Weight Data Total", this.weightDataTotal);
		inputTable.addRow("Annular Force Data Total", this.annularForceDataTotal);
		inputTable.addRow("Rod Depth Total", this.rodDepthTotal);
		inputTable.addRow("Rod Weight Air Total", this.rodWeightAirTotal);
		inputTable.addRow("Rod Weight Fluid Total", this.rodWeightFluidTotal);
		inputTable.addRule();
		
		V2_AsciiTableRenderer rend = new V2_AsciiTableRenderer();
		rend.setTheme(V2_E_TableThemes.UTF_LIGHT.get());
		rend.setWidth(new WidthAbsoluteEven(50));
		RenderedTable rt = rend.render(inputTable);
		System.out.println(rt);
		System.out.println();
		
		for(int i = 1; i <= numTapers; i++) {
			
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
			taperTable.addRow("a", this.a[i]);
			taperTable.addRow("Area", this.area[i]);
			taperTable.addRow("Pressure", this.pressure[i]);
			taperTable.addRow("Buoyant Force", this.buoyantForce[i]);
			taperTable.addRow("Stretch", this.stretch[i]);
			taperTable.addRow("WeightData", this.weightData[i]);
			taperTable.addRow("Annular Force Data", this.annularForceData[i]);
			taperTable.addRow("force", this.force[i]);
			taperTable.addRow("Alpha", this.alpha[i]);
			taperTable.addRow("xOverA", this.xOverA[i]);
			taperTable.addRow("Factor", this.factor[i]);
			taperTable.addRow("Lag Index", this.lagIndex[i]);
			taperTable.addRow("Length Required", this.lengthRequired[i]);
			taperTable.addRow("Center Point", this.centerPoint[i]);
			taperTable.addRow("Rod Depth", this.rodDepth[i]);
			taperTable.addRow("Rod Weight in Air", this.rodWeightAir[i]);
			taperTable.addRow("Rod Weight in Fluid", this.rodWeightFluid[i]);

			rend.setTheme(V2_E_TableThemes.UTF_LIGHT.get());
			rend.setWidth(new WidthAbsoluteEven(50));
			rt = rend.render(taperTable);
			System.out.println(rt);
			System.out.println();
		}
	}
	
	/**
	 * Fills the derived per-taper arrays and totals from rod length, diameter, modulus, dt, fluid
	 * gradient and tubing head pressure. Must run after those are set and before calc receives
	 * samples, since calc's window sizes come from lengthRequired.
	 */
	public void updateTapers() {
		
		nT1 = numTapers + 1;

		a[0] = 0;
		area[0] = 0;
		// The slot past the last taper is zero, so the last taper's buoyant force below is
		// -pressure * area of that taper.
		area[numTapers+1] = 0;
		buoyantForce[0] = 0;
		
		// Pressure builds down from the tubing head pressure.
		pressure[0] = tubingHeadPressure;
		
		stretch[0] = 0;
		weightData[0] = 0;
		annularForceData[0] = 0;
		force[0] = 0;
		alpha[0] = 0;
		xOverA[0] = 0;
		factor[0] = 0;
		lagIndex[0] = 0;
		lengthRequired[0] = 0;
		centerPoint[0] = 0;
		rodDepth[0] = 0;
		rodWeightAir[0] = 0;
		rodWeightFluid[0] = 0;
		
		buoyantForceTotal = 0;
		
		weightDataTotal = 0;
		
		annularForceDataTotal = 0;
		
		rodDepthTotal = 0;
		
		rodWeightAirTotal = 0;
		
		rodWeightFluidTotal = 0;
		
		// fill in rod weight per foot
		for (int i = 1; i < nT1; i++) {
			rodWeightPerFoot[i] = lookupRodWeightPerFoot(rodYM[i], rodDiameter[i]);
		}
		
		// fill in area of each taper, in^2
		for (int area_i = 1; area_i < nT1; area_i++) {
			area[area_i] = Math.PI/4.0*Math.pow(rodDiameter[area_i], 2);
		}
		
		// fill in physical properties of each taper
		for (int i = 1; i < nT1; i++) {
			// For steel 0.875: area 0.6013 and weight 2.224 give 1000 * sqrt(32.2 * 30.5 * 0.6013
			// / 2.224), about 16,295.
			a[i] = 1000.0*Math.sqrt(32.2*rodYM[i]*area[i]/rodWeightPerFoot[i]); // wave speed in the taper, ft/s
			rodDepth[i] = rodDepth[i-1] + rodLength[i]; // total depth of each taper, ft
			// For example, head pressure 100 and gradient 0.433 over a 1000 ft taper give 533 at
			// its bottom.
			pressure[i] = pressure[i-1] + fluidGradient*rodLength[i]; // pressure at taper
			// Uses the change in area to the next taper down, so it is negative where the rod
			// steps down in size.
			buoyantForce[i] = pressure[i]*(area[i+1] - area[i]); // buoyant force at the top of the next taper, lb
			rodWeightAir[i] = rodWeightPerFoot[i]*rodLength[i]; // rod weight of each taper, lb
			rodWeightFluid[i] = rodWeightAir[i] + buoyantForce[i]; // total weight of each taper, lb
		}
		
		// weightData[j] sums the air weight of every taper below j; annularForceData[j] sums the
		// negated buoyant forces from j down to the second-to-last taper.
		for (int j = 1; j < nT1; j++) {
			weightData[j] = 0;
			annularForceData[j] = 0;
			for (int k = j+1; k < nT1; k++) {
				weightData[j] += rodWeightAir[k];
			}
			
			for (int l = j; l < numTapers; l++) {
				// Since annular force is down, it's negative
				annularForceData[j] += -buoyantForce[l];
			}
			
			// Force from the pump pressure on the last taper's area, plus the rod weight below,
			// minus the annular force data.
			force[j] = -area[numTapers]*pressure[numTapers] + weightData[j] - annularForceData[j];
			
			// Strain at the top of taper j: the load it carries divided by E*A, with E in psi.
			alpha[j] = (force[j] + rodWeightAir[j])/(rodYM[j]*Math.pow(10,6)*area[j]);
			// Stretch accumulates from the taper above: the strain over the length, less the
			// self-weight term w*L^2/(2*E*A).
			stretch[j] = stretch[j-1] + alpha[j]*rodLength[j] - rodWeightPerFoot[j]*Math.pow(rodLength[j],2)/(2*rodYM[j]*Math.pow(10,6)*area[j]);
		}
		
		// Example: length 1000, wave speed 16,295 and dt 0.01 give xOverA 0.06137, lagIndex 6,
		// factor (0.06137 - 0.06)/0.01 = 0.137, centerPoint 8 and lengthRequired 15.
		for (int m = 1; m < nT1; m++) {
			// time for a wave to travel the taper
			xOverA[m] = rodLength[m]/a[m];
			
			// whole time steps for a wave to travel the taper
			lagIndex[m] = (int) (rodLength[m]/(a[m]*dt));
			// residual factor
			factor[m] = (xOverA[m] - lagIndex[m]*dt)/dt;
			// With this center, position and load read indexes from centerPoint - lagIndex - 1 = 1
			// up to centerPoint + lagIndex + 1 = lengthRequired, which is the full window.
			centerPoint[m] = lagIndex[m] + 2;
			
			lengthRequired[m] = 2*(lagIndex[m]+1) + 1;
		}
		
		// sum totals over all tapers
		for (int t = 0; t < nT1; t++) {
			buoyantForceTotal += buoyantForce[t];
			
			rodWeightAirTotal += rodWeightAir[t];
			rodWeightFluidTotal += rodWeightFluid[t];
			
			rodDepthTotal += rodLength[t];
			
			annularForceDataTotal += annularForceData[t];
			weightDataTotal += weightData[t];
		}
		
		theoreticalMaxFluidLoad = fluidGradient * rodDepthTotal * pumpArea; 
		// For example, a 5000 ft rod string gives a friction estimate of 500.
		frictionEstimate = 0.1*rodDepthTotal;
		
	}
	
	/**
	 * Computes the position at the bottom of taper p from that taper's top history. It also sets
	 * loadBefore, loadAfter, positionBefore and positionAfter, which load(p) reads. For a given
	 * taper and sample, position(p) must therefore run before load(p); calc keeps that order in
	 * both branches.
	 */
	private double position(int p) {
		// Cleared so values from an earlier taper never carry into this one.
		loadBefore = 0;
		loadAfter = 0;
		positionBefore = 0;
		positionAfter= 0;
		
		double a1 = a[p]; // wave speed of taper p
		double cd = c[p]; // damping coefficient of taper p
		double fact = factor[p]; // residual factor for taper p
		double rodLengthp = this.rodLength[p];
		int lagInd = lagIndex[p];
		double Y1 = rodYM[p] * Math.pow(10,6); // rodYM is stored in units of 10^6 psi
		double A1 = area[p]; // cross-sectional area of taper p
		int centerOfArray = centerPoint[p];
		// The two window samples used, lagIndex steps either side of the center.
		int iBefore = centerOfArray - lagInd;
		int iAfter = centerOfArray + lagInd;
		
		double pumpPOS = 0;
		
		// Uses the fundamental solution (not based on new q)
		pumpPOS = Math.exp(cd*rodLengthp/(2*a1))*(topPos[p][iAfter] + fact*(topPos[p][iAfter+1]-topPos[p][iAfter]));
		pumpPOS += Math.exp(-(cd*rodLengthp)/(2*a1))*(topPos[p][iBefore] + fact*(topPos[p][iBefore-1]-topPos[p][iBefore]));
		pumpPOS /= 2;
		
		// Fundamental solution integral, not based on new q
		double insideIntegral = 0;
		
		// Trapezoid rule over the load window: interior samples get weight dt and the two end
		// samples 0.5*dt, each damped by exp(-c*k*dt/2) for its offset k.
		for (int q = 1; q < 2*lagInd; q++) {
			insideIntegral += dt*(1/(Y1*A1))*( Math.exp(-(cd*(lagInd-q)*dt)/(2)) * topLoad[p][iBefore + q] );
		}
		insideIntegral += 0.5*dt*(1/(Y1*A1))*( Math.exp(-(cd*(lagInd)*dt)/(2)) * topLoad[p][iBefore] + Math.exp(-(cd*(-lagInd)*dt)/(2)) * topLoad[p][iAfter] );
		
		// Factors
		loadBefore = Math.exp(-(cd*(lagInd)*dt)/(2)) * topLoad[p][iBefore] + fact*( Math.exp(-(cd*(lagInd+1)*dt)/(2)) * topLoad[p][iBefore-1] - Math.exp(-(cd*(lagInd)*dt)/(2)) * topLoad[p][iBefore] );
		loadAfter = Math.exp(-(cd*(-lagInd)*dt)/(2)) * topLoad[p][iAfter] + fact*( Math.exp(-(cd*(-lagInd-1)*dt)/(2)) * topLoad[p][iAfter+1] - Math.exp(-(cd*(-lagInd)*dt)/(2)) * topLoad[p][iAfter] );
		
		// Fundamental solution integral in 2 parts
		insideIntegral += 0.5*fact*dt*(1/(Y1*A1))*( loadBefore + Math.exp(-(cd*(lagInd)*dt)/(2)) * topLoad[p][iBefore] );
		insideIntegral += 0.5*fact*dt*(1/(Y1*A1))*( loadAfter + Math.exp(-(cd*(-lagInd)*dt)/(2)) * topLoad[p][iAfter] );
		insideIntegral = 0.5*a1*insideIntegral; // multiply the time integral by a/2
		pumpPOS += insideIntegral;
		
		// Reset
		insideIntegral = 0;
		
		// New q integral
		for (int r = 1; r < 2*lagInd; r++) {
			// The same trapezoid scheme applied to the top positions; the result is scaled below
			// by -(c*L/4)*(c/(2a)).
			insideIntegral += dt*( Math.exp(-(cd*(lagInd-r)*dt)/(2)) * topPos[p][iBefore + r] );
		}
		insideIntegral += 0.5*dt*( Math.exp(-(cd*(lagInd)*dt)/(2)) * topPos[p][iBefore] + Math.exp(-(cd*(-lagInd)*dt)/(2)) * topPos[p][iAfter] );
		
		positionBefore = Math.exp(-(cd*(lagInd)*dt)/(2)) * topPos[p][iBefore] + fact*( Math.exp(-(cd*(lagInd+1)*dt)/(2)) * topPos[p][iBefore-1] - Math.exp(-(cd*(lagInd)*dt)/(2)) * topPos[p][iBefore] );
		positionAfter = Math.exp(-(cd*(-lagInd)*dt)/(2)) * topPos[p][iAfter] + fact*( Math.exp(-(cd*(-lagInd-1)*dt)/(2)) * topPos[p][iAfter+1] - Math.exp(-(cd*(-lagInd)*dt)/(2)) * topPos[p][iAfter] );
		
		// Same as factor part of the fundamental solution, applied to positions
		insideIntegral += 0.5*fact*dt*( positionBefore + Math.exp(-(cd*(lagInd)*dt)/(2)) * topPos[p][iBefore] );
		insideIntegral += 0.5*fact*dt*( positionAfter + Math.exp(-(cd*(-lagInd)*dt)/(2)) * topPos[p][iAfter] );
		insideIntegral = - (cd*rodLengthp/(4))*(0.5*(cd/(2*a1))) * insideIntegral;
		
		pumpPOS += insideIntegral;
		return pumpPOS;
	}
	
	/**
	 * Computes the load at the bottom of taper s from the same window, using loadBefore,
	 * loadAfter, positionBefore and positionAfter left by position(s).
	 */
	private double load(int s) {
		
		double a1 = a[s]; // wave speed of taper s
		double cd = c[s]; // damping coefficient of taper s
		double rodLengths = this.rodLength[s];
		int lagInd = lagIndex[s];
		double Y1 = rodYM[s] * Math.pow(10,6); // rodYM contains the value needed, but need to multiply that value by 10^6 to give Young's Modulus in psi
		double A1 = area[s]; // cross-sectional area of taper s
		int centerOfArray = centerPoint[s];
		int iBefore = centerOfArray - lagInd;
		int iAfter = centerOfArray + lagInd;

		double pumpLOAD = 0;
		// Uses the fundamental solution (based on new q)
		pumpLOAD = 0.5*(a1/(Y1*A1))*(1/a1)*(loadBefore + loadAfter);
		// Back substitution term
		pumpLOAD += -(cd*rodLengths/(4))*(0.5*(cd/(2*a1)))*(1/a1)*(positionBefore+positionAfter);
		
		// First part of solution
		double firstPart = 0;
		
		// Central differences of position around each window edge, giving speeds in ft/s; they
		// need the samples at iAfter+1 and iBefore-1, which the window holds.
		double pointAfter = (topPos[s][iAfter+1] - topPos[s][iAfter-1])/(2*dt);
		double pointBefore = (topPos[s][iBefore+1] - topPos[s][iBefore-1])/(2*dt);
		
		firstPart = (Math.exp(cd*rodLengths/(2*a1))*(pointAfter) - Math.exp(-(cd*rodLengths)/(2*a1))*(pointBefore))/(2*a1);
		firstPart += (cd*Math.exp(cd*rodLengths/(2*a1))*topPos[s][iAfter] - cd*Math.exp(-cd*rodLengths/(2*a1))*topPos[s][iBefore])/(4*a1);
		
		pumpLOAD = Y1*A1*(firstPart + pumpLOAD);
		
		return pumpLOAD;
	}

	/**
	 * Pushes one surface sample into taper 1's window, then passes output down the tapers. A taper
	 * runs only after the one above it ran on the same sample, so the first GOOD result arrives
	 * after the sum of the lengthRequired values minus (numTapers - 1) samples, for example sample
	 * 15 with one taper of lengthRequired 15.
	 */
	private LPStatus calc(double sPosition, double sLoad) {

		boolean useShift = false;
		
		int loadMult = 1;

		int j, ii, jj;
		
		int tapersAllowed = 1;

		// Roll the previous data of the top taper back by one
		for (ii = 1; ii < lengthRequired[1]+1; ii++) {
			topPos[1][ii-1] = topPos[1][ii];
			topLoad[1][ii-1] = topLoad[1][ii];
		}
		
		double dPosition = 0;
		double dLoad = 0;
		
		int status = BAD_STATUS;
		
		// Stored in feet with the sign flipped; the output converts back with -12.
		topPos[1][lengthRequired[1]] = -(sPosition/12); // Change to ft
		
		// Rod fluid weight is removed from the measured load, and friction is taken off while
		// rising and added while falling: load 12000, rod weight 8000 and friction 100 give 3900
		// rising and 4100 falling.
		if (sPosition > sPositionPrevious) {
			// Pumping up so subtract
			topLoad[1][lengthRequired[1]] = loadMult*(sLoad - rodWeightFluidTotal) - sbfriction;
		} else {
			// Pumping down so add
			topLoad[1][lengthRequired[1]] = loadMult*(sLoad - rodWeightFluidTotal) + sbfriction;
		}
		sPositionPrevious = sPosition;
		
		// cycle through all of the taper
		for (j = 1; j <= tapersAllowed; j++) {
			// Once full, the counter stays at lengthRequired - 1 after each decrement, so this
			// taper fires on every later sample.
			count[j] = count[j] + 1;
			// see if we have reached our length required
			if (count[j] >= lengthRequired[j]) {
				
				// feed the bottom of this taper into the top of the next one,
				// or output the downhole values on the last taper
				if ((j+1) <= numTapers) {
					
					// Roll the values for the next taper back by one
					for (jj = 2; jj < (lengthRequired[j+1]+1); jj++) {
						topPos[j+1][jj-1] = topPos[j+1][jj];
						topLoad[j+1][jj-1] = topLoad[j+1][jj];
					}
					
					// Put the newest updated value in the last point of the array
					topPos[j+1][lengthRequired[j+1]] = position(j);
					topLoad[j+1][lengthRequired[j+1]] = load(j);
					
				// output displacement on taper numTapers
				} else {
					if (useShift) {
						dPosition = -12*(position(j) + stretch[numTapers]);
					} else {
						dPosition = -12*position(j);
					}
					
					// Adds back the last taper's force so the output is absolute rather than
					// relative to the rod weight taken off at the top.
					dLoad = load(j) + force[numTapers];
					
					status = GOOD_STATUS;
				}
				
				// Decrement count
				count[j] = count[j] - 1;
				
				// Allow higher taper numbers and calculations when count[j] reaches length required
				tapersAllowed++;
				if (tapersAllowed > numTapers) {
					tapersAllowed = numTapers;
				}
			}
		}
		

		
		return new LPStatus(dPosition, dLoad, status);
	}
	
	/**
	 * Live path: reads both channels and runs calc. Unlike eval(int), it does not update the
	 * current downhole fields, the Measurement trackers or the run output.
	 */
	public void eval(){

		checkSafeties();
					
		currentSurfacePosition = this.inclinometer.readScaled();
		currentSurfaceLoad = this.loadCell.readScaled();
		LPStatus lastPoint = calc(currentSurfacePosition, currentSurfaceLoad);
		
		// Samples are still fed to calc while stopped so the taper windows stay filled; only card
		// recording depends on run status.
		if (runStatus == RUNSTATUS_STARTING || runStatus == RUNSTATUS_RUNNING) {
			if (lastPoint.getStatus() == GOOD_STATUS) {
				currentCard.setSurfacePosition(pointCounter, currentSurfacePosition);
				currentCard.setSurfaceLoad(pointCounter, currentSurfaceLoad);
				currentCard.setDownholePosition(pointCounter, lastPoint.getPosition());
				// pointCounter still advances on samples with BAD status, so those slots in the
				// card are left as they were.
				currentCard.setDownholeLoad(pointCounter, lastPoint.getLoad());	
			}
						
    		// Direction keeps its last value when the two inclinometer history readings are equal.
    		if (this.inclinometer.getHistory(0) > this.inclinometer.getHistory(1)) {
    			direction = DIRECTION_UP;
    		} else if (this.inclinometer.getHistory(0) < this.inclinometer.getHistory(1)) {
    			direction = DIRECTION_DOWN;
    		}
    		
        	// A down-to-up turn closes the card; the turning sample has already been stored, so a
        	// turn at pointCounter 250 gives a card of 251 points.
        	if (this.direction == DIRECTION_UP && this.lastDirection == DIRECTION_DOWN && pointCounter > 0) {
        		currentCard.setNumPointsUsed(pointCounter+1); // End of stroke
        		currentCard.calcStrokeData(150, fluidGradient, rodDepthTotal, tubingAnchorDepth, tubingCrossSectionalArea, pumpArea, frictionEstimate, structuralRating, fluidWaterRatio, fluidOilRatio, fluidGasRatio);
        		// Shifts the history so the new card can take slot 0.
        		for (int j = 98; j >= 0; j--) {
        			cardStorage[j+1] = cardStorage[j];
        		}
        		cardStorage[0] = currentCard;
        		currentCard.printCard("none", true);
        		System.out.println("Cards in DB: " + db.newCard(currentCard));
        		strokesSinceStart++;
        		strokesToday++;
        		strokesLifetime++;
        		currentCard = new Card(strokesLifetime);
        		pointCounter = -1;
        		
        		// STARTING becomes RUNNING once more strokes than startupStrokes have closed; a
        		// RUNNING well stays RUNNING.
        		if (strokesSinceStart > startupStrokes) {
        			runStatus = RUNSTATUS_RUNNING;
        		}
        	}
        	lastDirection = direction;
        	pointCounter++;
		}
	}
	
	/**
	 * Closes currentCard for the simulation path: computes stroke data, stores and prints the
	 * card, counts the stroke, feeds each result into its Measurement, prints the totals and
	 * starts a new card.
	 */
	public void endOfStroke() {
		currentCard.setNumPointsUsed(pointCounter+1); // End of stroke
		currentCard.calcStrokeData(150, fluidGradient, rodDepthTotal, tubingAnchorDepth, tubingCrossSectionalArea, pumpArea, frictionEstimate, structuralRating, fluidWaterRatio, fluidOilRatio, fluidGasRatio);
		for (int j = 98; j >= 0; j--) {
			cardStorage[j+1] = cardStorage[j];
		}
		cardStorage[0] = currentCard;
		currentCard.printCard("csv", true);
		strokesSinceStart++;
		strokesToday++;
		strokesLifetime++;
		
		// Each tracker is updated from the card just computed, before currentCard is replaced
		// below.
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
		
		// The new card takes the stroke number already advanced above.
		currentCard = new Card(strokesLifetime);
		pointCounter = -1;
		if (strokesSinceStart > startupStrokes) {
			runStatus = RUNSTATUS_RUNNING;
		}
	}
	
	/**
	 * Simulation path: takes sample simPoint from sim in place of live readings, so it needs the
	 * constructor that builds sim.
	 */
	public void eval(int simPoint){

		checkSafeties();
					
		currentSurfacePosition = inclinometer.readScaledSim(sim.getPositionAtIndex(simPoint));
		currentSurfaceLoad = loadCell.readScaledSim(sim.getLoadAtIndex(simPoint));
		LPStatus lastPoint = calc(currentSurfacePosition, currentSurfaceLoad);
		
		// The current downhole values keep their last good result while calc returns BAD.
		if (lastPoint.getStatus() == GOOD_STATUS) {
			currentDownholePosition = lastPoint.getPosition();
			currentDownholeLoad = lastPoint.getLoad();	
		}
		
		if (runStatus == RUNSTATUS_STARTING || runStatus == RUNSTATUS_RUNNING) {
			if (lastPoint.getStatus() == GOOD_STATUS) {
				currentCard.setSurfacePosition(pointCounter, currentSurfacePosition);
				currentCard.setSurfaceLoad(pointCounter, currentSurfaceLoad);
				currentCard.setDownholePosition(pointCounter, currentDownholePosition);
				currentCard.setDownholeLoad(pointCounter, currentDownholeLoad);	
			}
						
    		if (inclinometer.getHistory(0) > inclinometer.getHistory(1)) {
    			direction = DIRECTION_UP;
    		} else if (inclinometer.getHistory(0) < inclinometer.getHistory(1)) {
    			direction = DIRECTION_DOWN;
    		}
        	if (direction == DIRECTION_UP && lastDirection == DIRECTION_DOWN && pointCounter > 0) {
        		endOfStroke();
        	}
        	lastDirection = direction;
        	pointCounter++;
		}
		
		// The run output follows the run status on every sample: on for STARTING or RUNNING, off
		// otherwise.
		if (runStatus == RUNSTATUS_RUNNING || runStatus == RUNSTATUS_STARTING) {
			runCommand.write(1);
		} else {
			runCommand.write(0);
		}
	}
	
	/**
	 * Prints each tracker's average and total in one table 100 wide.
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
	
	/**
	 * Drives the run output to 0 outside the per-sample writes in eval(int).
	 */
	public void allOutputsOff() {
		runCommand.write(0, true);
	}
	
	/**
	 * Takes the JSON well file as args[0] and the simulation file as args[1], and replays each
	 * simulation point once.
	 */
	public static void main(String[] args) throws InterruptedException {
		
		// Channel numbers do not affect the samples here, since eval(int) takes its values from
		// the simulation.
		Well thisWell = new Well("Barney", args[1], 99, 99, 99);
		
		thisWell.parseJSONFile(args[0]);
		thisWell.printTapers();
		// Start needs the permissive, so it is set before start is called.
		thisWell.checkSafeties();
		thisWell.start("main");
		// For example, dt 0.0125 gives a 12 ms sleep, since the cast truncates the milliseconds.
		for (int i = 0; i < thisWell.sim.getNumPoints(); i++) {
			thisWell.eval(i);
			// Card takes its stroke speed from the wall clock, so the samples are paced by deltaT.
			Thread.sleep((long) (thisWell.getDt() * 1000));
		}
		
	}
}
