/*
 * Derives a cycle phase from the midpoints of the first two input series and writes its sine to
 * backup[0] and the sine 45 degrees ahead to backup[1]. Midpoint changes are smoothed into
 * smoothedMid and a momentum into smoothedMomentum, their ratio gives a phase angle per bar, and
 * clipped angle changes are counted until they pass 360 degrees to get a cycle length. A weighted
 * sine and cosine sum of midpoints over that length gives the phase. recalculateAll builds every
 * stage from scratch; updateLatest extends or overwrites only the tail of each, using the last and
 * prev fields left by the step before.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class SineWaveIndicator extends Calculator {
    private Dataset smoothedMid;
    private Dataset smoothedMomentum;
    private Dataset phaseAngles;
    private Dataset phaseChanges;
    private double lastSmoothedMid = 0;
    private double lastSmoothedMomentum = 0;
    private double lastCycle = 0;
    private double smoothedCycle = 0;
    private double prevCycle = 0;
    private double prevSmoothedCycle = 0;
    /**
     * Bar index of the first output: momentum starts at bar 12, angles and changes each start one
     * bar later, and 41 changes are summed, so 12 + 1 + 1 + 40 = 54 and 55 values are needed.
     */
    private int warmupLength = 54;

    public SineWaveIndicator(Dataset[] inputs) {
        backup = new Dataset[2];
        reset(inputs);
    }

    @Override
    protected void calculate(double[] input) {
        if (datasets[0].size() > warmupLength+1) {//only update if already calculated
            updateLatest();
        } else if (datasets[0].size() == warmupLength+1) {//calculate if first valid result
            if (lastAdded)
                updateLatest();
            else
                recalculateAll();
        }

    }

    @Override
    protected void recompute() {
        if (datasets[0].size() >= warmupLength+1)
            recalculateAll();
    }

    protected void recalculateAll() {

        ready = false;
        double dominantCycPhase = 0;

        lastSmoothedMid = 0;
        lastSmoothedMomentum = 0;
        lastCycle = 0;
        smoothedCycle = 0;
        backup[0] = new Dataset();
        backup[1] = new Dataset();
        smoothedMid = new Dataset();
        smoothedMomentum = new Dataset();
        phaseAngles = new Dataset();
        phaseChanges = new Dataset();

        // laggedMedianChange reaches back 3 + 6 bars, so smoothedMid index m belongs to bar 9 + m.
        for (int i = 9; i < datasets[0].size(); i++) {
            smoothedMid.add(0.33 * laggedMedianChange(i) + 0.67 * lastSmoothedMid);
            lastSmoothedMid = smoothedMid.get(smoothedMid.size() - 1);
        }

        // momentum reaches back 12 bars, so smoothedMomentum index k belongs to bar 12 + k and
        // lines up with smoothedMid index 3 + k.
        for (int i = 12; i < datasets[0].size(); i++) {
            smoothedMomentum.add(0.2 * momentum(i) + 0.8 * lastSmoothedMomentum);
            lastSmoothedMomentum = smoothedMomentum.get(smoothedMomentum.size() - 1);
        }

        for (int i = 1; i < smoothedMomentum.size(); i++) {
            double angle;
            // A zero sum of the two mid values gives no angle for that bar.
            if (Math.abs(smoothedMid.get(3 + i) + smoothedMid.get(3 + i - 1)) > 0) {
                // atan of the absolute ratio gives 0..90 degrees; the sign tests move it into the
                // quadrant set by mid and momentum, so 30 with negative mid and positive momentum
                // becomes 150.
                angle = Math.toDegrees(Math.atan(Math.abs((smoothedMomentum.get(i) + smoothedMomentum.get(i - 1)) / (smoothedMid.get(3 + i) + smoothedMid.get(3 + i - 1)))));
                if ((smoothedMid.get(3 + i) < 0) && (smoothedMomentum.get(i) > 0))
                    angle = 180.0 - angle;
                if ((smoothedMid.get(3 + i) < 0) && (smoothedMomentum.get(i) < 0))
                    angle = 180.0 + angle;
                if ((smoothedMid.get(3 + i) > 0) && (smoothedMomentum.get(i) < 0))
                    angle = 360.0 - angle;
                phaseAngles.add(angle);
            }

        }

        for (int i = 1; i < phaseAngles.size(); i++) {
            double angleChange = phaseAngles.get(i - 1) - phaseAngles.get(i);
            // A step from below 90 to above 270 is a wrap past zero, so 10 to 350 counts as 20
            // rather than -340.
            if ((phaseAngles.get(i - 1) < 90.0) && (phaseAngles.get(i) > 270.0))
                angleChange = 360.0 + phaseAngles.get(i - 1) - phaseAngles.get(i);
            // Clamped to 1..60, so passing 360 degrees takes at least 7 changes, and cycle, the
            // index j where that happens, is at least 6.
            if (angleChange < 1)
                angleChange = 1;
            if (angleChange > 60)
                angleChange = 60;
            phaseChanges.add(angleChange);
        }

        // Each step sums the 41 newest changes ending at i, so the loop starts at 40.
        for (int i = 40; i < phaseChanges.size(); i++) {
            double cumDegrees = 0;
            double cycle = 0;
            for (int j = 0; j < 41; j++) {
                cumDegrees += phaseChanges.get(i - j);
                // With every change at 30 degrees the sum first exceeds 360 at j = 12 (390), so
                // cycle is 12; if 41 changes never pass 360, the previous cycle is reused.
                if ((cumDegrees > 360.0) && (cycle == 0)) cycle = j;
            }
            prevCycle = lastCycle;
            prevSmoothedCycle = smoothedCycle;
            if (cycle == 0) cycle = lastCycle;
            lastCycle = cycle;
            smoothedCycle = 0.25 * cycle + 0.75 * smoothedCycle;

            double cosPart = 0;
            double sinPart = 0;
            double leadSin = 0;
            double leadCos = 0;
            // Truncated to whole bars; a smoothed cycle below 1 gives an empty sum, so cosPart is
            // 0 and the phase becomes 90 degrees.
            double domCycle = (int) smoothedCycle;
            for (int j = 0; j < domCycle; j++) {
                // phaseChanges index i maps back to bar 14 + i when every angle was kept, so j
                // walks back from that bar.
                double firstValue = datasets[0].get(14 + i - j);
                double secondValue = datasets[1].get(14 + i - j);
                sinPart += Math.sin(Math.toRadians(360 * j / domCycle)) * ((firstValue + secondValue) / 2.0);
                cosPart += Math.cos(Math.toRadians(360 * j / domCycle)) * ((firstValue + secondValue) / 2.0);
            }

            // atan gives -90..90; adding 90, and another 180 for a negative cosine, spreads the
            // phase over a full turn, and values above 315 wrap to negative. Equal positive sine
            // and cosine sums give 45 + 90 = 135.
            if (Math.abs(cosPart) > 0.001) dominantCycPhase = Math.toDegrees(Math.atan(sinPart / cosPart));
            if (Math.abs(cosPart) <= 0.001) dominantCycPhase = 90 * sign(sinPart);
            dominantCycPhase += 90;
            if (cosPart < 0) dominantCycPhase += 180;
            if (dominantCycPhase > 315) dominantCycPhase -= 360;

            double sineAngle = Math.sin(Math.toRadians(dominantCycPhase));
            double leadAngle = Math.sin(Math.toRadians(dominantCycPhase + 45.0));
            backup[0].add(sineAngle);//fill sine line
            backup[1].add(leadAngle);//fill lead line
        }
        ready = true;

    }

    private double medianChange(int index) {
        // Change in the midpoint of the first two inputs over six bars, e.g. (12+8)/2 - (9+7)/2 =
        // 2; index must be at least 6.
        return (datasets[0].get(index) + datasets[1].get(index)) / 2.0 - (datasets[0].get(index - 6) + datasets[1].get(index - 6)) / 2.0;
    }

    private double laggedMedianChange(int index) {
        return medianChange(index - 3);
    }

    private double momentum(int index) {
        return 0.75 * (medianChange(index) - medianChange(index - 6)) + 0.25 * (medianChange(index - 2) - medianChange(index - 4));
    }

    /**
     * Used when the cosine sum is near zero, giving a phase of -90, 0 or 90 before the shift.
     */
    private int sign(double arg) {
        if (arg > 0)
            return 1;
        else if (arg < 0)
            return -1;
        else
            return 0;
    }

    /**
     * Extends each series, or overwrites its tail when lastAdded. An overwrite smooths from the
     * previous bar's values, so the same bar can be rewritten again.
     */
    protected void updateLatest() {

        ready = false;
        double sineAngle;
        double dominantCycPhase = 0;

        // An overwrite smooths from the element before the tail, not lastSmoothedMid, because
        // lastSmoothedMid already holds the value being replaced.
        if (lastAdded) //calculate smoothedMid
            smoothedMid.setLast(0.33 * laggedMedianChange(datasets[0].size() - 1) + 0.67 * smoothedMid.get(smoothedMid.size() - 2));
        else
            smoothedMid.add(0.33 * laggedMedianChange(datasets[0].size() - 1) + 0.67 * lastSmoothedMid);
        lastSmoothedMid = smoothedMid.get(smoothedMid.size() - 1);

        if (lastAdded) //calculate smoothedMomentum
            smoothedMomentum.setLast(0.2 * momentum(datasets[0].size() - 1) + 0.8 * smoothedMomentum.get(smoothedMomentum.size() - 2));
        else
            smoothedMomentum.add(0.2 * momentum(datasets[0].size() - 1) + 0.8 * lastSmoothedMomentum);
        lastSmoothedMomentum = smoothedMomentum.get(smoothedMomentum.size() - 1);


        // 3 + size - 1 is the smoothedMid entry on the same bar as the newest momentum; a zero sum
        // leaves the angles, changes and both outputs unchanged for this bar.
        if (Math.abs(smoothedMid.get(3 + smoothedMomentum.size() - 1) + smoothedMid.get(3 + smoothedMomentum.size() - 2)) > 0) { //calculate phaseAngle
            double angle = Math.toDegrees(Math.atan(Math.abs((smoothedMomentum.get(smoothedMomentum.size() - 1) + smoothedMomentum.get(smoothedMomentum.size() - 2)) / (smoothedMid.get(3 + smoothedMomentum.size() - 1) + smoothedMid.get(3 + smoothedMomentum.size() - 2)))));
            if ((smoothedMid.get(3 + smoothedMomentum.size() - 1) < 0) && (smoothedMomentum.get(smoothedMomentum.size() - 1) > 0))
                angle = 180.0 - angle;
            if ((smoothedMid.get(3 + smoothedMomentum.size() - 1) < 0) && (smoothedMomentum.get(smoothedMomentum.size() - 1) < 0))
                angle = 180.0 + angle;
            if ((smoothedMid.get(3 + smoothedMomentum.size() - 1) > 0) && (smoothedMomentum.get(smoothedMomentum.size() - 1) < 0))
                angle = 360.0 - angle;
            if (lastAdded)
                phaseAngles.setLast(angle);
            else
                phaseAngles.add(angle);

            // Compares the two newest angles with the same wrap and clamp rules as recalculateAll.
            double angleChange = phaseAngles.get(phaseAngles.size() - 2) - phaseAngles.get(phaseAngles.size() - 1);
            if ((phaseAngles.get(phaseAngles.size() - 2) < 90.0) && (phaseAngles.get(phaseAngles.size() - 1) > 270.0))
                angleChange = 360.0 + phaseAngles.get(phaseAngles.size() - 2) - phaseAngles.get(phaseAngles.size() - 1);
            if (angleChange < 1)
                angleChange = 1;
            if (angleChange > 60)
                angleChange = 60;
            if (lastAdded)
                phaseChanges.setLast(angleChange);
            else
                phaseChanges.add(angleChange);

            //cumulative phase change over the last 41 values
            double cumDegrees = 0;
            double cycle = 0;
            for (int j = 0; j < 41; j++) {
                cumDegrees += phaseChanges.get(phaseChanges.size() - 1 - j);
                if ((cumDegrees > 360.0) && (cycle == 0)) cycle = j;
            }
            // A new bar keeps the previous bar's cycle values; an overwrite smooths from them again.
            if (!lastAdded) {
                prevCycle = lastCycle;
                prevSmoothedCycle = smoothedCycle;
            }
            // Falls back to prevCycle rather than lastCycle, so an overwrite does not reuse the
            // cycle it is replacing.
            if (cycle == 0) cycle = prevCycle;
            lastCycle = cycle;
            double smoothedCycle2 = 0.25 * cycle + 0.75 * prevSmoothedCycle;
            smoothedCycle = smoothedCycle2;

            //sine and cosine weighted sums of the median price over the dominant cycle
            double cosPart = 0;
            double sinPart = 0;
            double leadSin = 0;
            double leadCos = 0;
            double domCycle = (int) smoothedCycle2;
            for (int j = 0; j < domCycle; j++) {
                // Same bar mapping as recalculateAll: the newest change belongs to bar 14 + size -
                // 1.
                double firstValue = datasets[0].get(14 + phaseChanges.size() - 1 - j);
                double secondValue = datasets[1].get(14 + phaseChanges.size() - 1 - j);
                sinPart += Math.sin(Math.toRadians(360 * j / domCycle)) * ((firstValue + secondValue) / 2.0);
                cosPart += Math.cos(Math.toRadians(360 * j / domCycle)) * ((firstValue + secondValue) / 2.0);
            }

            if (Math.abs(cosPart) > 0.001) dominantCycPhase = Math.toDegrees(Math.atan(sinPart / cosPart));
            if (Math.abs(cosPart) <= 0.001) dominantCycPhase = 90 * sign(sinPart);
            dominantCycPhase += 90;
            if (cosPart < 0) dominantCycPhase += 180;
            if (dominantCycPhase > 315) dominantCycPhase -= 360;

            sineAngle = Math.sin(Math.toRadians(dominantCycPhase));
            double leadAngle = Math.sin(Math.toRadians(dominantCycPhase + 45.0));

            if (lastAdded) {
                backup[0].setLast(sineAngle);//fill sine line
                backup[1].setLast(leadAngle);//fill lead line
            } else {
                backup[0].add(sineAngle);//fill sine line
                backup[1].add(leadAngle);//fill lead line
            }
        }

        ready = true;
    }

    @Override
    public void configure(Vector parameters) {

        // Ignores the given parameters and only rebuilds.
        ready = false;
        recompute();

    }

    @Override
    public Vector getParameters() {

        // No parameters are offered; callers receive null.
        return null;
    }


}
