/*
 * Ground control point that pairs an image pixel with a geographic coordinate. It is stored as a
 * JSON array [x, y, latitude, longitude] with the coordinate values written unchanged, or as CSV
 * rows in degrees that loadFromCSV converts to radians.
 */
package org.cymetix.manager.resource.editor;

import jakarta.json.Json;
import jakarta.json.JsonArray;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.cymetix.api.data.Coordinate;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.operation.CSVFileReader;

public class GeographicControlPoint {

	public Point2D.Double imagepixel; //x, y
	public Coordinate coordinate; //latitude, longitude

	public GeographicControlPoint(Point2D.Double imagepixel, Coordinate coordinateUncorrected) {
		this.imagepixel = imagepixel;
		this.coordinate = coordinateUncorrected;
	}

	/**
	 * Expects at least four elements. Pixel values are read with getInt, so 12.0 as written by
	 * toJSON comes back as 12.
	 */
	public GeographicControlPoint(JsonArray json) {
		imagepixel = new Point2D.Double(json.getInt(0), json.getInt(1));
		coordinate = new Coordinate(json.getJsonNumber(2).doubleValue(), json.getJsonNumber(3).doubleValue());
	}

	public JsonArray toJSON() {
		return Json.createArrayBuilder()
				.add(imagepixel.getX())
				.add(imagepixel.getY())
				.add(coordinate.latitude)
				.add(coordinate.longitude)
				.build();
	}

	/**
	 * The checks treat NaN as a non-numeric cell. Only a first row that is entirely NaN, such as
	 * the header saveToCSV writes, is skipped; NaN anywhere else throws. Pixels are truncated to
	 * whole numbers (12.7 becomes 12), and degrees become radians.
	 */
	static List<GeographicControlPoint> loadFromCSV(Source source) throws IOException {
		double[][] data = new CSVFileReader(source).readArrayOfDoubles();

		List<GeographicControlPoint> controlPoints = new ArrayList<>();
		for(int rowIndex = 0; rowIndex < data.length; rowIndex++) {
			double[] row = data[rowIndex];
			if(row.length < 4)
				throw new IOException("A ground control point CSV row has fewer than four columns.");

			if(rowIndex == 0
					&& Double.isNaN(row[0])
					&& Double.isNaN(row[1])
					&& Double.isNaN(row[2])
					&& Double.isNaN(row[3]))
				continue;

			if(Double.isNaN(row[0]) || Double.isNaN(row[1]) || Double.isNaN(row[2]) || Double.isNaN(row[3]))
				throw new IOException("A ground control point CSV row contains a non-numeric value.");

			controlPoints.add(new GeographicControlPoint(
					new Point2D.Double((int) row[0], (int) row[1]),
					new Coordinate(Math.toRadians(row[2]), Math.toRadians(row[3]))));
		}
		return controlPoints;
	}

	static void saveToCSV(Source source, List<GeographicControlPoint> controlPoints) throws IOException {
		// The header row is the one loadFromCSV skips, and latitude and longitude are converted
		// back to degrees so saved files read in again unchanged.
		StringBuilder csv = new StringBuilder("x, y, latitude, longitude");
		for(GeographicControlPoint controlPoint : controlPoints) {
			csv.append("\n").append(controlPoint.imagepixel.getX()).append(", ");
			csv.append(controlPoint.imagepixel.getY()).append(", ");
			csv.append(Math.toDegrees(controlPoint.coordinate.latitude)).append(", ");
			csv.append(Math.toDegrees(controlPoint.coordinate.longitude));
		}
		IOUtilities.writeStringToFile(source, csv.toString());
	}

	@Override
	public String toString() {
		if(imagepixel == null)
			return "GCP @ no pixel location and no coordinate";

		if(coordinate == null)
			return "GCP @ [" + imagepixel.getX() + "," + imagepixel.getY() + "] no coordinate";

		return "GCP @ [" + imagepixel.getX() + "," + imagepixel.getY() + "] " + coordinate;
	}
}
