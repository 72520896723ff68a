/*
 * Maps a numeric input to a value through a list of thresholds kept in descending order, each
 * paired with a value at the same index. Callers chain above(t) or below(t) with valueIS(v) to
 * insert a threshold and its value, then get(x) returns the value of the first threshold that x
 * reaches.
 */
package org.cymetix.manager.display.render2d;

import java.util.ArrayList;

public class ThresholdParameter<P>
{
	ArrayList<Double> thresholds = new ArrayList<Double>(10);
	ArrayList<P> values = new ArrayList<P>(10);

	private int insertThresholdIndex = 0;
	private int insertValueIndex = 0;
	private double thresholdToInsert = 0.0;
	
	/**
	 * The value takes the threshold's own slot, so get returns it for inputs at or above that
	 * threshold.
	 */
	public ThresholdParameter above(double threshold) 
	{
		thresholdToInsert = threshold;
		insertThresholdIndex = getInsertIndex(threshold);
		insertValueIndex = insertThresholdIndex;
		return this;
	}
	
	/**
	 * The value goes one slot after the threshold, the slot get uses for inputs below it that
	 * reach the next threshold.
	 */
	public ThresholdParameter below(double threshold) 
	{
		thresholdToInsert = threshold;
		insertThresholdIndex = getInsertIndex(threshold);
		insertValueIndex = insertThresholdIndex + 1;
		return this;
	}
	
	public ThresholdParameter valueIS(P parameterValue) 
	{
		if(thresholds.isEmpty() || insertThresholdIndex > thresholds.size() - 1 || thresholds.get(insertThresholdIndex) != thresholdToInsert)
		{
			thresholds.add(insertThresholdIndex, thresholdToInsert);
		}
		// When the value slot lies past the end, a null fills the gap first; for example, below(5)
		// on empty lists stores values [null, v].
		if(insertValueIndex > values.size())
		{
			values.add(insertValueIndex - 1, null);
			values.add(insertValueIndex, parameterValue);
		}
		else
		{
			values.add(insertValueIndex, parameterValue);
		}
		return this;
	}
	
	public P get(double threshold)
	{

		for(int i = 0; i < thresholds.size(); i++)
		{
			double threshold_to_test = thresholds.get(i);

			if(threshold >= threshold_to_test)
			{
				return values.get(i);
			}
		}

		//get last parameter as last resort
		return values.get(values.size() - 1);
	}

	public int getInsertIndex(double threshold) {

		for (int i = 0; i < thresholds.size(); i++) {
			double threshold_to_test = thresholds.get(i);

			if (threshold >= threshold_to_test) {
				return i;
			}
		}

		//insert at the end as last resort
		return thresholds.size();
	}
	
	double max = Double.POSITIVE_INFINITY;
	
	public double max()
	{
		return max;
	}
	public ThresholdParameter max(double max)
	{
		this.max = max;
		return this;
	}
}
