/*
 * Built from a BufferedImage; asTensor takes an OrtEnvironment, may throw OrtException, and
 * returns null.
 */
package org.cymetix.manager.resource.analysis.sam;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;

import java.awt.image.BufferedImage;

public class SamImage {

	public SamImage(BufferedImage img) {
		
	}
	
	public OnnxTensor asTensor(OrtEnvironment env) throws OrtException {
		return null;
	}
	
}
