/*
 * Reads animation clips from glTF-style JSON and writes them back as JSON through a JSON-B
 * adapter. Both load overloads lead to one shared Jsonb instance whose registered adapter does all
 * the work. On input, adaptFromJson builds keyframe tracks from the "tracks" array, validates each
 * one and works out a duration when none is usable. On output, adaptToJson emits track names,
 * types and numeric interpolation codes. Validation failures are raised as
 * IllegalArgumentException, and load rethrows them as IOException.
 */
package org.cymetix.kernal.io.file;

import de.javagl.jgltf.model.AnimationModel;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;
import jakarta.json.bind.Jsonb;
import jakarta.json.bind.JsonbBuilder;
import jakarta.json.bind.JsonbConfig;
import jakarta.json.bind.JsonbException;
import jakarta.json.bind.adapter.JsonbAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.cymetix.manager.display.render3d.lib.AnimationClip;

/**
 * Converts (a packet of) glTF compatible JSON into an AnimationClip.
 */
public final class GLTFAnimation
{
	/**
	 * Numeric interpolation codes read from and written to a track's "interpolation" field; the
	 * toInterpolation and toThreeInterpolation switches map them to STEP, LINEAR and CUBICSPLINE,
	 * and any other number reads as LINEAR.
	 */
	private static final int THREE_INTERPOLATE_DISCRETE = 2300;
	private static final int THREE_INTERPOLATE_LINEAR = 2301;
	private static final int THREE_INTERPOLATE_SMOOTH = 2302;

	/**
	 * A single shared Jsonb with the adapter registered, so fromJson for AnimationClip.class goes
	 * through adaptFromJson instead of plain field binding.
	 */
	private static final Jsonb jsonb = JsonbBuilder.create(new JsonbConfig()
		.withAdapters(new AnimationClipJsonAdapter()));

	private GLTFAnimation() { }

	/**
	 * Loads a glTF compatible JSON as an AnimationClip from file
	 * @param file the file to load
	 * @return the loaded AnimationClip
	 */
	public static AnimationClip load(final File file) throws IOException
	{
		// The stream is closed here whatever happens; the InputStream overload leaves closing to
		// its caller.
		try (final InputStream is = new FileInputStream(file))
		{
			return load(is);
		}
	}

	/**
	 * Loads a glTF compatible JSON as an AnimationClip from input stream
	 * @param is the input stream to read the JSON from
	 * @return the loaded AnimationClip
	 */
	public static AnimationClip load(final InputStream is) throws IOException
	{
		try
		{
			return jsonb.fromJson(is, AnimationClip.class);
		}
		catch(final JsonbException | IllegalArgumentException ex)
		{
			// Track validation errors and unknown interpolation names both arrive as
			// IllegalArgumentException, so wrapping them together with JsonbException gives
			// callers one checked failure to handle.
			throw new IOException("Unable to load GLTF animation clip", ex);
		}
	}

	/**
	 * Reading is strict about track shape and throws on bad input; writing renames paths and
	 * encodes interpolation as numbers.
	 */
	public static class AnimationClipJsonAdapter implements JsonbAdapter<AnimationClip, JsonObject>
	{
		@Override
		public JsonObject adaptToJson(final AnimationClip clip)
		{
			final JsonArrayBuilder tracks = Json.createArrayBuilder();
			for(final AnimationClip.KeyframeTrack track : clip.getTracks())
			{
				// The name joins target and mapped path, e.g. target "arm" with path "translation"
				// becomes "arm.position"; no separate "path" key is written.
				final JsonObjectBuilder trackJson = Json.createObjectBuilder()
					.add("name", toThreeTrackName(track))
					.add("times", toJsonArray(track.getTimes()))
					.add("values", toJsonArray(track.getValues()))
					.add("type", toThreeTrackType(track));

				// LINEAR is left out because toInterpolation treats a missing field as LINEAR, so
				// the meaning is unchanged.
				if(track.getInterpolation() != AnimationModel.Interpolation.LINEAR)
				{
					trackJson.add("interpolation", toThreeInterpolation(track.getInterpolation()));
				}

				tracks.add(trackJson);
			}

			final JsonObjectBuilder clipJson = Json.createObjectBuilder()
				.add("duration", clip.getDuration())
				.add("tracks", tracks);
			// A null name is omitted here, and a missing "name" reads back as null.
			if(clip.getName() != null)
			{
				clipJson.add("name", clip.getName());
			}

			return clipJson.build();
		}

		@Override
		public AnimationClip adaptFromJson(final JsonObject json)
		{
			final JsonArray trackData = json.getJsonArray("tracks");
			final List<AnimationClip.KeyframeTrack> tracks = new ArrayList<>();
			// Largest final keyframe time over all tracks, used when no usable duration is given.
			float maxTrackTime = 0f;
			if(trackData != null)
			{
				for(final JsonValue value : trackData)
				{
					final JsonObject trackJson = value.asJsonObject();
					final float[] times = toFloatArray(trackJson.getJsonArray("times"));
					final float[] values = toFloatArray(trackJson.getJsonArray("values"));
					// Empty time arrays don't contribute; otherwise the last entry is taken as the
					// track's end, which validateTimes backs up by rejecting decreasing times.
					if(times.length > 0)
					{
						maxTrackTime = Math.max(maxTrackTime, times[times.length - 1]);
					}

					final AnimationClip.KeyframeTrack track = new AnimationClip.KeyframeTrack(
						trackName(trackJson),
						trackJson.getString("path", null),
						times,
						values,
						toInterpolation(trackJson));
					// Each track is validated before it is added, so one bad track rejects the
					// whole clip.
					validateTrack(track, trackJson);
					tracks.add(track);
				}
			}

			// Example: tracks ending at 1.5 and 2.0 with no "duration" give 2.0, a "duration" of
			// -1 also falls back to 2.0, and no tracks at all give 0; a non-negative duration
			// shorter than the tracks is kept as given.
			float duration = json.containsKey("duration") ? (float) json.getJsonNumber("duration").doubleValue() : maxTrackTime;
			if(duration < 0f)
			{
				duration = maxTrackTime;
			}
			return new AnimationClip(tracks, duration, json.getString("name", null));
		}

		private static void validateTrack(final AnimationClip.KeyframeTrack track, final JsonObject trackJson)
		{
			// Checks run in order: target name, time order, then value count and type only for
			// paths with a known component count.
			if(track.getTargetName() == null || track.getTargetName().isBlank())
			{
				throw new IllegalArgumentException("Animation track is missing a target name.");
			}

			validateTimes(track);
			if(track.getPath() == null)
			{
				return;
			}

			// translation and scale have 3 components and rotation 4; any other path skips the
			// count and type checks.
			final int componentCount = componentCount(track.getPath());
			if(componentCount == 0)
			{
				return;
			}

			// Cubic-spline keys hold an in-tangent, a value and an out-tangent, hence three times
			// the components. Example: a rotation track with 5 keys needs 5 × 4 = 20 values, or 60
			// with CUBICSPLINE.
			final int stride = track.getInterpolation() == AnimationModel.Interpolation.CUBICSPLINE
				? componentCount * 3
				: componentCount;
			final int expectedValues = track.getTimes().length * stride;
			if(track.getValues().length != expectedValues)
			{
				throw new IllegalArgumentException("Animation track [" + trackJson.getString("name", track.getTargetName()) + "] has "
					+ track.getValues().length + " values, expected " + expectedValues + ".");
			}

			validateTrackType(track, trackJson);
		}

		private static void validateTimes(final AnimationClip.KeyframeTrack track)
		{
			final float[] times = track.getTimes();
			// Equal neighbouring times pass; only a strict decrease is rejected, and empty or
			// single-key arrays always pass.
			for(int i = 1; i < times.length; i++)
			{
				if(times[i] < times[i - 1])
				{
					throw new IllegalArgumentException("Animation track [" + track.getTargetName() + "] has non-monotonic keyframe times.");
				}
			}
		}

		private static int componentCount(final String path)
		{
			return switch(path)
			{
				case "translation", "scale" -> 3;
				case "rotation" -> 4;
				default -> 0;
			};
		}

		private static void validateTrackType(final AnimationClip.KeyframeTrack track, final JsonObject trackJson)
		{
			// "type" is optional; when present it must be "vector" for translation or scale and
			// "quaternion" for rotation, ignoring case.
			if(!trackJson.containsKey("type"))
			{
				return;
			}

			final String type = trackJson.getString("type", "");
			final boolean expectedType = switch(track.getPath())
			{
				case "translation", "scale" -> "vector".equalsIgnoreCase(type);
				case "rotation" -> "quaternion".equalsIgnoreCase(type);
				default -> true;
			};
			if(!expectedType)
			{
				throw new IllegalArgumentException("Animation track [" + trackJson.getString("name", track.getTargetName())
					+ "] has type [" + type + "] which does not match path [" + track.getPath() + "].");
			}
		}

		private static String trackName(final JsonObject trackJson)
		{
			// "name" wins over "targetName"; with neither the target is null and validateTrack
			// rejects the track.
			if(trackJson.containsKey("name"))
			{
				return trackJson.getString("name");
			}

			return trackJson.getString("targetName", null);
		}

		private static float[] toFloatArray(final JsonArray jsonArray)
		{
			// A missing array reads as empty; missing times mean zero keys, so a known path then
			// requires zero values.
			if(jsonArray == null)
			{
				return new float[0];
			}

			final float[] values = new float[jsonArray.size()];
			for(int i = 0; i < values.length; i++)
			{
				values[i] = (float) jsonArray.getJsonNumber(i).doubleValue();
			}
			return values;
		}

		private static JsonArray toJsonArray(final float[] values)
		{
			final JsonArrayBuilder jsonArray = Json.createArrayBuilder();
			for(final float value : values)
			{
				jsonArray.add(value);
			}
			return jsonArray.build();
		}

		private static AnimationModel.Interpolation toInterpolation(final JsonObject trackJson)
		{
			// The field may be a numeric code, an enum name such as "STEP", or absent; any other
			// JSON type falls back to LINEAR.
			final JsonValue interpolation = trackJson.get("interpolation");
			if(interpolation == null)
			{
				return AnimationModel.Interpolation.LINEAR;
			}

			if(interpolation.getValueType() == JsonValue.ValueType.NUMBER)
			{
				return toInterpolation(trackJson.getInt("interpolation", THREE_INTERPOLATE_LINEAR));
			}
			if(interpolation.getValueType() == JsonValue.ValueType.STRING)
			{
				// Names must match an enum constant exactly; anything else makes valueOf throw
				// IllegalArgumentException, which load reports as IOException.
				return AnimationModel.Interpolation.valueOf(trackJson.getString("interpolation"));
			}

			return AnimationModel.Interpolation.LINEAR;
		}

		private static AnimationModel.Interpolation toInterpolation(final int interpolation)
		{
			return switch(interpolation)
			{
				case THREE_INTERPOLATE_DISCRETE -> AnimationModel.Interpolation.STEP;
				case THREE_INTERPOLATE_LINEAR -> AnimationModel.Interpolation.LINEAR;
				case THREE_INTERPOLATE_SMOOTH -> AnimationModel.Interpolation.CUBICSPLINE;
				default -> AnimationModel.Interpolation.LINEAR;
			};
		}

		private static int toThreeInterpolation(final AnimationModel.Interpolation interpolation)
		{
			// Covers every constant, so every interpolation gets a code on output.
			return switch(interpolation)
			{
				case STEP -> THREE_INTERPOLATE_DISCRETE;
				case LINEAR -> THREE_INTERPOLATE_LINEAR;
				case CUBICSPLINE -> THREE_INTERPOLATE_SMOOTH;
			};
		}

		private static String toThreeTrackName(final AnimationClip.KeyframeTrack track)
		{
			final String targetName = track.getTargetName();
			// Without a target the bare path is used as the name, and that path may itself be
			// null.
			if(targetName == null)
			{
				return track.getPath();
			}

			final String path = toThreePath(track.getPath());
			return path == null ? targetName : targetName + "." + path;
		}

		private static String toThreePath(final String path)
		{
			if(path == null)
			{
				return null;
			}

			// translation becomes position and rotation becomes quaternion; scale and any other
			// path pass through unchanged.
			return switch(path)
			{
				case "translation" -> "position";
				case "rotation" -> "quaternion";
				default -> path;
			};
		}

		private static String toThreeTrackType(final AnimationClip.KeyframeTrack track)
		{
			// Rotation tracks are typed quaternion and all others, scale included, vector,
			// matching what validateTrackType accepts on input.
			return "rotation".equals(track.getPath()) ? "quaternion" : "vector";
		}

	}
}
