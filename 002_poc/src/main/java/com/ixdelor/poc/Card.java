/*
 * Holds one pump stroke's sampled surface and downhole position/load traces in fixed-size parallel
 * arrays, then derives stroke metrics from them. Callers fill the arrays through the indexed
 * setters, set the used point count, and call calcStrokeData with well and fluid parameters. That
 * call finds the trace extremes, slices each card across its position range to integrate
 * horsepower and locate the downhole corners, and then computes stroke lengths, fillage, fluid
 * volumes, intake pressure, fluid level, tubing movement and structural loading. printCard then
 * writes the points as a table or CSV and can add a summary table of the derived values.
 */
package com.ixdelor.poc;

import de.vandermeer.asciitable.v2.RenderedTable;
import de.vandermeer.asciitable.v2.V2_AsciiTable;
import de.vandermeer.asciitable.v2.render.V2_AsciiTableRenderer;
import de.vandermeer.asciitable.v2.render.WidthAbsoluteEven;
import de.vandermeer.asciitable.v2.themes.V2_E_TableThemes;

public class Card {
    
    /**
     * Declared before the arrays so it already holds 1500 when their initializers run, fixing
     * every trace's capacity at 1500 samples.
     */
    private int maxPoints = 1500;
    
    /**
     * The four arrays are parallel: index i in each belongs to the same sample, and only indexes
     * below numPointsUsed are read.
     */
    private double[] surfacePosition = new double[maxPoints]; 
    private double[] downholePosition = new double[maxPoints]; 
    private double[] surfaceLoad = new double[maxPoints];
    private double[] downholeLoad = new double[maxPoints];
    
    /**
     * Bounds every scan, loop and export of the arrays; it must not exceed 1500.
     */
    private int numPointsUsed;
    private long strokeNumber;
    private LPPair surfacePositionMax;
    private LPPair surfacePositionMin;
    private LPPair surfaceLoadMax;
    private LPPair surfaceLoadMin;
    private LPPair downholePositionMax;
    private LPPair downholePositionMin;
    
    private LPPair downholeLoadMax;
    private LPPair downholeLoadMin;
    
    /**
     * Downhole points found by calcStrokeData's slice loop that lie farthest from the diagonal
     * through the downhole extremes; they stay null until that loop records a positive distance.
     */
    private LPPair topCorner;
    private LPPair bottomCorner;
    
    private double surfaceStrokeLength;
    private double downholeNetStrokeLength;
    private double downholeGrossStrokeLength;
    private double downholeAdjustedGrossStrokeLength;
    private double downholeLoadSpan;

    private double fluidLoad;
    private double pumpIntakePressure;
    private double fluidLevel;
    private double fillageEstimated;
    private double fillageCalculated;
    private double tubingMovement;
    private double strokeSpeed;
    private double structuralLoading;

    private double polishedRodHorsepower;
    private double pumpHorsepower;
    
    private double fluidBBLMoved;
    private double waterBBLMoved;
    private double oilBBLMoved;
    private double gasMCFMoved;
    
    /**
     * Taken at construction and used only by calculateSPM, so the time between creating the card
     * and calculating it counts as one stroke.
     */
    private long strokeStartTime;

    
    Card(long strokeNumber) {
        this.strokeNumber = strokeNumber;
        this.strokeStartTime = System.currentTimeMillis();
    }
    
    // Surface position setter
    public void setSurfacePosition(int i, double position) {
        // i must lie in 0..1499, or the array store throws ArrayIndexOutOfBoundsException.
        surfacePosition[i] = position; 
    }

    // Downhole position setter
    public void setDownholePosition(int i, double position) {
        downholePosition[i] = position; 
    }
    
    // Surface load setter
    public void setSurfaceLoad(int i, double load) {
        surfaceLoad[i] = load; 
    }

    // Downhole load setter
    public void setDownholeLoad(int i, double load) {
        downholeLoad[i] = load; 
    }

    /**
     * Returns the backing array itself, not a copy, so writes through the result change this
     * card's data.
     */
    public double[] getSurfacePosition() {
        return surfacePosition;
    }
    
    public double[] getDownholePosition() {
        return downholePosition;
    }
    
    public double[] getSurfaceLoad() {
        return surfaceLoad;
    }
    
    public double[] getDownholeLoad() {
        return downholeLoad;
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
    
    /**
     * Must be set to the number of filled samples before calcStrokeData or printCard, since both
     * read only that many entries.
     */
    public void setNumPointsUsed(int numPointsUsed) {
        this.numPointsUsed = numPointsUsed;
    }
    
    private void calculateSPM() {
        long now = System.currentTimeMillis();
        // Strokes per minute from the elapsed milliseconds, e.g. 6000 ms since construction gives
        // 60000 / 6000 = 10.
        strokeSpeed = 60000.0 / (now - strokeStartTime);
    }
    
    // This function interpolates
    private static double lineResolve(double x1, double x2, double y1, double y2, double xTest) {
        // Linear interpolation through (x1,y1) and (x2,y2): for (0,10) and (4,30) with xTest 1,
        // slope 5 and intercept 10 give 15. Callers only pass segments whose x values straddle the
        // target, so x1 and x2 differ.
        double line_m = (y2-y1)/(x2-x1);
        double line_b = y1 - (line_m * x1);
        return (line_m * xTest) + line_b;
    }
    
    private static LPPair positionMax(double[] positionArr, double[] loadArr, int arrSize) {
        // Returns the largest position and the load at the last index holding that position, since
        // the load is rewritten whenever the running maximum equals the current sample. With
        // arrSize 0 it returns the first position and Double.MIN_VALUE.
        double maxPos = positionArr[0];
        double loadAtMaxP = Double.MIN_VALUE;
        for (int i = 0; i < arrSize; i++) {
            maxPos = Math.max(maxPos, positionArr[i]);
            if (maxPos == positionArr[i]) {
                loadAtMaxP = loadArr[i];
            }
        }
        return new LPPair( maxPos, loadAtMaxP );
    }
    
    private static LPPair positionMin(double[] positionArr, double[] loadArr, int arrSize) {
        // Mirror of positionMax: smallest position and the load at its last occurrence; arrSize 0
        // yields the first position and Double.MAX_VALUE.
        double minPos = positionArr[0];
        double loadAtMinP = Double.MAX_VALUE;
        for (int i = 0; i < arrSize; i++) {
            minPos = Math.min(minPos, positionArr[i]);
            if (minPos == positionArr[i]) {
                loadAtMinP = loadArr[i];
            }
        }
        return new LPPair( minPos, loadAtMinP );
    }
    
    private static LPPair loadMax(double[] positionArr, double[] loadArr, int arrSize) {
        // Returns the largest load and the position at its last occurrence, with position first
        // and load second in the pair, like the other helpers.
        double maxLoad = loadArr[0];
        double posAtMaxL = Double.MIN_VALUE;
        for (int i = 0; i < arrSize; i++) {
            maxLoad = Math.max(maxLoad, loadArr[i]);
            if (maxLoad == loadArr[i]) {
                posAtMaxL = positionArr[i];
            }
        }
        return new LPPair( posAtMaxL, maxLoad );
    }
    
    private static LPPair loadMin(double[] positionArr, double[] loadArr, int arrSize) {
        // Mirror of loadMax for the smallest load.
        double minLoad = loadArr[0];
        double posAtMinL = Double.MAX_VALUE;
        for (int i = 0; i < arrSize; i++) {
            minLoad = Math.min(minLoad, loadArr[i]);
            if (minLoad == loadArr[i]) {
                posAtMinL = positionArr[i];
            }
        }
        return new LPPair( posAtMinL, minLoad );
    }
    
    private double distanceToLine(double pos, double load) {
        double x1 = downholePositionMin.getPosition();
        double x2 = downholePositionMax.getPosition();
        double y1 = downholeLoadMin.getLoad();
        double y2 = downholeLoadMax.getLoad();
        // Perpendicular distance from (pos, load) to the line through (min position, min load) and
        // (max position, max load), so the extreme fields must already be set by calcStrokeData.
        return Math.abs((y2-y1)*pos-(x2-x1)*load+x2*y1-y2*x1)/Math.sqrt(Math.pow((y2-y1),2)+Math.pow((x2-x1),2));
    }

    
    /**
     * Processes and calculates data based on a given Card's properties
     */
    void calcStrokeData(int numSlices, double fluidGradient, double rodDepth, 
                        double anchorDepth, double tubingCSA, double pumpArea, 
                        double frictionEstimate, double structuralRating, 
                        double waterBBLRatio, double oilBBLRatio, double gasMCFRatio) {

        // Runs first because strokeSpeed scales both horsepower sums in the slice loop below.
        calculateSPM();
        
        // Each of the eight extremes scans the first numPointsUsed samples; the downhole ones also
        // feed distanceToLine.
        surfacePositionMax = positionMax(surfacePosition, surfaceLoad, numPointsUsed);
        surfaceLoadMax = loadMax(surfacePosition, surfaceLoad, numPointsUsed);
        surfacePositionMin = positionMin(surfacePosition, surfaceLoad, numPointsUsed);
        surfaceLoadMin = loadMin(surfacePosition, surfaceLoad, numPointsUsed);
        
        downholePositionMax = positionMax(downholePosition, downholeLoad, numPointsUsed);
        downholeLoadMax = loadMax(downholePosition, downholeLoad, numPointsUsed);
        downholePositionMin = positionMin(downholePosition, downholeLoad, numPointsUsed);
        downholeLoadMin = loadMin(downholePosition, downholeLoad, numPointsUsed);
        
        surfaceStrokeLength = surfacePositionMax.getPosition() - surfacePositionMin.getPosition();
        downholeGrossStrokeLength = downholePositionMax.getPosition() - downholePositionMin.getPosition();
        downholeLoadSpan = downholeLoadMax.getLoad() - downholeLoadMin.getLoad();

        // Slice widths split each position range into numSlices equal steps; numSlices of 0 makes
        // them infinite.
        double dxSurf = (surfacePositionMax.getPosition() - surfacePositionMin.getPosition()) / numSlices;
        double dxDown = (downholePositionMax.getPosition() - downholePositionMin.getPosition()) / numSlices;


        double suPosTarget;
        double dhPosTarget; 
        double suLoadAtTargetTop; 
        double suLoadAtTargetBottom; 
        double dhLoadAtTargetTop;
        double dhLoadAtTargetBottom;
        double dhDistanceTop;
        double dhDistanceBottom;
        // Reset because the slice loop adds to these fields, so a second call would otherwise
        // build on the previous totals.
        pumpHorsepower = 0;
        polishedRodHorsepower = 0;
        
        // Starting at 0 means a corner is recorded only for a strictly positive distance from the
        // diagonal.
        dhDistanceTop = dhDistanceBottom = 0;
        
        // Targets run from min + dx up to exactly the max position; for a range 0..100 with 4
        // slices they are 25, 50, 75, 100.
        for (int i = 1; i < numSlices+1; i++) {
            suPosTarget = surfacePositionMin.getPosition() + i * dxSurf;
            dhPosTarget = downholePositionMin.getPosition() + i * dxDown;
            
            // Zeroed per slice so that a target no segment crosses adds 0 for that trace instead
            // of a load from the previous slice.
            suLoadAtTargetTop = suLoadAtTargetBottom = dhLoadAtTargetTop = dhLoadAtTargetBottom = 0;
            
            // Every consecutive pair is tested. When several segments match, the last match wins.
            // "Top" is a segment crossing the target upward; "bottom" is one crossing it downward,
            // where the second point may equal it.
            for (int j = 0; j < numPointsUsed-1; j++) {
                if (downholePosition[j] <= dhPosTarget && downholePosition[j+1] > dhPosTarget) {
                    dhLoadAtTargetTop = lineResolve(downholePosition[j], 
                                                    downholePosition[j+1], 
                                                    downholeLoad[j], 
                                                    downholeLoad[j+1], 
                                                    dhPosTarget); 
                }
                
                if (downholePosition[j] > dhPosTarget && downholePosition[j+1] <= dhPosTarget) {
                    dhLoadAtTargetBottom = lineResolve(downholePosition[j], 
                                                       downholePosition[j+1], 
                                                       downholeLoad[j], 
                                                       downholeLoad[j+1], 
                                                       dhPosTarget);
                }         
                
                
                if (surfacePosition[j] <= suPosTarget && surfacePosition[j+1] > suPosTarget) {
                    suLoadAtTargetTop = lineResolve(surfacePosition[j], 
                                                    surfacePosition[j+1], 
                                                    surfaceLoad[j], 
                                                    surfaceLoad[j+1], 
                                                    suPosTarget);   
                }
                
                if (surfacePosition[j] > suPosTarget && surfacePosition[j+1] <= suPosTarget) {
                    suLoadAtTargetBottom = lineResolve(surfacePosition[j], 
                                                       surfacePosition[j+1], 
                                                       surfaceLoad[j], 
                                                       surfaceLoad[j+1], 
                                                       suPosTarget);
                }
            }
            // Each slice adds width times the gap between the upward and downward load at the
            // target, so the sum approximates the card's enclosed area; the factors 12 and 33000
            // match inch-to-foot and foot-pound-per-minute-to-horsepower conversions.
            polishedRodHorsepower += (dxSurf / 12) * (suLoadAtTargetTop - suLoadAtTargetBottom) * (strokeSpeed / 33000);
            pumpHorsepower += (dxDown / 12) * (dhLoadAtTargetTop - dhLoadAtTargetBottom) * (strokeSpeed / 33000);

            // Both interpolated downhole loads at this slice are measured against the diagonal;
            // the farthest upward and downward points so far become the corners.
            final double tDistance = distanceToLine(dhPosTarget, dhLoadAtTargetTop);
            final double bDistance = distanceToLine(dhPosTarget, dhLoadAtTargetBottom);
            
            if (tDistance > dhDistanceTop) {
                dhDistanceTop = tDistance;
                topCorner = new LPPair(dhPosTarget, dhLoadAtTargetTop);
            }
            if (bDistance > dhDistanceBottom) {
                dhDistanceBottom = bDistance;
                bottomCorner = new LPPair(dhPosTarget, dhLoadAtTargetBottom);
            }
        }
        
        // Adjusted gross stroke runs from the top corner to maximum position; net stroke runs from
        // minimum position to the bottom corner.
        downholeAdjustedGrossStrokeLength = downholePositionMax.getPosition() - topCorner.getPosition();
        downholeNetStrokeLength = bottomCorner.getPosition() - downholePositionMin.getPosition();
        // Example: net 60 and adjusted gross 80 give 75; net 60 and gross 100 give an estimated
        // 60.
        fillageCalculated = (downholeNetStrokeLength / downholeAdjustedGrossStrokeLength) * 100.0;
        fillageEstimated = (downholeNetStrokeLength / downholeGrossStrokeLength) * 100.0;
        
        // Volumes follow from net stroke and pump area, then split by the caller's ratios; they do
        // not depend on the fillage clamp below.
        fluidBBLMoved = downholeNetStrokeLength * pumpArea * 0.00010307;
        oilBBLMoved = fluidBBLMoved * oilBBLRatio; // model oil
        waterBBLMoved = fluidBBLMoved * waterBBLRatio; // model water
        gasMCFMoved = fluidBBLMoved * gasMCFRatio; // model gas
        
        // Clamped only after the volumes are computed, so the ratios above may exceed 100 but the
        // stored fillage cannot.
        if (fillageEstimated > 100.0) { fillageEstimated = 100.0; }
        if (fillageCalculated > 100.0) { fillageCalculated = 100.0; }
        
        // Load span less the friction estimate; this value drives intake pressure, fluid level and
        // tubing movement.
        fluidLoad = downholeLoadSpan - frictionEstimate;
        // Example: gradient 0.433, rod depth 5000, fluid load 3000 and pump area 2 give 2165 -
        // 1500 = 665, and a fluid level of 665 / 0.433 ≈ 1535.8.
        pumpIntakePressure = (fluidGradient * rodDepth) - (fluidLoad / pumpArea);
        fluidLevel = pumpIntakePressure / fluidGradient;
        // Scales with fluid load and the rod length below the anchor depth, and inversely with
        // tubing cross-section.
        tubingMovement = ((12 * (rodDepth - anchorDepth) * fluidLoad) / (30500000 * tubingCSA));
        // Reduces to peak surface load divided by the rating, e.g. 20000 against a rating of 400
        // gives 20000 / 40000 * 100 = 50.
        structuralLoading = (surfaceLoadMax.getLoad() / (structuralRating * 100)) * 100;
    }
    
    public void printCard(String printType, boolean printDataTableToo) {
        
        // The type is matched case-insensitively; any value other than table or csv prints no
        // points, and a null type throws NullPointerException.
        if (printType.toLowerCase().equals("table")) {
            V2_AsciiTable pointsTable = new V2_AsciiTable();
            pointsTable.addRule();
            pointsTable.addRow("Surface Position","Surface Load","Downhole Position","Downhole Load");
            pointsTable.addRule();
            // Rows pass raw doubles, leaving their formatting to the table library; the renderer
            // is set to 100 characters.
            for(int i=0; i<numPointsUsed; i++) {
                pointsTable.addRow(surfacePosition[i], surfaceLoad[i], downholePosition[i], downholeLoad[i]);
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

            for(int i=0; i<numPointsUsed; i++) {
                // %f gives six decimals per column, and the blank line ends the block.
                System.out.printf("%f,%f,%f,%f\n", surfacePosition[i], surfaceLoad[i], downholePosition[i], downholeLoad[i]);
            }
            System.out.println();
        }

        // Shows the values stored by the last calcStrokeData call, or zero defaults if it has not
        // run.
        if (printDataTableToo) {
            V2_AsciiTable dataTable = new V2_AsciiTable();
            dataTable.addRule();
            dataTable.addRow("Card " + strokeNumber, "Value");
            dataTable.addStrongRule();
            dataTable.addRow("Fill % (Est.)", fillageEstimated);
            dataTable.addRow("Fill % (Calc.)", fillageCalculated);
            dataTable.addRule();
            dataTable.addRow("Surf. Stroke Length", surfaceStrokeLength);
            dataTable.addRow("Down. Gross Stroke", downholeGrossStrokeLength);
            dataTable.addRow("Down. Net Stroke", downholeNetStrokeLength);
            dataTable.addRow("Tubing Movement", tubingMovement);
            dataTable.addRule();
            dataTable.addRow("Polished Rod HP", polishedRodHorsepower);
            dataTable.addRow("Pump HP", pumpHorsepower);
            dataTable.addRule();
            dataTable.addRow("Stroke Speed", strokeSpeed);
            dataTable.addRule();
            dataTable.addRow("Fluid Load", fluidLoad);
            dataTable.addRow("Pump Intake Pressure", pumpIntakePressure);
            dataTable.addRow("Fluid Level", fluidLevel);
            dataTable.addRule();
            dataTable.addRow("Structural Loading", structuralLoading);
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
