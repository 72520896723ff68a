/*
 * Reads GeoTIFF placement data from a TIFF image's native Image I/O metadata and turns it into a
 * georectification record that is merged into the source's JSON metadata. The record holds center
 * latitude and longitude, width, height and rotation, all in radians. GeoTIFFMetaData walks the
 * metadata tree once and keeps tag values as strings. It then parses image size, pixel scale,
 * tiepoint, model transformation and GeoKeys in a fixed order, because the tiepoint origin depends
 * on the scale parsed before it. updateRRMetaDataWithGeoTIFFMetaData maps the four image corners
 * through that model, projects them to WGS84 with Proj4J and reduces them to the record through
 * createGeorectificationFromCorners.
 */
package org.cymetix.manager.resource.type;

import jakarta.json.Json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.logging.Logger;
import java.util.stream.StreamSupport;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GeoTIFF extends BasicImageSource {
	private final static Logger log = Logger.getLogger(GeoTIFF.class.getName());

	public GeoTIFF(Source s) {
		super(s);
	}
	/**
	 * Null until updateRRMetaDataWithGeoTIFFMetaData builds it. It is assigned before any
	 * projection work, so it stays set even if a later step throws.
	 */
	private GeoTIFFMetaData metaGeo = null;

	/**
	 * TIFF tag numbers and GeoKey ids matched against the "number" attributes and GeoKey directory
	 * entries. The two raster type values are the only accepted GTRasterTypeGeoKey values.
	 */
	private static final int ImageWidth = 256;
	private static final int ImageHeight = 257;
	private static final int StripOffsets = 273;
	private static final int StripByteCounts = 279;
	private static final int ColorMap = 320;
	private static final int GTRasterTypeGeoKey = 1025;
	private static final int ProjectedCSTypeGeoKey = 3072;
	private static final int GeographicTypeGeoKey = 2048;
	private static final int ModelPixelScaleTag = 33550;
	private static final int ModelTiepointTag = 33922;
	private static final int ModelTransformationTag = 34264;
	private static final int GeoKeyDirectoryTag = 34735;
	private static final int GeoDoubleParamsTag = 34736;
	private static final int GeoAsciiParamsTag = 34737;
	private static final int RasterPixelIsArea = 1;
	private static final int RasterPixelIsPoint = 2;

	@Override
	public Optional<DataSource.NativeMetaData> getNativeMetaData() {
		// Empty until updateRRMetaDataWithGeoTIFFMetaData has run at least as far as parsing the
		// metadata.
		return Optional.ofNullable(metaGeo);
	}
	/**
	 * Angles and extents are in radians. A NaN in any component makes isFinite false, and that
	 * stops the JSON update.
	 */
	private record Georectification(
			double latitude,
			double longitude,
			double width,
			double height,
			double rotation) {
		public boolean isFinite() {
			return Double.isFinite(latitude) &&
					Double.isFinite(longitude) &&
					Double.isFinite(width) &&
					Double.isFinite(height) &&
					Double.isFinite(rotation);
		}
	}
	
	public void updateRRMetaDataWithGeoTIFFMetaData(IIOMetadata metaIIO) {
		try {
			metaGeo = new GeoTIFFMetaData(metaIIO);

			CRSFactory crsFactory = new CRSFactory();
			CoordinateTransformFactory ctFactory = new CoordinateTransformFactory();
			// For this geographic CRS, Proj4J coordinates carry longitude in x and latitude in y,
			// in degrees, which is why createGeorectificationFromCorners reads x as longitude.
			CoordinateReferenceSystem WGS84 = crsFactory.createFromName("epsg:4326");
			// The name is "epsg:" plus the GeoKey code, or the default when no valid key was
			// found. If Proj4J throws for the code, the catch below leaves the JSON unchanged.
			CoordinateReferenceSystem tiffProjection = crsFactory.createFromName(
					metaGeo.projection());
			
			CoordinateTransform toWGS84 = ctFactory.createTransform(tiffProjection, WGS84);

			// Corners use the edge coordinates from the min/max pixel methods. For a 100 by 50
			// PixelIsArea image the pixel points are (0,0), (100,0), (100,50) and (0,50), taken
			// clockwise from upper left.
			ProjCoordinate upperleft = toWGS84.transform(
					metaGeo.modelCoordinateForPixel(metaGeo.minPixelX(), metaGeo.minPixelY()),
					new ProjCoordinate());
			ProjCoordinate upperright = toWGS84.transform(
					metaGeo.modelCoordinateForPixel(metaGeo.maxPixelX(), metaGeo.minPixelY()),
					new ProjCoordinate());
			ProjCoordinate lowerright = toWGS84.transform(
					metaGeo.modelCoordinateForPixel(metaGeo.maxPixelX(), metaGeo.maxPixelY()),
					new ProjCoordinate());
			ProjCoordinate lowerleft = toWGS84.transform(
					metaGeo.modelCoordinateForPixel(metaGeo.minPixelX(), metaGeo.maxPixelY()),
					new ProjCoordinate());

			Georectification map = createGeorectificationFromCorners(upperleft, upperright,
					lowerright, lowerleft, metaGeo.pixelWidth(), metaGeo.pixelHeight());
			// A missing tiepoint or scale leaves the origin or scale at NaN, and that flows
			// through the transform into NaN corners. The report is still logged so the cause
			// shows in the log.
			if (!map.isFinite()) {
				metaGeo.logImportReport(map);
				log.warning("GeoTIFF georectification metadata is incomplete or unsupported; "
						+ "skipping RR georectification metadata update.");
				return;
			}
			metaGeo.logImportReport(map);

			// Copies the current metadata object, adds or replaces its "georectification" member,
			// then stores the result through the metadata setter. Other members are kept.
			metadata(
					Json.createObjectBuilder(metadata()).
						add("georectification", Json.createObjectBuilder().
							add("mapLatitude", map.latitude()).
							add("mapLongitude", map.longitude()).
							add("mapWidth", map.width()).
							add("mapHeight", map.height()).
							add("mapRotation", map.rotation())
								).build()
			);
		} catch (Exception e) {
			// Any failure here is only printed, and metadata() is then left as it was.
			e.printStackTrace();
		}
	}

	/**
	 * Reduces four projected corners to one center, size and rotation by taking averaged gradients
	 * across the image. All inputs are converted to radians first, so every output is in radians.
	 */
	private static Georectification createGeorectificationFromCorners(ProjCoordinate upperleft,
			ProjCoordinate upperright, ProjCoordinate lowerright, ProjCoordinate lowerleft,
			int pixelWidth, int pixelHeight) {
		double ulLon = Math.toRadians(upperleft.x);
		double ulLat = Math.toRadians(upperleft.y);
		double urLon = Math.toRadians(upperright.x);
		double urLat = Math.toRadians(upperright.y);
		double lrLon = Math.toRadians(lowerright.x);
		double lrLat = Math.toRadians(lowerright.y);
		double llLon = Math.toRadians(lowerleft.x);
		double llLat = Math.toRadians(lowerleft.y);

		// The center is the plain mean of the four corners. It is computed before the size check,
		// so a zero-size image still gets a position.
		double centerLon = (ulLon + urLon + lrLon + llLon) / 4.0;
		double centerLat = (ulLat + urLat + lrLat + llLat) / 4.0;
		if (pixelWidth <= 0 || pixelHeight <= 0) {
			return new Georectification(centerLat, centerLon, 0, 0, 0);
		}

		// Each gradient averages two opposite edges and divides by the pixel count, giving radians
		// per pixel along image x and y. Example: corners ul (0,1), ur (2,1), lr (2,0), ll (0,0)
		// with 200 by 100 pixels give dLonDx 0.01, dLatDy -0.01 and both cross terms 0.
		double dLonDx = ((urLon + lrLon) - (ulLon + llLon)) / 2.0 / pixelWidth;
		double dLonDy = ((llLon + lrLon) - (ulLon + urLon)) / 2.0 / pixelHeight;
		double dLatDx = ((urLat + lrLat) - (ulLat + llLat)) / 2.0 / pixelWidth;
		double dLatDy = ((llLat + lrLat) - (ulLat + urLat)) / 2.0 / pixelHeight;

		// Skew is the difference between the top and bottom edge vectors. It is only logged when
		// it exceeds one percent of the averaged horizontal edge length, and the result still uses
		// the averaged gradients.
		double skewLon = (urLon - ulLon) - (lrLon - llLon);
		double skewLat = (urLat - ulLat) - (lrLat - llLat);
		if (Math.hypot(skewLon, skewLat) >
				Math.hypot(dLonDx * pixelWidth, dLatDx * pixelWidth) * 0.01) {
			log.fine("GeoTIFF model transform contains skew; "
					+ "approximating with center, scale, and rotation.");
		}

		// Continuing the example: width = 200 × 0.01 = 2, height = 100 × 0.01 = 1, and rotation =
		// atan2(0, 0.01) = 0. Height uses a magnitude, so the downward sign of dLatDy does not
		// make it negative.
		double width = pixelWidth * Math.hypot(dLonDx, dLonDy);
		double height = pixelHeight * Math.hypot(dLatDx, dLatDy);
		double rotation = Math.atan2(-dLonDy, dLonDx);

		return new Georectification(centerLat, centerLon, width, height, rotation);
	}

	/**
	 * Holds parsed GeoTIFF state built from one metadata tree. Each member starts as NaN, zero or
	 * the default CRS and is overwritten only when its tag parses.
	 */
	public static class GeoTIFFMetaData implements DataSource.NativeMetaData {
		/**
		 * Maps each tag number to every descendant "value" string, in document order. The parse
		 * methods convert these strings on demand.
		 */
		private final Map<Integer, List<String>> fields = new HashMap<>();
		/**
		 * For strip offsets, strip byte counts and the color map, only the value count is kept,
		 * and only the report uses it.
		 */
		private final Map<Integer, Integer> skippedFieldValueCounts = new HashMap<>();
		private double originx = Double.NaN;
		private double originy = Double.NaN;
		private double scalex = Double.NaN;
		private double scaley = Double.NaN;
		private int pixelw = 0;
		private int pixelh = 0;
		/**
		 * Used when no GeoKey supplies a usable EPSG code. parseGeoKeyDirectory also compares
		 * against it to decide whether the geographic key may apply.
		 */
		private String projection = "epsg:4326";
		/**
		 * Holds 16 values of a 4×4 row-major matrix when the tag had at least 16 numeric values.
		 * When set, it takes precedence over origin and scale.
		 */
		private double[] modelTransformation = null;
		private final Map<Integer, GeoKeyValue> geoKeys = new HashMap<>();
		private int rasterType = RasterPixelIsArea;

		public GeoTIFFMetaData(IIOMetadata m) {
			// The native format tree is the one whose field nodes carry the "number" and "value"
			// attributes this class reads.
			Node root = m.getAsTree(m.getNativeMetadataFormatName());

			// Order matters: parseTiepoint reads the scale set by parsePixelScale, and every parse
			// step reads the map filled by collectTIFFFields.
			collectTIFFFields(root);
			parseImageSize();
			parsePixelScale();
			parseTiepoint();
			parseModelTransformation();
			parseGeoKeyDirectory();
		}

		public int pixelWidth() {
			return pixelw;
		}

		public int pixelHeight() {
			return pixelh;
		}

		public String projection() {
			return projection;
		}

		/**
		 * PixelIsPoint puts coordinates at pixel centers, so the edges lie half a pixel outside. A
		 * 100-pixel width then spans -0.5 to 99.5 instead of 0 to 100.
		 */
		public double minPixelX() {
			return rasterType == RasterPixelIsPoint ? -0.5 : 0;
		}

		public double minPixelY() {
			return rasterType == RasterPixelIsPoint ? -0.5 : 0;
		}

		public double maxPixelX() {
			return rasterType == RasterPixelIsPoint ? pixelw - 0.5 : pixelw;
		}

		public double maxPixelY() {
			return rasterType == RasterPixelIsPoint ? pixelh - 0.5 : pixelh;
		}

		public ProjCoordinate modelCoordinateForPixel(double x, double y) {
			// Only the x and y rows are used, with indices 3 and 7 as translation. The z column
			// and the bottom row are ignored.
			if (modelTransformation != null) {
				return new ProjCoordinate(
						modelTransformation[0] * x + modelTransformation[1] * y +
								modelTransformation[3],
						modelTransformation[4] * x + modelTransformation[5] * y +
								modelTransformation[7]);
			}
			// Without a matrix, y is subtracted because raster rows grow downward while model y
			// grows upward. Example: origin (500000, 4000000), scale 30 and pixel (10, 20) give
			// (500300, 3999400).
			return new ProjCoordinate(originx + scalex * x, originy - scaley * y);
		}

		/**
		 * Walks every node recursively. Any node with a numeric "number" attribute becomes a
		 * field, and its children are still visited, so a later node with the same number replaces
		 * the earlier list.
		 */
		private void collectTIFFFields(Node n) {
			Optional<String> number = getAttribute(n, "number");
			if (number.isPresent()) {
				try {
					int tag = Integer.parseInt(number.get());
					if (isSkippedField(tag)) {
						skippedFieldValueCounts.put(tag, collectValues(n).size());
					} else {
						fields.put(tag, collectValues(n));
					}
				} catch (NumberFormatException e) {
					log.fine("Unable to parse TIFF tag number: " + number.get());
				}
			}

			NodeList children = n.getChildNodes();
			for (int i_child = 0; i_child < children.getLength(); i_child++) {
				collectTIFFFields(children.item(i_child));
			}
		}

		private List<String> collectValues(Node n) {
			ArrayList<String> values = new ArrayList<>();
			collectValues(n, values);
			return values;
		}

		/**
		 * Gathers "value" attributes depth first, which keeps nested values in document order.
		 */
		private void collectValues(Node n, List<String> values) {
			getAttribute(n, "value").ifPresent(values::add);

			NodeList children = n.getChildNodes();
			for (int i_child = 0; i_child < children.getLength(); i_child++) {
				collectValues(children.item(i_child), values);
			}
		}

		/**
		 * Text nodes and other nodes without attributes return null here, hence the check.
		 */
		private static Optional<String> getAttribute(Node n, String name) {
			NamedNodeMap attributes = n.getAttributes();
			if (attributes == null) {
				return Optional.empty();
			}
			Node attribute = attributes.getNamedItem(name);
			return attribute == null ? Optional.empty() : Optional.ofNullable(attribute.getNodeValue());
		}

		private static boolean isSkippedField(int tag) {
			return tag == StripOffsets ||
					tag == StripByteCounts ||
					tag == ColorMap;
		}

		/**
		 * Missing or non-numeric sizes stay 0, which makes createGeorectificationFromCorners
		 * return only a center.
		 */
		private void parseImageSize() {
			pixelw = getInt(ImageWidth).orElse(0);
			pixelh = getInt(ImageHeight).orElse(0);
		}

		/**
		 * Only the first two scale values are read, and the third (z) is ignored. Unparsable
		 * entries become NaN.
		 */
		private void parsePixelScale() {
			List<String> values = fields.getOrDefault(ModelPixelScaleTag, List.of());
			if (values.size() > 0) {
				scalex = parseDouble(values.get(0)).orElse(Double.NaN);
			}
			if (values.size() > 1) {
				scaley = parseDouble(values.get(1)).orElse(Double.NaN);
			}
		}

		private void parseTiepoint() {
			List<String> values = fields.getOrDefault(ModelTiepointTag, List.of());
			// Reads only the first tiepoint: raster x and y at indices 0 and 1, model x and y at 3
			// and 4. Index 2 (raster z) is skipped.
			if (values.size() < 5) {
				return;
			}

			Double rasterX = parseDouble(values.get(0)).orElse(0.0d);
			Double rasterY = parseDouble(values.get(1)).orElse(0.0d);
			Double modelX = parseDouble(values.get(3)).orElse(Double.NaN);
			Double modelY = parseDouble(values.get(4)).orElse(Double.NaN);

			// Shifts the tiepoint back to raster (0,0). Example: raster (10,20), model (1000,2000)
			// and scale (2,3) give origin (980, 2060). Without a scale, the model point itself is
			// used.
			originx = Double.isNaN(scalex) ?
					modelX : modelX - rasterX * scalex;
			originy = Double.isNaN(scaley) ?
					modelY : modelY + rasterY * scaley;
		}

		private void parseModelTransformation() {
			// Non-numeric entries are dropped before counting, so the matrix needs 16 parsable
			// values. Any values past 16 are ignored.
			List<Double> values = fields.getOrDefault(ModelTransformationTag, List.of()).stream().
					map(GeoTIFFMetaData::parseDouble).
					flatMap(Optional::stream).toList();
			if (values.size() < 16) {
				return;
			}

			modelTransformation = new double[16];
			for (int i = 0; i < modelTransformation.length; i++) {
				modelTransformation[i] = values.get(i);
			}
		}

		private void parseGeoKeyDirectory() {
			// The directory is a 4-value header followed by 4-value entries (key id, storage tag,
			// count, offset). The header's fourth value is the entry count.
			List<Integer> values = fields.getOrDefault(GeoKeyDirectoryTag, List.of()).stream().
					map(GeoTIFFMetaData::parseInt).
					flatMap(Optional::stream).toList();
			if (values.size() < 4) {
				return;
			}

			Integer keyCount = values.get(3);
			for (int i_key = 0; i_key < keyCount; i_key++) {
				int index = 4 + i_key * 4;
				// Stops when an entry would run past the list. For example, with 10 values only
				// entry 0 (indices 4 to 7) is read.
				if (index + 3 >= values.size()) {
					return;
				}

				Integer keyId = values.get(index);
				Integer tiffTag = values.get(index + 1);
				Integer valueCount = values.get(index + 2);
				Integer valueOffset = values.get(index + 3);

				// Keys with an unknown storage tag are dropped, and a duplicate key id keeps its
				// last entry.
				decodeGeoKey(tiffTag, valueCount, valueOffset).ifPresent(value -> {
					geoKeys.put(keyId, value);
				});
			}

			// The projected CRS key is tried first, and codes outside 1 to 32766 are ignored.
			getGeoKeyInt(ProjectedCSTypeGeoKey).filter(epsg -> epsg > 0 && epsg < 32767).ifPresent(
					epsg -> projection = "epsg:" + epsg);

			// The geographic key is consulted only while the projection string still equals the
			// default.
			if (projection.equals("epsg:4326")) {
				getGeoKeyInt(GeographicTypeGeoKey).filter(epsg -> epsg > 0 && epsg < 32767).ifPresent(
						epsg -> projection = "epsg:" + epsg);
			}

			// A missing key, or any value other than the two known raster types, means
			// PixelIsArea.
			rasterType = getGeoKeyInt(GTRasterTypeGeoKey)
					.filter(value -> value == RasterPixelIsArea || value == RasterPixelIsPoint)
					.orElse(RasterPixelIsArea);
		}

		private Optional<GeoKeyValue> decodeGeoKey(int tiffTag, int valueCount, int valueOffset) {
			// Negative counts or offsets from the directory yield no value.
			if (valueCount < 0 || valueOffset < 0) {
				return Optional.empty();
			}

			return switch (tiffTag) {
				// Storage tag 0 means the value is held in the offset slot itself, so it is kept
				// as a single short.
				case 0 -> Optional.of(new GeoKeyValue(List.of(valueOffset), List.of(), ""));
				case GeoDoubleParamsTag -> Optional.of(new GeoKeyValue(
						List.of(), geoDoubleParams(valueOffset, valueCount), ""));
				case GeoAsciiParamsTag -> Optional.of(new GeoKeyValue(
						List.of(), List.of(), geoAsciiParams(valueOffset, valueCount)));
				default -> Optional.empty();
			};
		}

		private List<Double> geoDoubleParams(int offset, int count) {
				List<Double> values = fields.getOrDefault(GeoDoubleParamsTag, List.of()).stream().
					map(GeoTIFFMetaData::parseDouble).
					flatMap(Optional::stream).toList();
			// An offset past the end gives an empty list, and a count that runs past the end is
			// clipped.
			if (offset >= values.size()) {
				return List.of();
			}
			return values.subList(offset, Math.min(offset + count, values.size()));
		}

		private String geoAsciiParams(int offset, int count) {
			// All ASCII value strings are concatenated, so offsets index into the joined text.
			String ascii = String.join("", fields.getOrDefault(GeoAsciiParamsTag, List.of()));
			if (offset >= ascii.length()) {
				return "";
			}
			return ascii.substring(offset, Math.min(offset + count, ascii.length()));
		}

		/**
		 * Returns the first short only. Keys stored as doubles or ASCII give empty.
		 */
		private Optional<Integer> getGeoKeyInt(int keyId) {
			GeoKeyValue value = geoKeys.get(keyId);
			if (value == null || value.shorts().isEmpty()) {
				return Optional.empty();
			}
			return Optional.of(value.shorts().get(0));
		}

		public void logImportReport(Georectification rrGeorectification) {
			// The supplier defers formatting, so the report is built only when INFO logging is
			// enabled.
			log.info(() -> """
					GeoTIFF metadata import report
					  RR georectification result:
					    mapLatitude=%s
					    mapLongitude=%s
					    mapWidth=%s
					    mapHeight=%s
					    mapRotation=%s
					  Georeferencing status:
					%s
					  TIFF fields:
					%s
					  GeoKeys:
					%s
					""".formatted(
					formatDouble(rrGeorectification.latitude()),
					formatDouble(rrGeorectification.longitude()),
					formatDouble(rrGeorectification.width()),
					formatDouble(rrGeorectification.height()),
					formatDouble(rrGeorectification.rotation()),
					describeGeoreferencingStatus(),
					describeTIFFFields(),
					describeGeoKeys()));
		}

		private String describeGeoreferencingStatus() {
			StringBuilder report = new StringBuilder();
			report.append("    projection=").append(projection).append("\n");
			report.append("    rasterType=").append(rasterTypeName()).append("\n");
			// Follows the same precedence as modelCoordinateForPixel: the matrix first, then scale
			// plus tiepoint. Presence is checked on the raw fields, so unparsable values still
			// count as handled here.
			if (modelTransformation != null) {
				report.append("    placement=handled using ModelTransformationTag\n");
			} else if (fields.containsKey(ModelPixelScaleTag) &&
					fields.containsKey(ModelTiepointTag)) {
				report.append("    placement=handled using ModelPixelScaleTag + ModelTiepointTag\n");
			} else {
				report.append("    placement=incomplete; RR needs ModelTransformationTag or "
						+ "ModelPixelScaleTag + ModelTiepointTag\n");
			}
			report.append("    hasGeoKeyDirectory=")
					.append(fields.containsKey(GeoKeyDirectoryTag)).append("\n");
			report.append("    hasModelTransformation=")
					.append(modelTransformation != null).append("\n");
			report.append("    hasModelPixelScale=")
					.append(fields.containsKey(ModelPixelScaleTag)).append("\n");
			report.append("    hasModelTiepoint=")
					.append(fields.containsKey(ModelTiepointTag)).append("\n");
			return report.toString();
		}

		private String rasterTypeName() {
			return switch (rasterType) {
				case RasterPixelIsArea -> "PixelIsArea";
				case RasterPixelIsPoint -> "PixelIsPoint";
				default -> "Unknown(" + rasterType + ")";
			};
		}

		private String describeTIFFFields() {
			StringBuilder report = new StringBuilder();
			fields.entrySet().stream().sorted(Map.Entry.comparingByKey()).
					forEach(entry -> {
						report.append("    ").append(tagName(entry.getKey()))
								.append(" (").append(entry.getKey()).append("): ")
								.append(tiffHandlingStatus(entry.getKey()))
								.append("; values=").append(previewValues(entry.getValue()))
								.append("\n");
					});
			// Skipped fields are listed after the regular fields, each with only its value count.
			skippedFieldValueCounts.entrySet().stream().sorted(Map.Entry.comparingByKey()).
					forEach(entry -> {
						report.append("    ").append(tagName(entry.getKey()))
								.append(" (").append(entry.getKey()).append("): ")
								.append("skipped large image storage field; valueCount=")
								.append(entry.getValue()).append("\n");
					});
			// When both maps are empty, a single "none" line is written.
			if (report.isEmpty()) {
				report.append("    none\n");
			}
			return report.toString();
		}

		private String describeGeoKeys() {
			if (geoKeys.isEmpty()) {
				return "    none\n";
			}
			StringBuilder report = new StringBuilder();
			geoKeys.entrySet().stream().sorted(Map.Entry.comparingByKey()).
					forEach(entry -> {
						report.append("    ").append(geoKeyName(entry.getKey()))
								.append(" (").append(entry.getKey()).append("): ")
								.append(geoKeyHandlingStatus(entry.getKey()))
								.append("; value=").append(entry.getValue())
								.append("\n");
					});
			return report.toString();
		}

		private String tiffHandlingStatus(int tag) {
			return switch (tag) {
				case ImageWidth, ImageHeight -> "handled by RR as image dimensions";
				case ModelPixelScaleTag -> "handled by RR when ModelTransformationTag is absent";
				case ModelTiepointTag -> "handled by RR as affine anchor when "
						+ "ModelTransformationTag is absent";
				case ModelTransformationTag -> "handled by RR through corner transform, "
						+ "approximating skew if present";
				case GeoKeyDirectoryTag -> "handled by RR as GeoKey records";
				case GeoDoubleParamsTag, GeoAsciiParamsTag ->
						"decoded as GeoKey parameter storage";
				default -> "identified but not handled by RR";
			};
		}

		private String geoKeyHandlingStatus(int key) {
			return switch (key) {
				case GTRasterTypeGeoKey -> "handled by RR for PixelIsArea/PixelIsPoint bounds";
				case GeographicTypeGeoKey -> "handled by RR as EPSG geographic CRS fallback";
				case ProjectedCSTypeGeoKey -> "handled by RR when value is an EPSG projected CRS";
				default -> "decoded but not handled by RR";
			};
		}

		/**
		 * Gives a readable name to known tags for the report. Any other tag shows as the generic
		 * "TIFFTag" with its number beside it.
		 */
		private static String tagName(int tag) {
			return switch (tag) {
				case ImageWidth -> "ImageWidth";
				case ImageHeight -> "ImageHeight";
				case 258 -> "BitsPerSample";
				case 259 -> "Compression";
				case 262 -> "PhotometricInterpretation";
				case 266 -> "FillOrder";
				case StripOffsets -> "StripOffsets";
				case 274 -> "Orientation";
				case 277 -> "SamplesPerPixel";
				case 278 -> "RowsPerStrip";
				case StripByteCounts -> "StripByteCounts";
				case 284 -> "PlanarConfiguration";
				case 297 -> "PageNumber";
				case 318 -> "WhitePoint";
				case 319 -> "PrimaryChromaticities";
				case ColorMap -> "ColorMap";
				case ModelPixelScaleTag -> "ModelPixelScaleTag";
				case ModelTiepointTag -> "ModelTiepointTag";
				case ModelTransformationTag -> "ModelTransformationTag";
				case GeoKeyDirectoryTag -> "GeoKeyDirectoryTag";
				case GeoDoubleParamsTag -> "GeoDoubleParamsTag";
				case GeoAsciiParamsTag -> "GeoAsciiParamsTag";
				default -> "TIFFTag";
			};
		}

		private static String geoKeyName(int key) {
			return switch (key) {
				case GTRasterTypeGeoKey -> "GTRasterTypeGeoKey";
				case GeographicTypeGeoKey -> "GeographicTypeGeoKey";
				case ProjectedCSTypeGeoKey -> "ProjectedCSTypeGeoKey";
				default -> "GeoKey";
			};
		}

		/**
		 * Lists up to 8 values. A longer list shows its first 8, then the total; 20 values print 8
		 * followed by "... (20 values)".
		 */
		private static String previewValues(List<String> values) {
			if (values.size() <= 8) {
				return values.toString();
			}
			return values.subList(0, 8).toString() + " ... (" + values.size() + " values)";
		}

		private static String formatDouble(double value) {
			return Double.isFinite(value) ? Double.toString(value) : String.valueOf(value);
		}

		/**
		 * toString prints whichever storage form is non-empty, checking shorts first, so the
		 * report shows one form per key.
		 */
		private record GeoKeyValue(List<Integer> shorts, List<Double> doubles, String ascii) {
			@Override
			public String toString() {
				if (!shorts.isEmpty()) {
					return shorts.toString();
				}
				if (!doubles.isEmpty()) {
					return doubles.toString();
				}
				return ascii;
			}
		}

		/**
		 * Only the first value of the tag is parsed. An empty or non-numeric value gives empty.
		 */
		private Optional<Integer> getInt(int tag) {
			List<String> values = fields.getOrDefault(tag, List.of());
			return values.isEmpty() ? Optional.empty() : parseInt(values.get(0));
		}

		private static Optional<Integer> parseInt(String value) {
			try {
				return Optional.of(Integer.parseInt(value));
			} catch (NumberFormatException e) {
				return Optional.empty();
			}
		}

		private static Optional<Double> parseDouble(String value) {
			try {
				return Optional.of(Double.parseDouble(value));
			} catch (NumberFormatException e) {
				return Optional.empty();
			}
		}

		@Override
		public String toHTML() {
			// %% keeps a literal percent sign in the width attribute. NaN members print as NaN
			// through %f.
			return """
			    <table style="border: 0px none white;" width="100%%">
			    <tr><td><b>%s</b></td><td>%s</td></tr>
			    <tr><td><b>%s</b></td><td>%f</td></tr>
			    <tr><td><b>%s</b></td><td>%f</td></tr>
			    <tr><td><b>%s</b></td><td>%f</td></tr>
			    <tr><td><b>%s</b></td><td>%f</td></tr>
			    <tr><td><b>%s</b></td><td>%d</td></tr>
			    <tr><td><b>%s</b></td><td>%d</td></tr>
			    </table>
			""".formatted(
					"Projection", projection,
					"Tiepoint X", originx,
					"Tiepoint Y", originy,
					"PixelScale X", scalex,
					"PixelScale Y", scaley,
					"ImageWidth", pixelw,
					"ImageHeight", pixelh);
		}
	}

	// Let's just go ahead and force the use of the TwelveMonkeys TIFF reader.
	public ImageReader getReader() {
		// Candidates come from readers registered for the "tiff" suffix. get() throws
		// NoSuchElementException if no reader's class name matches.
		Iterator<ImageReader> allreaders = ImageIO.getImageReadersBySuffix("tiff");
		return StreamSupport.stream(
				Spliterators.spliteratorUnknownSize(allreaders, Spliterator.ORDERED),
				false)
				.filter(r -> r.getClass().toString().contains("twelvemonkeys"))
				.findFirst()
				.get();
	}
}
