/*
 * Provides six shared instances, each built from an id that init maps to a limit and a small int
 * array. count records that array's length. getValues hands out a fresh copy of the first count
 * entries, so callers cannot change the shared arrays through it. Ids 2, 4 and 5 get empty arrays,
 * and precision and scale start at 3 and 2.
 */
package indicators;

public class SeriesKind {
    
    
    public static final SeriesKind KIND_ONE 
        = new SeriesKind(1);
    public static final SeriesKind KIND_TWO 
        = new SeriesKind(2);
    public static final SeriesKind KIND_THREE 
        = new SeriesKind(3);
    public static final SeriesKind KIND_FOUR 
        = new SeriesKind(4);
    public static final SeriesKind KIND_FIVE 
        = new SeriesKind(5);
    public static final SeriesKind KIND_SIX 
        = new SeriesKind(6);
    
    
    protected int id;
    protected int limit;
    protected int[] values;
    protected int count;
    protected int precision = 3;
    protected int scale  = 2;
    
    
    /**
     * Returns a new array of length count, e.g. three entries for KIND_ONE and none for KIND_TWO.
     */
    public int[] getValues() {
        int[] copy = new int[count];
        System.arraycopy(values,0,copy,0,copy.length);
        return copy;
    }
    
    public int getScale() {
        return scale;
    }
    

    public int getId() {
        return id;
    }
    
    
    /**
     * The protected constructor limits creation to this package and subclasses; init runs before
     * the instance is returned.
     */
    protected SeriesKind(int id) {
        this.id = id;
        init(id);
    }
    
    
    protected void init(int id) {
        switch (id) {
            case 1:
                limit = 100;
                values = new int[] { 
                    17, 
                    11, 
                    36
                };
                break;
            case 2:
                limit = 100;
                values = new int[] {
                };
                break;
            case 3:
                limit = 103;
                values = new int[] { 
                    17, 
                    3,
                    15
                };
                break;
            case 4:
                limit = 100;
                values = new int[] {
                };
                break;
            case 5:
                limit = 102;
                values = new int[] {
                };
                break;
            case 6:
                limit = 100;
                values = new int[] {
                	37, 
                        38, 
                        42 
                };
                break;                
            // Id 0 gets three zero entries and leaves limit at 0; any other unlisted id leaves
            // values null.
            case 0:
                values = new int[3];
                break;
            default:                                  
        }
        // A null array gives a count of 0; otherwise count is the array length.
        count = values==null ? 0 : values.length;
    }
}
