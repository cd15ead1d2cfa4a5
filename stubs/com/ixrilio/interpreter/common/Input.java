/*
 * Stand-in for the outside interpreter package (com.ixrilio.interpreter): this
 * class stands in for its script input, a named value with a type number and an
 * expression. The stand-in holds only what the project calls; scripts written in
 * the original trading-script language will not run.
 */
package com.ixrilio.interpreter.common;

public class Input {

    private final String name;
    private final int type;
    private String expression;

    public Input(String name, int type, String expression) {
        this.name = name;
        this.type = type;
        this.expression = expression;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /**
     * Copies the array and every input in it. A null array gives an empty
     * array; a null entry stays null.
     */
    public static Input[] cloneInputsArray(Input[] inputs) {
        if (inputs == null) {
            return new Input[0];
        }
        Input[] copy = new Input[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            Input in = inputs[i];
            if (in != null) {
                copy[i] = new Input(in.name, in.type, in.expression);
            }
        }
        return copy;
    }
}
