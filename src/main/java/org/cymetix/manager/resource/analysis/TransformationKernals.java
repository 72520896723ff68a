/*
 * Radial kernel functions for ThinPlateSpline, each returning its value at distance r when
 * options.derivative is 0 and its first derivative in r when it is 1, and throwing
 * IllegalArgumentException for any other order. Two are KernelFunction classes, and the rest are
 * static methods with the same parameters.
 */
package org.cymetix.manager.resource.analysis;

public class TransformationKernals
{
	public static class LinearKernel implements ThinPlateSpline.KernelFunction
	{
		@Override
		public double compute(double r, ThinPlateSpline.Options options)
		{
			double d;
			
			switch (options.derivative) {
			
				case 0: d = r; break;
						
				case 1: d = 1; break;
	
				default: throw new IllegalArgumentException("Derivative of order " + options.derivative + " not implemented");
			}
		
			return d;
		}
	}
	
	/**
	 * r³ with derivative 3r²; for example, r = 2 gives 8 and 12.
	 */
	public static double cubicKernel(double r, ThinPlateSpline.Options options)
	{
		switch (options.derivative) {
	    	
			case 0: return Math.pow(r, 3);
				
			case 1: return 3*Math.pow(r, 2);
	
			default: throw new IllegalArgumentException("Derivative of order " + options.derivative + " not implemented");
		}
	}
	
	public static double quinticKernel(double r, ThinPlateSpline.Options options)
	{
		switch (options.derivative) {
	    	
			case 0: return Math.pow(r, 5);
				
			case 1: return 5*Math.pow(r, 4);
	
			default: throw new IllegalArgumentException("Derivative of order " + options.derivative + " not implemented");
		}
	}
	
	public static class ThinPlateKernel implements ThinPlateSpline.KernelFunction
	{
		@Override
		public double compute(double r, ThinPlateSpline.Options options)
		{
			double d;
			
			switch (options.derivative) {
			
				// r² ln r tends to 0 as r → 0, so r == 0 returns 0 instead of evaluating log(0).
				case 0: d = (r == 0) ? 0 : Math.pow(r, 2)*Math.log(r); break;
						
				// The derivative of r² ln r is 2r ln r + r.
				case 1: d = (r == 0) ? 0 : r + 2*r*Math.log(r); break;
	
				default: throw new IllegalArgumentException("Derivative of order " + options.derivative + " not implemented");
			}
		
			return d;
		}
	}
	
	public static double gaussianKernel(double r, ThinPlateSpline.Options options)
	{
		// An epsilon of 0 is replaced by 1 in the shared options object, so later calls with the
		// same options see 1; with epsilon 1 and r = 1 the value is e⁻¹ ≈ 0.368.
		if (options.epsilon == 0.0) options.epsilon = 1.0;
		switch (options.derivative) {
	    	
			case 0: return Math.exp(-Math.pow(r/options.epsilon, 2));
				
			case 1: return -2*r/Math.pow(options.epsilon, 2)*Math.exp(-Math.pow(r/options.epsilon, 2));
	
			default: throw new IllegalArgumentException("Derivative of order " + options.derivative + " not implemented");
		}
	}
	
	public static double inverseMultiquadricKernel(double r, ThinPlateSpline.Options options)
	{
		if (options.epsilon == 0.0) options.epsilon = 1.0;
		// 3/2.0 is evaluated in floating point as 1.5; at r = 0 the value is 1 and the derivative
		// is 0.
		if      (options.derivative == 0) return 					   1/Math.sqrt(1 + Math.pow(r/options.epsilon, 2));
		else if (options.derivative == 1) return -(r/(Math.pow(options.epsilon, 2)*Math.pow(1 + Math.pow(r/options.epsilon, 2), 3/2.0)));
		else throw new IllegalArgumentException("Derivative of order " + options.derivative + " not implemented");
	}
	
	public static double multiquadricKernel(double r, ThinPlateSpline.Options options)
	{
		if (options.epsilon == 0.0) options.epsilon = 1.0;
		// At r = 0 the value is 1 and the derivative is 0 for any nonzero epsilon.
		if      (options.derivative == 0) return 					  Math.sqrt(1 + Math.pow(r/options.epsilon, 2));
		else if (options.derivative == 1) return   (r/(Math.pow(options.epsilon, 2)*Math.sqrt(1 + Math.pow(r/options.epsilon, 2))));
		else throw new IllegalArgumentException("Derivative of order " + options.derivative + " not implemented");
	}
}
