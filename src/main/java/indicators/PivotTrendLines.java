/*
 * Finds confirmed pivot highs in datasets[0] and draws trend lines through consecutive pivots.
 * Each bar is tested for a pivot strength bars back, and confirmed pivots are shifted into a
 * four-slot history; once four are held, each new pivot starts a line from the previous pivot to
 * the new one. The next pivot closes the active line, and if extendLines is set, its segment
 * projected to that pivot's bar is appended to backup 0 to 3. backup 4 to 7 hold the open line
 * extended to the last bar, and backup 8 marks each bar with its pivot value or NaN. recalculate
 * replays all bars and saves the state from before the last bar, which update restores when called
 * with lastAdded set.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public class PivotTrendLines extends Calculator {
    private int period;
    private int strength;
    private int window;
    private boolean extendLines;
    private int startIndex;
    /**
     * Four rows of {value, bar index}, newest at row 0. Rows start at 0 and are shifted down as
     * pivots arrive, dropping row 3.
     */
    private double[][] pivotHistory;
    /**
     * 0 before any pivot; 1 after a pivot, until a line can be started; -1 while a line is open
     * and waiting for the next pivot to close it.
     */
    private double direction;
    TrendLine activeLine = null;
    /**
     * True when the newest bar has not appended a closed segment to backup 0 to 3, so a revision
     * of that bar that closes a line appends one. False means the last segment belongs to the
     * newest bar and is overwritten or removed on revision.
     */
    private boolean clearPending = false;
    /**
     * True when backup 4 to 7 are rebuilt as fresh datasets, rather than overwritten, the next
     * time a revised bar writes an open line; recalculate sets it when no line is open.
     */
    private boolean lineCleared = false;
    /**
     * These three hold direction, activeLine and pivotHistory as they stood before the newest bar
     * was processed.
     */
    private double savedDirection;
    private TrendLine savedLine;
    private double[][] savedHistory;

    public PivotTrendLines(Dataset[] datasets, int period, int strength, int window, boolean extendLines) {
        this.period = period;
        this.strength = strength;
        this.window = window;
        this.extendLines = extendLines;
        // First bar at which findPivot can look back window - 1 + strength bars without a negative
        // index. With window 3 and strength 2 it is 4, so bar 4 reads bars 0 to 4.
        this.startIndex = window - 1 + strength;
        // Nine outputs: 0 to 3 hold closed segments as start bar, start value, end bar and end
        // value; 4 to 7 hold the open line in the same order; 8 holds the per-bar pivot marks.
        this.backup = new Dataset[9];
        this.reset(datasets);
    }

    @Override
    protected void calculate(double[] results) {
        if (this.datasets[0].size() > this.startIndex + 1) {
            this.update();
        } else if (this.datasets[0].size() == this.startIndex + 1) {
            if (this.lastAdded) {
                this.update();
            } else {
                this.recalculate();
            }
        }

    }

    @Override
    protected void recompute() {
        if (this.datasets[0].size() >= this.startIndex + 1) {
            this.recalculate();
        }

    }

    protected void recalculate() {
        this.ready = false;
        this.backup[0] = new Dataset();
        this.backup[1] = new Dataset();
        this.backup[2] = new Dataset();
        this.backup[3] = new Dataset();
        this.backup[4] = new Dataset();
        this.backup[5] = new Dataset();
        this.backup[6] = new Dataset();
        this.backup[7] = new Dataset();
        this.backup[8] = new Dataset();
        this.pivotHistory = new double[4][2];
        this.direction = 0.0D;
        this.activeLine = null;
        int closedLines = 0;

        try {
            for (int i = this.startIndex; i < this.datasets[0].size(); ++i) {
                // The state before the last bar is saved, so a revised last bar starts from it.
                if (i == this.datasets[0].size() - 1) {
                    this.savedDirection = this.direction;
                    this.savedLine = this.activeLine;
                    this.savedHistory = this.copyHistory(this.pivotHistory);
                    // closedLines records how many segments existed before the last bar, so
                    // afterwards clearPending can tell whether that bar closed one.
                    closedLines = this.backup[0].size();
                }
                // A pivot counts only when it is found at offset exactly strength, so each pivot
                // is confirmed strength bars after it occurs and each bar is checked once; with
                // strength 2, at bar 10 the candidate is bar 8.
                if (this.findPivot(this.datasets[0], this.period, this.strength, this.window, i) == this.strength) {
                    this.backup[8].add(this.pivotValue(this.datasets[0], this.period, this.strength, this.window, i));

                    // Shifts rows 2, 1 and 0 into rows 3, 2 and 1. Going from the top down keeps
                    // each row from being overwritten before it is copied.
                    for (int j = 3; j > 0; --j) {
                        this.pivotHistory[j][0] = this.pivotHistory[j - 1][0];
                        this.pivotHistory[j][1] = this.pivotHistory[j - 1][1];
                    }

                    this.pivotHistory[0][0] = this.datasets[0].get(i - this.strength);
                    this.pivotHistory[0][1] = i - this.strength;
                    // A pivot while a line is open closes it. After the shift, row 2 holds the
                    // line's start pivot and row 0 the new pivot. The closed segment therefore
                    // runs from the start pivot to the line's projected value at the new pivot's
                    // bar.
                    if (this.direction == -1.0D) {
                        if (this.extendLines) {
                            this.backup[0].add(this.pivotHistory[2][1]);
                            this.backup[1].add(this.pivotHistory[2][0]);
                            this.backup[2].add(this.pivotHistory[0][1]);
                            this.backup[3].add(this.lineValue(this.activeLine, (int) this.pivotHistory[0][1]));
                        }

                        this.activeLine = null;
                    }

                    this.direction = 1.0D;
                } else {
                    this.backup[8].add(Double.NaN);
                }

                // Starts a line from the previous pivot (row 1) to the newest (row 0) once the
                // oldest slot holds a nonzero value, which takes four pivots. Setting direction to
                // -1 keeps later bars from replacing the line until the next pivot.
                if (this.pivotHistory[3][0] != 0.0D && this.direction == 1.0D) {
                    this.activeLine = new TrendLine(this, this.pivotHistory[1][1], this.pivotHistory[1][0], this.pivotHistory[0][1], this.pivotHistory[0][0]);
                    this.direction = -1.0D;
                }
            }
        } catch (Exception e) {
            // An exception ends the replay early; what was built so far is kept, and the open line
            // is still written below.
            e.printStackTrace();
        }

        // Only the open line's latest extension is kept: one entry per dataset, running from its
        // start pivot to the last bar.
        if (this.activeLine != null) {
            this.backup[4].add(this.activeLine.startX);
            this.backup[5].add(this.activeLine.startY);
            this.backup[6].add((double) (this.datasets[0].size() - 1));
            this.backup[7].add(this.lineValue(this.activeLine, this.datasets[0].size() - 1));
        }

        // ready is set only once at least one closed segment exists; segments are appended only
        // when extendLines is set.
        if (this.backup[0].size() > 0) {
            this.ready = true;
        }

        // These flags tell update whether the newest bar's entries in backup 0 to 3 and in backup
        // 4 to 7 exist to be overwritten.
        this.clearPending = this.backup[0].size() == closedLines;
        this.lineCleared = this.activeLine == null;
    }

    protected void update() {
        // direction, activeLine and pivotHistory are restored, so a revised pivot bar shifts the
        // saved history like a new one.
        if (this.lastAdded) {
            this.direction = this.savedDirection;
            this.activeLine = this.savedLine;
            this.pivotHistory = this.copyHistory(this.savedHistory);
        } else {
            // A new bar has written nothing yet, so both flags start true, and the current state
            // is saved as that bar's starting point.
            this.clearPending = true;
            this.lineCleared = true;
            this.savedDirection = this.direction;
            this.savedLine = this.activeLine;
            this.savedHistory = this.copyHistory(this.pivotHistory);
        }

        this.ready = false;
        // newSize is the newest bar's index, not a count.
        int newSize = this.datasets[0].size() - 1;
        if (this.findPivot(this.datasets[0], this.period, this.strength, this.window, newSize) == this.strength) {
            if (this.lastAdded) {
                this.backup[8].setLast(this.pivotValue(this.datasets[0], this.period, this.strength, this.window, newSize));
            } else {
                this.backup[8].add(this.pivotValue(this.datasets[0], this.period, this.strength, this.window, newSize));
            }

            for (int i = 3; i > 0; --i) {
                this.pivotHistory[i][0] = this.pivotHistory[i - 1][0];
                this.pivotHistory[i][1] = this.pivotHistory[i - 1][1];
            }

            this.pivotHistory[0][0] = this.datasets[0].get(newSize - this.strength);
            this.pivotHistory[0][1] = newSize - this.strength;
            // Closing mirrors recalculate. With lastAdded set, the segment is appended if this bar
            // had not closed one before and overwritten if it had.
            if (this.direction == -1.0D) {
                if (this.extendLines) {
                    if (this.lastAdded) {
                        if (this.clearPending) {
                            this.clearPending = false;
                            this.backup[0].add(this.pivotHistory[2][1]);
                            this.backup[1].add(this.pivotHistory[2][0]);
                            this.backup[2].add(this.pivotHistory[0][1]);
                            this.backup[3].add(this.lineValue(this.activeLine, (int) this.pivotHistory[0][1]));
                        } else {
                            this.backup[0].setLast(this.pivotHistory[2][1]);
                            this.backup[1].setLast(this.pivotHistory[2][0]);
                            this.backup[2].setLast(this.pivotHistory[0][1]);
                            this.backup[3].setLast(this.lineValue(this.activeLine, (int) this.pivotHistory[0][1]));
                        }
                    } else {
                        this.clearPending = false;
                        this.backup[0].add(this.pivotHistory[2][1]);
                        this.backup[1].add(this.pivotHistory[2][0]);
                        this.backup[2].add(this.pivotHistory[0][1]);
                        this.backup[3].add(this.lineValue(this.activeLine, (int) this.pivotHistory[0][1]));
                    }
                }

                this.activeLine = null;
            }

            this.direction = 1.0D;
        } else {
            // No pivot on this bar. If an earlier pass for the same bar had closed a segment, that
            // segment is removed and clearPending is set, so a later pass that finds the pivot
            // again appends it.
            if (!this.clearPending) {
                this.clearPending = true;
                this.backup[0].removeLast();
                this.backup[1].removeLast();
                this.backup[2].removeLast();
                this.backup[3].removeLast();
            }

            if (this.lastAdded) {
                this.backup[8].setLast(Double.NaN);
            } else {
                this.backup[8].add(Double.NaN);
            }
        }

        if (this.pivotHistory[3][0] != 0.0D && this.direction == 1.0D) {
            this.activeLine = new TrendLine(this, this.pivotHistory[1][1], this.pivotHistory[1][0], this.pivotHistory[0][1], this.pivotHistory[0][0]);
            this.direction = -1.0D;
        }

        // The open line is written as one entry per dataset. A new bar, or a cleared line, gets
        // fresh datasets; otherwise the last entry is overwritten.
        if (this.activeLine != null) {
            if (this.lastAdded) {
                if (this.lineCleared) {
                    this.lineCleared = false;
                    this.backup[4] = new Dataset();
                    this.backup[5] = new Dataset();
                    this.backup[6] = new Dataset();
                    this.backup[7] = new Dataset();
                    this.backup[4].add(this.activeLine.startX);
                    this.backup[5].add(this.activeLine.startY);
                    this.backup[6].add((double) (this.datasets[0].size() - 1));
                    this.backup[7].add(this.lineValue(this.activeLine, this.datasets[0].size() - 1));
                } else {
                    this.backup[4].setLast(this.activeLine.startX);
                    this.backup[5].setLast(this.activeLine.startY);
                    this.backup[6].setLast(this.datasets[0].size() - 1);
                    this.backup[7].setLast(this.lineValue(this.activeLine, this.datasets[0].size() - 1));
                }
            } else {
                this.backup[4] = new Dataset();
                this.backup[5] = new Dataset();
                this.backup[6] = new Dataset();
                this.backup[7] = new Dataset();
                this.backup[4].add(this.activeLine.startX);
                this.backup[5].add(this.activeLine.startY);
                this.backup[6].add((double) (this.datasets[0].size() - 1));
                this.backup[7].add(this.lineValue(this.activeLine, this.datasets[0].size() - 1));
            }
        } else if (!this.lineCleared) {
            // When no line is open after a pass for the same bar, the extension entries are
            // removed once, and lineCleared keeps them from being removed again.
            this.lineCleared = true;
            this.backup[4].removeLast();
            this.backup[5].removeLast();
            this.backup[6].removeLast();
            this.backup[7].removeLast();
        }

        if (this.backup[0].size() > 0) {
            this.ready = true;
        }

        if (!this.lastAdded) {
        }

    }

    /**
     * Copies each row, so the saved state does not change when pivotHistory rows are shifted in
     * place.
     */
    private double[][] copyHistory(double[][] source) {
        double[][] copy = new double[source.length][];
        for (int i = 0; i < source.length; ++i) {
            copy[i] = source[i].clone();
        }
        return copy;
    }

    /**
     * Evaluates the straight line through the two points at a bar index, extrapolating past the
     * end point. For start (10, 50) and end (20, 45) the slope is -0.5, so index 26 gives 50 - 0.5
     * * 16 = 42.
     */
    private double lineValue(TrendLine lineSeg, int index) {
        return (lineSeg.endY - lineSeg.startY) / (lineSeg.endX - lineSeg.startX) * (index - lineSeg.startX) + lineSeg.startY;
    }

    // Offset back from index at which the period-th pivot high is found, or -1.
    private int findPivot(Dataset data, int period, int strength, int window, int index) {
        int i = strength;
        int k = 0;
        if (strength > 0) {
            int j;
            // Tests offsets from strength up to window - 1. A candidate must be at least each of
            // the strength older values and strictly above each of the strength newer ones. The
            // scan stops when the period-th valid candidate is found.
            for (j = 0; i < window && k == 0; ++i) {
                double candidate = data.get(index - i);
                int valid = 1;

                for (int n = i + 1; valid != 0 && n - i <= strength; ++n) {
                    if (candidate < data.get(index - n)) {
                        valid = 0;
                    }
                }

                for (int m = i - 1; valid != 0 && i - m <= strength; --m) {
                    if (candidate <= data.get(index - m)) {
                        valid = 0;
                    }
                }

                if (valid != 0) {
                    ++j;
                }

                if (j >= period) {
                    k = 1;
                }
            }
        }

        if (k != 0) {
            // i was incremented once more after the match, so i - 1 is the matching offset. A
            // strength of 0 or less, or no match before window, gives -1.
            return i - 1;
        } else {
            return -1;
        }
    }

    // Value of the pivot located by findPivot, or -1.
    private double pivotValue(Dataset data, int period, int strength, int window, int index) {
        int i = strength;
        double candidate = 0.0D;
        int k = 0;
        if (strength > 0) {
            int j;
            // Same scan as findPivot; candidate keeps the last value tested, which is the pivot's
            // value when the scan stops on a match.
            for (j = 0; i < window && k == 0; ++i) {
                candidate = data.get(index - i);
                int valid = 1;

                for (int n = i + 1; valid != 0 && n - i <= strength; ++n) {
                    if (candidate < data.get(index - n)) {
                        valid = 0;
                    }
                }

                for (int m = i - 1; valid != 0 && i - m <= strength; --m) {
                    if (candidate <= data.get(index - m)) {
                        valid = 0;
                    }
                }

                if (valid != 0) {
                    ++j;
                }

                if (j >= period) {
                    k = 1;
                }
            }
        }

        if (k != 0) {
            return candidate;
        } else {
            return -1.0D;
        }
    }

    @Override
    public void configure(Vector parameters) {
        this.strength = ParamDescriptor.getInt(parameters, 0);
        // window is tied to strength, so the scan tests only offset strength, and startIndex
        // becomes 2 * strength (6 for strength 3). period keeps its value, and extendLines comes
        // from parameter 1.
        this.window = this.strength + 1;
        this.startIndex = this.window - 1 + this.strength;
        this.extendLines = ParamDescriptor.getBoolean(parameters, 1);
        this.ready = false;
        this.recompute();
    }

    @Override
    public Vector getParameters() {
        return null;
    }
}
