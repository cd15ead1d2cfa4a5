/*
 * Builds a strategy object for kinds 101 to 115. Kind 101 gets ExtendedInputStrategy, kinds 102 to
 * 115 get SingleInputStrategy, and any other kind gets null. Each call creates a new instance,
 * stores it in that kind's static field (replacing the previous one) and returns it; nothing in
 * this class reads those fields back.
 */
package indicators;

public class StrategyFactory2 {
    /**
     * One slot per kind, overwritten on every createStrategy call for that kind. Access is not
     * synchronized, so concurrent calls for the same kind leave whichever instance was written
     * last.
     */
    private static SeriesStrategy strategy101;
    private static SeriesStrategy strategy102;
    private static SeriesStrategy strategy103;
    private static SeriesStrategy strategy104;
    private static SeriesStrategy strategy105;
    private static SeriesStrategy strategy106;
    private static SeriesStrategy strategy107;
    private static SeriesStrategy strategy108;
    private static SeriesStrategy strategy109;
    private static SeriesStrategy strategy110;
    private static SeriesStrategy strategy111;
    private static SeriesStrategy strategy112;
    private static SeriesStrategy strategy113;
    private static SeriesStrategy strategy114;
    private static SeriesStrategy strategy115;

    public static SeriesStrategy createStrategy(int kind) {
        switch(kind) {
            case 101:
                // Kind 101 is the only kind that also forwards page items from key 13 onward to
                // its first series.
                strategy101 = new ExtendedInputStrategy(kind);
                return strategy101;
            case 102:
                strategy102 = new SingleInputStrategy(kind);
                return strategy102;
            case 103:
                strategy103 = new SingleInputStrategy(kind);
                return strategy103;
            case 104:
                strategy104 = new SingleInputStrategy(kind);
                return strategy104;
            case 105:
                strategy105 = new SingleInputStrategy(kind);
                return strategy105;
            case 106:
                strategy106 = new SingleInputStrategy(kind);
                return strategy106;
            case 107:
                strategy107 = new SingleInputStrategy(kind);
                return strategy107;
            case 108:
                strategy108 = new SingleInputStrategy(kind);
                return strategy108;
            case 109:
                strategy109 = new SingleInputStrategy(kind);
                return strategy109;
            case 110:
                strategy110 = new SingleInputStrategy(kind);
                return strategy110;
            case 111:
                strategy111 = new SingleInputStrategy(kind);
                return strategy111;
            case 112:
                strategy112 = new SingleInputStrategy(kind);
                return strategy112;
            case 113:
                strategy113 = new SingleInputStrategy(kind);
                return strategy113;
            case 114:
                strategy114 = new SingleInputStrategy(kind);
                return strategy114;
            case 115:
                strategy115 = new SingleInputStrategy(kind);
                return strategy115;
            // Unknown kinds return null rather than throwing, so callers must check the result.
            default:
                return null;
        }
    }
}
