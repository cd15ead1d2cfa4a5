/*
 * Holds one row of plotted output: a name, parallel arrays of labels, values and colours, and an
 * annotation list that starts empty and grows.
 */
package indicators;

import java.util.ArrayList;
import java.util.List;

public class PlotPoint {
	
	private String name;
	private String[] labels;
	private String[] values;
	private java.awt.Color[] colors;

	private java.util.List annotations;

	
	/**
	 * The arrays are kept by reference, so later changes made by the caller show through the
	 * getters.
	 */
	public PlotPoint(String name, 
					   String[] labels, 
					   String[] values,
					   java.awt.Color[] colors) {
		super();
		
		this.name 				= name;
		this.labels 			= labels;
		this.values 			= values;
		this.colors 			= colors;
		this.annotations 		= new ArrayList();
	}

	
	/**
	 * @return the colors of the row
	 */
	public java.awt.Color[] getColors() {
		return colors;
	}

	/**
	 * @return the labels
	 */
	public String[] getLabels() {
		return labels;
	}

	/**
	 * @return the values
	 */
	public String[] getValues() {
		return values;
	}
	
	/**
	 * @param labels The labels to set.
	 */
	public void setLabels(String[] labels) {
		this.labels = labels;
	}

	/**
	 * @param values The values to set.
	 */
	public void setValues(String[] values) {
		this.values = values;
	}
	
	/**
	 * The live list is returned, so callers add annotations to it directly.
	 */
	public List getAnnotations() {
		return this.annotations;
	}
}
