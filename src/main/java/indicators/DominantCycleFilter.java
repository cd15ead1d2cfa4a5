/*
 * Estimates a dominant cycle length from the first input series and turns it into two output
 * series. backup[0] holds a mean of recent prices over a window set by the smoothed period, and
 * backup[1] holds a momentum-boosted exponential smoothing of price. Each bar runs the same chain:
 * a six-bar difference, then smoothed in-phase and quadrature parts, then a phase angle in 0 to
 * 360 degrees. A clamped phase change per bar follows, then a count of bars for that change to sum
 * past 360, and finally a smoothed period. The private Dataset fields carry this chain between
 * calls, so appendLast extends exactly the state rebuildAll left behind. A bar adds output only
 * after every warm-up gate passes, so the outputs are shorter than the input and not aligned index
 * for index with it.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class DominantCycleFilter extends Calculator {

    /**
     * Price minus the price six bars earlier, with one entry per bar from input index 6 on.
     */
    private Dataset delta6 = new Dataset();
    /**
     * In-phase part: the delta6 value from three entries back, exponentially smoothed with weight
     * 0.33 on the new value.
     */
    private Dataset smoothedInPhase = new Dataset();
    /**
     * Quadrature part, exponentially smoothed with weight 0.2 on the new value.
     */
    private Dataset smoothedQuad = new Dataset();
    /**
     * Phase angle in degrees, mapped into 0 to 360 by the signs of the newest in-phase and
     * quadrature values.
     */
    private Dataset phaseAngle = new Dataset();
    /**
     * Per-bar phase change in degrees, clamped to the range 1 to 60.
     */
    private Dataset phaseRate = new Dataset();
    /**
     * Number of recent phase changes needed for their sum to pass 360 degrees.
     */
    private Dataset periodBars = new Dataset();

    /**
     * Cycle period smoothed with weight 0.25 on the newest count.
     */
    private Dataset smoothedPeriod = new Dataset();
    private Dataset smoothedPrice = new Dataset();

    /**
     * backup holds the two output series, and rebuildAll replaces both slots with fresh datasets
     * on each rebuild.
     */
    public DominantCycleFilter(Dataset[] source) {
        backup = new Dataset[2];
        reset(source);
    }

    @Override
    protected void calculate(double[] source) {
        // An in-place update of the newest bar rebuilds; other non-empty input goes to appendLast.
        if (lastAdded) {
            rebuildAll();
        } else if (datasets[0].size() > 0) {
            appendLast();
        } else if (datasets[0].size() == 0) {
            if (lastAdded) {
                appendLast();
            } else {
                rebuildAll();
            }
        }
    }

    @Override
    protected void recompute() {
        if (datasets[0].size() >= 0) {
            rebuildAll();
        }
    }

    /**
     * Recomputes every intermediate series and both outputs from bar 0; ready stays false while
     * the series are rebuilt.
     */
    protected void rebuildAll() {
        ready = false;
        backup[0] = new Dataset();
        backup[1] = new Dataset();

        // Initialization
        delta6 = new Dataset();

        // The recursive series are seeded with 0.0 so their first smoothing step has a previous
        // value to read; the other series start empty.
        smoothedInPhase = new Dataset();
        smoothedInPhase.add(0.0);

        smoothedQuad = new Dataset();
        smoothedQuad.add(0.0);

        phaseAngle = new Dataset();
        phaseRate = new Dataset();
        periodBars = new Dataset();

        smoothedPeriod = new Dataset();
        smoothedPeriod.add(0.0);

        smoothedPrice = new Dataset();
        smoothedPrice.add(0.0);

        // rebuild dominant cycle period
        for (int i = 0; i < datasets[0].size(); i++) {
            // delta6 starts at bar 6 because it reads i - 6.
            if (i >= 6) {
                delta6.add(datasets[0].get(i) - datasets[0].get(i - 6));
                // value1 is delta6 delayed three entries. Smoothing waits until delta6 has seven
                // entries (bar 12) because value2 below reads six entries back.
                if (delta6.size() > 3) {
                    double value1 = delta6.get(delta6.size() - 1 - 3);
                    if (delta6.size() > 6) {
                        value1 = 0.33 * value1 + 0.67 * smoothedInPhase.get(smoothedInPhase.size() - 1);
                        smoothedInPhase.add(value1);

                        // Quadrature estimate: 0.75 of the six-entry change in delta6 plus 0.25 of
                        // the change between the entries two and four back.
                        double value2 = 0.75 * (delta6.get(delta6.size() - 1) - delta6.get(delta6.size() - 1 - 6))
                                        + 0.25 * (delta6.get(delta6.size() - 1 - 2) - delta6.get(delta6.size() - 1 - 4));

                        double tmp = 0.2 * value2 + 0.8 * smoothedQuad.get(smoothedQuad.size() - 1);
                        smoothedQuad.add(tmp);

                        // The angle uses the sums of the last two in-phase and last two quadrature
                        // values, and atan of their absolute ratio gives 0 to 90 degrees. A zero
                        // in-phase sum skips this bar, yet the in-phase and quadrature entries
                        // already added stay in place.
                        tmp = smoothedInPhase.get(smoothedInPhase.size() - 1) + smoothedInPhase.get(smoothedInPhase.size() - 2);
                        if (Math.abs(tmp) > 0) {
                            tmp = Math.atan(Math.abs((smoothedQuad.get(smoothedQuad.size() - 1) + smoothedQuad.get(smoothedQuad.size() - 2)) / tmp))
                                  * 180d / Math.PI;
                            phaseAngle.add(tmp);

                        } else {
                            continue;
                        }

                        // Example: in-phase -1 and quadrature 1 with a 45-degree base give 135. If
                        // either value is exactly zero, the base angle is kept.
                        if (smoothedInPhase.get(smoothedInPhase.size() - 1) < 0 && smoothedQuad.get(smoothedQuad.size() - 1) > 0) {
                            phaseAngle.setLast(180 - phaseAngle.get(phaseAngle.size() - 1));
                        }

                        if (smoothedInPhase.get(smoothedInPhase.size() - 1) < 0 && smoothedQuad.get(smoothedQuad.size() - 1) < 0) {
                            phaseAngle.setLast(180 + phaseAngle.get(phaseAngle.size() - 1));
                        }

                        if (smoothedInPhase.get(smoothedInPhase.size() - 1) > 0 && smoothedQuad.get(smoothedQuad.size() - 1) < 0) {
                            phaseAngle.setLast(360 - phaseAngle.get(phaseAngle.size() - 1));
                        }

                        // The change is the previous angle minus the current one, so it needs two
                        // angles; the first angle only seeds it.
                        if (phaseAngle.size() > 1) {
                            phaseRate.add(phaseAngle.get(phaseAngle.size() - 2) - phaseAngle.get(phaseAngle.size() - 1));
                        } else {
                            continue;
                        }

                        // A move from below 90 to above 270 counts as a wrap through 0, so 360 is
                        // added: 10 followed by 350 gives -340 + 360 = 20.
                        if (phaseAngle.get(phaseAngle.size() - 2) < 90 && phaseAngle.get(phaseAngle.size() - 1) > 270) {
                            phaseRate.setLast(360 + phaseRate.get(phaseRate.size() - 1));
                        }

                        // Because every change is at most 60, a count added below is at least 6.
                        if (phaseRate.get(phaseRate.size() - 1) < 1) {
                            phaseRate.setLast(1.0);
                        }

                        if (phaseRate.get(phaseRate.size() - 1) > 60) {
                            phaseRate.setLast(60.0);
                        }

                        // Once more than 40 changes exist, they are summed newest first, and the
                        // index j at which the total first exceeds 360 is recorded. With every
                        // change at 45, the total passes 360 at the ninth change, so j = 8. If 41
                        // changes never pass 360, no count is added for this bar.
                        if (phaseRate.size() > 40) {
                            int j = 0;
                            tmp = 0d;
                            for (j = 0; j <= 40; j++) {
                                tmp += phaseRate.get(phaseRate.size() - 1 - j);
                                if (tmp > 360) {
                                    periodBars.add((double) j);
                                    break;
                                }
                            }

                            // Smoothing needs two counts. On a bar that added no count, the last
                            // count is used again.
                            if (periodBars.size() > 1) {
                                if (periodBars.get(periodBars.size() - 1) == 0) {
                                    periodBars.setLast(periodBars.get(periodBars.size() - 2));
                                }

                                // Starting from the 0.0 seed, a count of 20 gives 0.25 × 20 + 0.75
                                // × 0 = 5.
                                double prd = 0.25 * periodBars.get(periodBars.size() - 1) + 0.75 * smoothedPeriod.get(smoothedPeriod.size() - 1);
                                smoothedPeriod.add(prd);

                                // Compute price based on the smoothed period
                                int roundPeriod = (int) smoothedPeriod.get(smoothedPeriod.size() - 1);

                                tmp = 0d;
                                for (j = 0; j <= roundPeriod + 1; j++) {
                                    tmp += datasets[0].get(i - j);
                                }
                                if (roundPeriod > 0) {
                                    tmp /= ((double) roundPeriod + 2d);
                                }

                                // Worked example: price 100, price three bars back 96, previous
                                // value 90 gives 0.33 × 102 + 0.67 × 90 = 93.96.
                                smoothedPrice.add(0.33 * (datasets[0].get(i) + 0.5 * (datasets[0].get(i) - datasets[0].get(i - 3))) + 0.67
                                                                                                                                      * smoothedPrice.get(smoothedPrice.size()
                                                                                                                                              - 1));

                                // Before bar 26, both outputs take the raw price instead.
                                if (i < 26) {
                                    tmp = datasets[0].get(i);
                                    smoothedPrice.setLast(datasets[0].get(i));
                                }

                                // Both outputs are appended together, so backup[0] and backup[1]
                                // keep equal length.
                                backup[0].add(tmp);
                                backup[1].add(smoothedPrice.get(smoothedPrice.size() - 1));
                            }
                        }
                    }
                }
            }
        }

        ready = true;
    }

    /**
     * Runs the same chain for the newest bar only. Where rebuildAll uses continue, this method
     * returns with ready set back to true. Intermediate series are always appended here, because
     * calculate sends an in-place update to rebuildAll instead.
     */
    protected void appendLast() {
        ready = false;

        int i = datasets[0].size() - 1;

        if (i >= 6) {
            delta6.add(datasets[0].get(i) - datasets[0].get(i - 6));
            if (delta6.size() > 3) {
                double value1 = delta6.get(delta6.size() - 1 - 3);
                if (delta6.size() > 6) {
                    value1 = 0.33 * value1 + 0.67 * smoothedInPhase.get(smoothedInPhase.size() - 1);
                    smoothedInPhase.add(value1);

                    double value2 = 0.75 * (delta6.get(delta6.size() - 1) - delta6.get(delta6.size() - 1 - 6))
                                    + 0.25 * (delta6.get(delta6.size() - 1 - 2) - delta6.get(delta6.size() - 1 - 4));

                    double tmp = 0.2 * value2 + 0.8 * smoothedQuad.get(smoothedQuad.size() - 1);
                    smoothedQuad.add(tmp);

                    tmp = smoothedInPhase.get(smoothedInPhase.size() - 1) + smoothedInPhase.get(smoothedInPhase.size() - 2);
                    if (Math.abs(tmp) > 0) {
                        tmp = Math.atan(Math.abs((smoothedQuad.get(smoothedQuad.size() - 1) + smoothedQuad.get(smoothedQuad.size() - 2)) / tmp))
                              * 180d / Math.PI;
                        phaseAngle.add(tmp);

                    } else {
                        // No angle for this bar, so the method leaves without adding output.
                        ready = true;
                        return;
                    }

                    if (smoothedInPhase.get(smoothedInPhase.size() - 1) < 0 && smoothedQuad.get(smoothedQuad.size() - 1) > 0) {
                        phaseAngle.setLast(180 - phaseAngle.get(phaseAngle.size() - 1));
                    }

                    if (smoothedInPhase.get(smoothedInPhase.size() - 1) < 0 && smoothedQuad.get(smoothedQuad.size() - 1) < 0) {
                        phaseAngle.setLast(180 + phaseAngle.get(phaseAngle.size() - 1));
                    }

                    if (smoothedInPhase.get(smoothedInPhase.size() - 1) > 0 && smoothedQuad.get(smoothedQuad.size() - 1) < 0) {
                        phaseAngle.setLast(360 - phaseAngle.get(phaseAngle.size() - 1));
                    }

                    if (phaseAngle.size() > 1) {
                        phaseRate.add(phaseAngle.get(phaseAngle.size() - 2) - phaseAngle.get(phaseAngle.size() - 1));
                    } else {
                        ready = true;
                        return;
                    }

                    if (phaseAngle.get(phaseAngle.size() - 2) < 90 && phaseAngle.get(phaseAngle.size() - 1) > 270) {
                        phaseRate.setLast(360 + phaseRate.get(phaseRate.size() - 1));
                    }

                    if (phaseRate.get(phaseRate.size() - 1) < 1) {
                        phaseRate.setLast(1.0);
                    }

                    if (phaseRate.get(phaseRate.size() - 1) > 60) {
                        phaseRate.setLast(60.0);
                    }

                    if (phaseRate.size() > 40) {
                        int j = 0;
                        tmp = 0d;
                        for (j = 0; j <= 40; j++) {
                            tmp += phaseRate.get(phaseRate.size() - 1 - j);
                            if (tmp > 360) {
                                periodBars.add((double) j);
                                break;
                            }
                        }

                        if (periodBars.size() > 1) {
                            if (periodBars.get(periodBars.size() - 1) == 0) {
                                periodBars.setLast(periodBars.get(periodBars.size() - 2));
                            }

                            double prd = 0.25 * periodBars.get(periodBars.size() - 1) + 0.75 * smoothedPeriod.get(smoothedPeriod.size() - 1);
                            smoothedPeriod.add(prd);

                            // Compute price based on the smoothed period
                            int roundPeriod = (int) smoothedPeriod.get(smoothedPeriod.size() - 1);

                            tmp = 0d;
                            for (j = 0; j <= roundPeriod + 1; j++) {
                                tmp += datasets[0].get(i - j);
                            }
                            if (roundPeriod > 0) {
                                tmp /= ((double) roundPeriod + 2d);
                            }

                            smoothedPrice.add(0.33 * (datasets[0].get(i) + 0.5 * (datasets[0].get(i) - datasets[0].get(i - 3))) + 0.67
                                                                                                                                  * smoothedPrice.get(smoothedPrice.size()
                                                                                                                                          - 1));

                            if (i < 26) {
                                tmp = datasets[0].get(i);
                                smoothedPrice.setLast(datasets[0].get(i));
                            }

                            // An in-place update replaces the last output pair; a new bar appends
                            // a new pair.
                            if (lastAdded) {
                                backup[0].setLast(tmp);
                                backup[1].setLast(smoothedPrice.get(smoothedPrice.size() - 1));
                            } else {
                                backup[0].add(tmp);
                                backup[1].add(smoothedPrice.get(smoothedPrice.size() - 1));
                            }
                        }
                    }
                }
            }
        }

        ready = true;
    }

    /**
     * Takes no parameters; it only marks the output not ready and does not start a recompute.
     */
    @Override
    public void configure(Vector parameters) {
        ready = false;
    }

    @Override
    public Vector getParameters() {
        return null;
    }
}
