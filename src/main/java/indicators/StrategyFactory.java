/*
 * Maps integer ids to Rule implementations and wraps the chosen rule in a StrategyImpl along with
 * the execution policy and listener. An id with no case gives no rule, and createStrategy then
 * returns null instead of a strategy.
 */
package indicators;

public class StrategyFactory {
	
	private static Rule createRule(int id) {
		Rule strategy = null;
        switch(id) {
	        case 49 : {strategy=new EntryRule();break;}
	        case 61 : {strategy=new RangeBreakoutStrategy3();break;}
	        case 51 : {strategy=new TrailingStopRule();break;}
	        case 57 : {strategy=new LimitEntryRule();break;}
	        case 48 : {strategy=new ExitRule();break;}
	        
	        case 59 : {strategy=new ScaleRule();break;}
	        case 50 : {strategy=new StopRule();break;}
	        case 52 : {strategy=new ProfitTargetRule();break;}
	        case 54 : {strategy=new TimeExitRule();break;}
	        case 60 : {strategy=new BreakEvenRule();break;}
	        case 58 : {strategy=new StopEntryRule();break;}
	        case 53 : {strategy=new BandReversalStrategy();break;}
	        
	        case 62 : {strategy=new SignalOnlyRule();break;}
	        // PeriodRule is the only rule here built with constructor arguments.
	        case 47 : {strategy=new PeriodRule(9,20);break;}
            case 63 : {strategy=new AlertRule();break;}
        }
		return strategy;
	}
	
	public static StrategyBase createStrategy(int id, String executionPolicy, StrategyListener listener) {
		Rule rule=createRule(id);
		if(rule==null) {
			return null;
		}
		return new StrategyImpl(rule,executionPolicy,listener);
	}
    
}
