/*
 * Stores an instrument's symbol, exchange, display name and price precision. All four are set once
 * in the constructor and have no setters.
 */
package indicators;

public class SymbolInfo
{
    private String symbol;
    private String exchange;
    private String name;
    private int precision;
   
    public SymbolInfo(String symbol,String exchange,String name,int precision)
    {
        this.symbol = symbol;
        this.exchange = exchange;
        this.name = name;
        this.precision = precision;
    }
    
    public int getPrecision()
    {
        return this.precision;
    }

    public String getName()
    {
        return this.name;
    }

    public String getSymbol()
    {
        return this.symbol;
    }

    public String getExchange()
    {
        return this.exchange;
    }
}
