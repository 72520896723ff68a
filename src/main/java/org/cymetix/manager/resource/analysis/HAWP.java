/*
 * Runs the HAWP ONNX model over a layer's image prepared at 512 pixels and turns each detected
 * line segment scoring at least the threshold into a point Feature placed in the layer's
 * latitude/longitude frame. Any failure, from loading the model to reading outputs, is printed and
 * yields an empty list.
 */
package org.cymetix.manager.resource.analysis;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.cymetix.api.data.Coordinate;
import org.cymetix.kernal.io.InstalledFile;
import org.cymetix.manager.resource.analysis.sam.BxCxHxWxImage;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.layer.GeorectifiableLayer;

public class HAWP
{
	public final static String PATH = "addons/machinelearning/hawp/";
	
	/**
	 * Minimum score for a detected line segment to be kept.
	 */
	public final static float threshold = 0.985f;

	public static final List<Feature> identify( GeorectifiableLayer layer )
	{
		try( final OrtSession model = OrtEnvironment.getEnvironment().createSession( new InstalledFile( PATH + "hawp_512x512_float32.onnx" ).toFile().toPath().toString() ) )
		{
			final OrtEnvironment env = OrtEnvironment.getEnvironment();
			final String imageInputName = model.getInputNames().iterator().next();
			final BxCxHxWxImage image = new BxCxHxWxImage( layer.getImage(), 512, 1f );
			
			final LinkedHashMap<String, OnnxTensor> inputs = new LinkedHashMap<String, OnnxTensor>();
			final OnnxTensor tensor = image.asTensor( env );
			inputs.put( imageInputName, tensor );

			float[][] lines;
			float[]   scores;
			//-- Run the model
			try( tensor; OrtSession.Result result = model.run( inputs ) )
			{
				//-- Extract the output data
				lines     = ( float[][] ) result.get( 0 ).getValue();
				// Output 0 holds a row of four values per segment and output 1 a score per segment
				// at the same index.
				scores    = ( float[]   ) result.get( 1 ).getValue();
			}
			
			final ArrayList<Feature> features = new ArrayList<>();
			
			for( int i = 0; i < lines.length; i++ )
			{
				float s    = scores[ i ];
				float x0 = lines[ i ][ 0 ];
				float y0 = lines[ i ][ 2 ];
				float x1 = lines[ i ][ 1 ];
				float y1 = lines[ i ][ 3 ];
				
				if( scores[ i ] < threshold )
				{
					continue;
				}
				
				// Each value is divided by 512, scaled by 4 and shifted by 0.5, then multiplied by
				// the layer span and added to its center; a value of 128 gives 128/512*4 - 0.5 =
				// 0.5, half the span past the center.
				Coordinate c3 = new Coordinate(
						( ( y1 / ( float ) 512d * 4f ) - 0.5f ) * layer.getHeightLatitude()  + layer.getCenterLatitude(),
						( ( y0 / ( float ) 512d * 4f ) - 0.5f ) * layer.getWidthLongitude() + layer.getCenterLongitude() );
				
				Feature f = new Feature( c3 );
				features.add( f );
			}
			
			return features;
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		
		return List.of();		
	}
}
