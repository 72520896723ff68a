/*
 * Defines a fixed set of map regions, each with a display name and a polygon border parsed once,
 * while the enum is initialized, from a region factoid string of signed number pairs. Lookups go
 * from a coordinate to the regions whose border contains it: getRegion returns the first match in
 * declaration order and getRegions returns all matches. byName goes from text back to a constant.
 */
package org.cymetix.api.data;

import java.util.Arrays;
import java.util.stream.Stream;

public enum WorldRegion 
{
	AFRICA("Africa",
			"region = (+33.64702,+31.93823) (+11.49658,+45.35192) (-19.40258,+64.86989) (-41.33483,+23.77155) (-0.92736,-22.95529) (+31.23056,-22.69553) (+38.81577,+7.58491) "),
	EUROPE("Europe",
			"region = (+71.84606,+61.17036) (+42.34275,+49.83537) (+43.00711,+31.15431) (+34.16655,+27.53765) (+38.58853,+8.65769) (+33.32624,-15.60242) (+67.99489,-25.38560) (+74.68341,+13.32373) "),
	ENGLAND("England",
			"region = (+63.12393,-2.39366) (+54.1149,+4.32221) (+50.65189,+1.60585) (+49.98784,-1.69605) (+48.15551,-10.0999) (+54.72009,-11.68155)"),
	ROMANEMPIRE("Roman Empire",
			"region = (+60.24932,+2.97732) (+47.7605,+9.99579) (+42.86018,+29.21725) (+41.66659,+40.70875) (+39.96104,+43.59175) (+33.41404,+40.27163) (+19.12358,+35.44696) (+18.10601,+29.10157) (+28.73819,+24.26914) (+27.91343,+15.20946) (+34.58514,+7.52948) (+32.04256,-12.36934) (+60.01543,-11.53026)"), 
	GREECE("Greece",
			"region = (+43.84187,+25.00976) (+41.99432,+30.47616) (+38.22849,+29.67399) (+35.09543,+29.46768) (+33.54448,+25.97869) (+34.83836,+20.61116) (+35.65786,+13.9585) (+38.00546,+11.17464) (+40.40526,+14.52849) (+42.19206,+17.28911)"),
	MEDITERRANEAN("Mediterranean",
			"region = (+38.75575,+40.35710) (+26.84711,+35.96757) (+28.05842,+11.44223) (+32.89770,+6.80355) (+33.10844,-12.28331) (+45.41834,+1.32092) (+47.66516,+15.18663) "),
	MIDEAST("Mideast",
			"region = (+36.33710,+75.15874) (+21.53952,+66.87250) (+11.26425,+46.03938) (+28.60707,+24.66824) (+43.06688,+31.28527) (+42.22320,+62.28306) "),
	/**
	 * This string is identical to MIDEAST's, so both borders contain the same coordinates.
	 * getRegion stops at its first match, so it returns MIDEAST for these points and never
	 * MESOPOTAMIA, while getRegions yields both.
	 */
	MESOPOTAMIA("Mesopotamia", /// Use the same border
			"region = (+36.33710,+75.15874) (+21.53952,+66.87250) (+11.26425,+46.03938) (+28.60707,+24.66824) (+43.06688,+31.28527) (+42.22320,+62.28306) "),
	PERSIA("Persia",
			"region = (+39.28474,+56.17666) (+36.96466,+62.042) (+37.62668,+70.72488) (+23.8627,+67.47232) (+24.99828,+57.2737) (+26.55192,+56.64385) (+25.80178,+54.69757) (+26.60528,+52.12144) (+35.43261,+44.48074) (+37.10369,+40.56699) (+43.15015,+41.57211) (+41.51735,+49.324)"),
	EGYPT("Egypt",
			"region = (+32.50758,+34.64641) (+14.41795,+39.25962) (+14.90140,+25.13853) (+32.41425,+24.65966) "),
	AMERICAS("Americas",
			"region = (+69.72797,-60.09399) (+15.01915,-36.9523) (-10.40211,-30.95421) (-60.17873,-55.18883) (-58.49829,-81.68988) (-12.90773,-85.7552) (+28.83042,-132.54553) (+70.20864,-143.58419)"),
	LATINAMERICA("Latin America",
			"region = (+24.32143,-62.03499) (-12.53474,-22.79660) (-72.18100,-72.71240) (+1.46042,-96.04485) (+23.75136,-116.69646) "),
	NORTHAMERICA("North America", 
			"region = (+72.74274,-33.34088) (+24.97683,-63.29714) (+24.36273,-115.75357) (+50.59909,-166.52476) (+80.42223,-177.49211) "),
	ASIA("Asia",
			"region = (+75.69494,+180.36892) (+17.88235,+134.08508) (+38.02753,+50.63301) (+80.19897,+58.09503) "),
	ASIANSTEPPE("Asian Steppe", 
			"region = (+70.06808,+47.36386) (+74.71249,+109.59126) (+73.38937,+145.99788) (+51.06566,+141.80336) (+45.36742,+139.00888) (+41.76924,+134.11434) (+42.77695,+114.14139) (+42.40455,+102.89875) (+43.87091,+98.25615) (+47.08733,+88.71342) (+42.78652,+77.79484) (+37.91835,+68.79138) (+35.03357,+63.52136) (+37.51561,+53.81788) (+42.77695,+45.10481) (+42.6231,+28.17647) (+45.15267,+17.1983) (+55.11193,+16.404)"),
	SOUTHEASTASIA("Southeast Asia", 
			"region = (+21.78040,+118.65279) (-11.77310,+169.37896) (-10.97411,+102.97062) (+10.58266,+88.10849) (+29.48865,+88.74413) "),
	INDIA("India",
			"region = (+27.21364,+97.33773) (+0.18946,+79.61328) (+23.81750,+60.52431) (+35.36020,+72.19622) "),
	CHINA("China",
			"region = (+50.06115,+141.77892) (+14.81744,+115.13837) (+32.87291,+73.20189) (+50.26681,+68.01680) (+59.99843,+107.83015) ");
		
	/**
	 * Leaves border null, so a constant built this way is skipped by both lookups. Its name is the
	 * lowercased constant name, e.g. a constant FOO would be named "foo".
	 */
	WorldRegion() { this.name = this.name().toLowerCase(); }
	WorldRegion(String name, String xmlBorder) {
		this.name = name;
		if (xmlBorder != null) {
			// Only the first parsed element becomes the border, and the cast requires it to be a
			// Region. An exception here happens during enum initialization, so the whole type
			// would fail to load.
			this.border = (Region) Region.fromFactoidFormat(xmlBorder).get(0);
		}
	}
	
	/**
	 * These initializers run before either constructor body even though they are written after it,
	 * so the null defaults never overwrite assigned values.
	 */
	public String name = null;
	public Region border = null;
	
	public static WorldRegion getRegion(Coordinate c) {
		// NOWHERE is compared by identity, so only that exact instance counts as no location.
		if (c == null || c == Coordinate.NOWHERE) return null;
		for (WorldRegion wr : WorldRegion.values()) {
			if (wr.border == null){
				continue;
			}
			if (wr.border.contains(c)) return wr;
		}
		return null;
	}
	
	public static Stream<WorldRegion> getRegions(Coordinate c) {
		if (c == null || c == Coordinate.NOWHERE) return Stream.of();
		// The stream is lazy and keeps declaration order, and no border is tested until the stream
		// is consumed.
		return Arrays.stream(WorldRegion.values()).filter(wr -> wr.border != null).filter(wr -> wr.border.contains(c));
	}

	public static WorldRegion byName(String s) {
		try {
		 // Matches constant names case-insensitively, e.g. "romanempire" gives ROMANEMPIRE. A null
		 // argument throws NullPointerException here, and the catch does not handle it.
		 return WorldRegion.valueOf(s.toUpperCase());
		}
		catch (IllegalArgumentException e) {
			// The fallback compares display names exactly and case-sensitively, so "Roman Empire"
			// matches but "roman empire" returns null.
			for (WorldRegion wr : WorldRegion.values()) {
				if (s.equals(wr.name)) return wr;
			}
			return null;
		}
	}
	
	/**
	 * Returns the display name, which differs from name() for constants such as LATINAMERICA.
	 */
	public String toString() { return this.name; }
}
