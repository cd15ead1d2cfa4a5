package indicators;

public class StrategyFactory {
	
	private static Rule createRule(int id) {
		Rule strategy = null;
        switch(id) {
	        case 49 : {strategy=new BreakoutStrategy();break;}
	        case 61 : {strategy=new RangeBreakoutStrategy3();break;}
	        case 51 : {strategy=new RangeBreakoutStrategy();break;}
	        case 57 : {strategy=new RangeBreakoutStrategy2();break;}
	        case 48 : {strategy=new GapBreakoutStrategy();break;}
	        
	        case 59 : {strategy=new HullMovingAverageStrategy();break;}
	        case 50 : {strategy=new MovingAverageCrossStrategy();break;}
	        case 52 : {strategy=new AdaptiveAverageStrategy();break;}
	        case 54 : {strategy=new EmaCrossStrategy();break;}
	        case 60 : {strategy=new ThreeBarReversalStrategy();break;}
	        case 58 : {strategy=new LogTrendStrategy();break;}
	        case 53 : {strategy=new BandReversalStrategy();break;}
	        
	        case 62 : {strategy=new DynamicSourceStrategy();break;}
	        case 47 : {strategy=new DatasetSignalStrategy(9,20);break;}
            case 63 : {strategy=new BxSignalStrategy();break;}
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
