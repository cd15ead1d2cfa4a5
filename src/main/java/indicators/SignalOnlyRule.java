/*
 * Delegates order generation to an OrdersManager built at run time with Janino's
 * JavaSourceClassLoader. reset puts the bytes of className into the sources map, compiles and
 * instantiates the class, and passes it maxBarsBack. update then asks that instance for orders on
 * each call. Runtime errors from that code are printed to the editor console and rethrown as
 * DataException, or as EvaluationException when the bars-back limit still allows it.
 */
package indicators;

import blue.chart.strategy.data.MarketStatus;
import blue.chart.strategy.data.OrdersManager;
import blue.util.Util;

import com.ixrilio.interpreter.exceptions.runtime.CustomRuntimeException;
import com.ixrilio.interpreter.exceptions.runtime.MaxBarsBackOverflowCustomRuntimeException;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.codehaus.janino.DebuggingInformation;
import org.codehaus.janino.JavaSourceClassLoader;
import org.codehaus.janino.util.resource.MapResourceFinder;
import org.codehaus.janino.util.resource.ResourceFinder;

/**
 * Runs a user-supplied OrdersManager compiled at run time from source.
 * 
 */
public class SignalOnlyRule implements Rule {

	private OrdersManager ordersManager;
	private List orders;	
	private String className;
	private int maxBarsBack = 0;
	/**
	 * Backs resourceFinder, so entries put here in reset are what the class loader compiles.
	 */
	private HashMap sources;
	private ResourceFinder resourceFinder;
        
        
    public SignalOnlyRule() {	
		this.ordersManager = null;
		this.className = "";	
		this.sources = new HashMap<>();
		this.resourceFinder = new MapResourceFinder(sources);	
	}
 
	public List getOrders() {
		return orders;
	}
		
	public Vector getParameters() {
		Vector v = new Vector<>();
		
                
    	return v;
    }
	
    public void setParameters(Vector params) {
		// Index 1 holds the text stored as source in reset, and index 2 holds an IntPair whose
		// second value is the bars-back limit.
		className = ((ParamDescriptor)params.get(1)).getActive().getValue().toString();
	
		maxBarsBack = ((IntPair)((ParamDescriptor)params.get(2)).getActive().getValue()).getSecond();
    	
		reset();
	}
      
	public void update(MarketStatus i) throws EvaluationException, DataException {

		orders = null;

		/**
		 * Call User Rule.
		 */
		if ( ordersManager != null ) {
			// With no compiled manager, orders simply stays null.
			try {
				orders = ordersManager.getOrders(i);
			} catch ( MaxBarsBackOverflowCustomRuntimeException e ) {
				((MarketStatusImpl)i).resetRealBar();
				Util.printToEditorConsole( xorDecode("") );
				
				// If the bars needed exceed maxBarsBack, the error becomes a DataException with
				// orders cleared; otherwise the manager's memory is reset and EvaluationException
				// is thrown.
				if ( !checkMemoryLimit(e.getBarsBack()) ) {
					clearOrders();
					Util.printToEditorConsole( e.getErrorMessage() );
					throw new DataException( e.getErrorMessage() );
				} else {
					throw new EvaluationException( "" );
				}
								
			} catch (CustomRuntimeException e) {
				clearOrders();
				Util.printToEditorConsole( e.getErrorMessage() );
				throw new DataException( e.getErrorMessage() );
			} 
		}
	}
             
    /**
     * 0 means no limit; otherwise minValue must not exceed maxBarsBack, so a limit of 50 with 60
     * bars needed fails. Only a passing check resets the manager's memory.
     */
    private boolean checkMemoryLimit(int minValue) {
		boolean isOk = false;
		if ( maxBarsBack == 0 ) {
			isOk = true;
		} else {
			if ( maxBarsBack < minValue ) {
				isOk = false;
			} else {
				isOk = true;
			}
		}
		
		if ( isOk ) {
			ordersManager.resetMemory(0);
		}
		
		return isOk;
	}
    
	public void onBar( MarketStatus s ) {
	}

	public void reset() {
		
		if ( className != null && !"".equals(className) ) {
			
			try {
				sources.put( xorDecode(""), className.getBytes() );				
				// A new loader is built on each reset, so the current source is compiled afresh.
				ClassLoader cl = new JavaSourceClassLoader(this.getClass().getClassLoader(), resourceFinder, null, DebuggingInformation.NONE);			
				ordersManager = (OrdersManager)cl.loadClass( xorDecode("") ).newInstance(); 
				
				if ( ordersManager != null ) {
					ordersManager.setMaxBarsBack(maxBarsBack);
				}				
			} catch (InstantiationException e ) {
				// Failures are only printed, leaving ordersManager as it was before this reset.
				e.printStackTrace();
			}catch (IllegalAccessException e2) { 
				e2.printStackTrace();
			} catch (ClassNotFoundException e3) {
				e3.printStackTrace();
			} catch (IllegalArgumentException ee) {  				
				ee.printStackTrace();
			} catch (SecurityException de) {
				 
				de.printStackTrace();
			} 
		}
		
		// Pending orders are dropped even when nothing was compiled.
		clearOrders();
	}

	private void clearOrders() {
		orders = null;	
	}
	
	/**
	 * XORs each character with one of five keys chosen by its index modulo 5.
	 */
	private static String xorDecode(String encoded) {
	        char[] chars = encoded.toCharArray();
	        int l = chars.length;
	        for ( int i=0; i<l; i++ ) {
	                int key;
	                switch ( i % 5 ) {
	                        case 0: key = 82; break;
	                        case 1: key = 68; break;
	                        case 2: key = 35; break;
	                        case 3: key = 73; break;
	                        default: key = 52; break;
	                }
	                chars[i] = (char)(chars[i] ^ key);
	        }
	        return new String(chars);
	}  
        

}
