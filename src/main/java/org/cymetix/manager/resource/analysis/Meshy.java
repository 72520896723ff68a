/*
 * Submits 3D generation jobs to the Meshy REST API, polls them until they finish, and chains them
 * into a workflow that turns one image into rigged models. Each create method builds a JSON
 * payload and overlays the caller's options through mergeOptions. It then posts through createTask
 * and sendJson, which return the new task id. awaitTask polls the route's GET endpoint every three
 * seconds until the task reaches a terminal status. riggedModelFromImage and the two retry methods
 * feed each finished task's id into the next stage. HTTP, JSON and interruption failures are
 * reported to the optional status listener and the log and come back as Optional.empty(); the
 * preferred model is read from a preference-backed policy on every request.
 */
package org.cymetix.manager.resource.analysis;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;

import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.util.EnumPolicy;

/**
 * Low-level Meshy REST client.
 */
public class Meshy implements AIService.AIImageService, AIService.AI3DService {

	private static final Logger log = Logger.getLogger(Meshy.class.getSimpleName());
	/**
	 * Static fields initialize in text order, so this must stay above PreferredModelVersion, which
	 * receives this reference when it is built; placed below it, the policy would get null.
	 */
	private static final Preferences prefs = IOUtilities.getPreferences(Meshy.class);

	/**
	 * Shared instance; the class has no instance fields, so one instance can serve every caller.
	 */
	public static final Meshy SERVICE = new Meshy();

	/**
	 * Read once when the class loads, from the system property cymetix.meshy.baseUrl if it is set.
	 * TaskRoute paths are appended directly, so a trailing slash here would give a double slash in
	 * every request URL.
	 */
	private static final String API_BASE_URL = System.getProperty("cymetix.meshy.baseUrl", "https://api.meshy.ai");
	public static final String PROVIDER_NAME = "Meshy";
	/**
	 * Sent as ai_model by text-to-3D and retexture whenever the preferred model's type is not
	 * "standard", which is the case for T1 and T2.
	 */
	public static final String DEFAULT_AI_MODEL = "meshy-6";
	/**
	 * Limit for a single request, set on each HttpRequest in sendJson; the 30-second connect
	 * timeout below is separate from it.
	 */
	private static final Duration REQUEST_TIMEOUT = Duration.ofMinutes(5);
	/**
	 * Pause between status polls in awaitTask. There is no overall deadline, so polling continues
	 * until the task reaches a terminal status, the thread is interrupted or a request fails.
	 */
	private static final long POLL_INTERVAL_MILLIS = 3000L;
	/**
	 * Used for target_formats in requests and as the model_urls key that the workflow result reads
	 * its URLs from.
	 */
	private static final String DEFAULT_TARGET_FORMAT = "glb";
	private static final String DEFAULT_TOPOLOGY = "triangle";
	private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
		.connectTimeout(Duration.ofSeconds(30))
		.build();

	/**
	 * modelname is sent as ai_model. modeltype is sent as model_type to image-to-3D, and it
	 * decides whether the other endpoints fall back to DEFAULT_AI_MODEL.
	 */
	public enum Model {
		V5("meshy-5", "standard"),
		V6("meshy-6", "standard"),
		T1("meshy-t1", "smart-topology"),
		T2("meshy-t2", "smart-topology");

		public final String modelname, modeltype;

		Model(String modelname, String modeltype) {
			this.modelname = modelname;
			this.modeltype = modeltype;
		}

		@Override
		public String toString() {
			// Returns the API model name, for example "meshy-6" for V6, so string conversion gives
			// the value that is sent to the service.
			return modelname;
		}
		
	}

	/**
	 * Polycount and rigging settings for one kind of subject. highPolycount and lowPolycount drive
	 * the two remesh stages of the multi-LOD chain, and t2HighPolycount drives the single T2 pass.
	 * A profile whose poseMode is null must not reach the pose_mode add calls, because
	 * JsonObjectBuilder.add rejects null values.
	 */
	public enum ModelProfile {
		PERSON(8000, 4000, 4500, 4000, true, "t-pose"),
		BUILDING(10000, 4000, 4000, 15000, false, null);

		public final int highPolycount, lowPolycount;
		public final int t2HighPolycount, t2HeroPolycount;
		public final boolean rigging;
		public final String poseMode;

		ModelProfile(int highPolycount, int lowPolycount, int t2HighPolycount, int t2HeroPolycount, boolean rigging, String poseMode) {
			this.highPolycount = highPolycount;
			this.lowPolycount = lowPolycount;
			this.t2HighPolycount = t2HighPolycount;
			this.t2HeroPolycount = t2HeroPolycount;
			this.rigging = rigging;
			this.poseMode = poseMode;
		}
		
	}

	/**
	 * path is the POST target for creating a task, and path + "/" + id is the GET target for
	 * reading it back; label only appears in status and log text.
	 */
	public enum TaskRoute {
		TEXT_TO_3D("/openapi/v2/text-to-3d", "Text to 3D"),
		IMAGE_TO_3D("/openapi/v1/image-to-3d", "Image to 3D"),
		RETEXTURE("/openapi/v1/retexture", "Retexture"),
		REMESH("/openapi/v1/remesh", "Remesh"),
		RIGGING("/openapi/v1/rigging", "Rigging"),
		ANIMATIONS("/openapi/v1/animations", "Animation");

		public final String path, label;

		TaskRoute(String path, String label) {
			this.path = path;
			this.label = label;
		}
	}

	/**
	 * Constant names match the service's status strings after upper-casing; UNKNOWN covers
	 * anything else.
	 */
	public enum TaskStatus {
		PENDING,
		IN_PROGRESS,
		SUCCEEDED,
		FAILED,
		CANCELED,
		UNKNOWN;

		/**
		 * awaitTask stops polling only on these three statuses. PENDING, IN_PROGRESS and UNKNOWN
		 * keep the loop running.
		 */
		public boolean isTerminal() {
			return switch (this) {
				case SUCCEEDED, FAILED, CANCELED -> true;
				default -> false;
			};
		}

		/**
		 * Maps the task's "status" field to a constant. A null task, a missing, non-string or
		 * blank status, or an unrecognized value all give UNKNOWN.
		 */
		public static TaskStatus from(JsonObject task) {
			if (task == null) {
				return UNKNOWN;
			}
			// getString with a default returns "" when the key is absent or is not a string, so
			// the next check covers both cases.
			String raw = task.getString("status", "").trim();
			if (raw.isEmpty()) {
				return UNKNOWN;
			}
			try {
				// Upper-casing with Locale.ROOT keeps the mapping independent of the default
				// locale; "in_progress" becomes IN_PROGRESS, while an unlisted value such as
				// "QUEUED" throws and falls to UNKNOWN.
				return valueOf(raw.toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException ex) {
				return UNKNOWN;
			}
		}
	}

	/**
	 * Task ids and task objects of each stage of the rigged image workflow.
	 */
	public record RiggedImageLodWorkflowResult(
		String meshTaskId,
		JsonObject meshTask,
		String highDetailRemeshTaskId,
		JsonObject highDetailRemeshTask,
		String textureTaskId,
		JsonObject textureTask,
		String highDetailRiggingTaskId,
		JsonObject highDetailRiggingTask,
		String lowDetailRemeshTaskId,
		JsonObject lowDetailRemeshTask,
		String lowDetailRiggingTaskId,
		JsonObject lowDetailRiggingTask
	) {
		/**
		 * Every URL accessor returns empty when its task is null or has no matching URL, as with
		 * the low-detail fields of a T2 result.
		 */
		public Optional<String> meshGlbUrl() {
			return modelUrl(meshTask, DEFAULT_TARGET_FORMAT);
		}

		public Optional<String> highDetailRemeshedGlbUrl() {
			return modelUrl(highDetailRemeshTask, DEFAULT_TARGET_FORMAT);
		}

		public Optional<String> texturedHighDetailGlbUrl() {
			return modelUrl(textureTask, DEFAULT_TARGET_FORMAT);
		}

		/**
		 * Rigging tasks carry their GLB under result.rigged_character_glb_url rather than under
		 * model_urls, so these two accessors use the other extractor.
		 */
		public Optional<String> highDetailRiggedGlbUrl() {
			return extractRiggedCharacterGlbUrl(highDetailRiggingTask);
		}

		public Optional<String> lowDetailRemeshedGlbUrl() {
			return modelUrl(lowDetailRemeshTask, DEFAULT_TARGET_FORMAT);
		}

		public Optional<String> lowDetailRiggedGlbUrl() {
			return extractRiggedCharacterGlbUrl(lowDetailRiggingTask);
		}

		/**
		 * Writes all twelve fields and turns absent values into explicit JSON nulls, so fromJson
		 * finds every key. provider and model are written for reference, but fromJson does not
		 * read them back.
		 */
		public JsonObject toJson() {
			JsonObjectBuilder json = Json.createObjectBuilder();
			json.add("provider", provider());
			json.add("model", model());
			addNullable(json, "meshTaskId", meshTaskId);
			addNullable(json, "meshTask", meshTask);
			addNullable(json, "highDetailRemeshTaskId", highDetailRemeshTaskId);
			addNullable(json, "highDetailRemeshTask", highDetailRemeshTask);
			addNullable(json, "textureTaskId", textureTaskId);
			addNullable(json, "textureTask", textureTask);
			addNullable(json, "highDetailRiggingTaskId", highDetailRiggingTaskId);
			addNullable(json, "highDetailRiggingTask", highDetailRiggingTask);
			addNullable(json, "lowDetailRemeshTaskId", lowDetailRemeshTaskId);
			addNullable(json, "lowDetailRemeshTask", lowDetailRemeshTask);
			addNullable(json, "lowDetailRiggingTaskId", lowDetailRiggingTaskId);
			addNullable(json, "lowDetailRiggingTask", lowDetailRiggingTask);
			return json.build();
		}

		/**
		 * Rebuilds a result from toJson output. A missing key, a JSON null, a non-string id or a
		 * non-object task becomes null, and a blank id also becomes null.
		 */
		public static RiggedImageLodWorkflowResult fromJson(JsonObject json) {
			if (json == null) {
				throw new IllegalArgumentException("Workflow JSON cannot be null.");
			}
			return new RiggedImageLodWorkflowResult(
				getNullableString(json, "meshTaskId"),
				getNullableObject(json, "meshTask"),
				getNullableString(json, "highDetailRemeshTaskId"),
				getNullableObject(json, "highDetailRemeshTask"),
				getNullableString(json, "textureTaskId"),
				getNullableObject(json, "textureTask"),
				getNullableString(json, "highDetailRiggingTaskId"),
				getNullableObject(json, "highDetailRiggingTask"),
				getNullableString(json, "lowDetailRemeshTaskId"),
				getNullableObject(json, "lowDetailRemeshTask"),
				getNullableString(json, "lowDetailRiggingTaskId"),
				getNullableObject(json, "lowDetailRiggingTask")
			);
		}

		public String provider() {
			return PROVIDER_NAME;
		}

		/**
		 * Reflects the preference at the time of the call, not the model that ran the stored
		 * tasks.
		 */
		public String model() {
			return PreferredModelVersion.policy().modelname;
		}
	}

	/**
	 * Preference-backed choice of model, defaulting to V6. Every create method reads it at request
	 * time, so a change applies to the next submitted task.
	 */
	public static final EnumPolicy<Model> PreferredModelVersion = new EnumPolicy<>("PreferredModelVersion",
			Model.class, Model.V6, Meshy.prefs);

	/* (non-Javadoc)
	 * @see org.cymetix.manager.resource.analysis.AIService.AIImageService#image(java.lang.String, java.awt.image.BufferedImage, java.lang.String, java.lang.String, java.util.function.Consumer)
	 */
	@Override
	public BufferedImage image(String guidance, BufferedImage source, String aspectRatio, String accesskey,
			Consumer<String> statusListener) throws IOException {
		notifyStatus(statusListener, "Meshy 2D image generation is not implemented in this adapter yet.");
		log.info("Meshy 2D image generation is unavailable.");
		return null;
	}

	/* (non-Javadoc)
	 * @see org.cymetix.manager.resource.analysis.AIService.AI3DService#model3d(java.lang.String, java.awt.image.BufferedImage, java.lang.String, java.util.function.Consumer)
	 */
	@Override
	public Optional<String> model3d(String guidance, BufferedImage source, String accesskey,
			Consumer<String> statusListener) {
		log.info("Meshy 3D model request using image-to-3D.");
		// Only starts an image-to-3D task and returns its id without waiting for it. guidance is
		// used as the texture prompt, and no extra options are merged.
		if (source != null) {
			return createImageTo3DTask(source, guidance, null, accesskey, statusListener);
		} else {
			notifyStatus(statusListener, "Meshy image-to-3D generation requires a source image.");
			return Optional.empty();
		}
	}

	public Optional<String> createTextTo3DPreviewTask(String prompt, JsonObject options, String accesskey, Consumer<String> statusListener) {
		// A null or blank prompt ends the call before any request, with a status message.
		String trimmedPrompt = trimToNull(prompt);
		if (trimmedPrompt == null) {
			notifyStatus(statusListener, "Meshy text-to-3D preview requires a prompt.");
			return Optional.empty();
		}

		Model preferredModel = PreferredModelVersion.policy();
		// The smart-topology models T1 and T2 are not sent to this endpoint; for them the request
		// uses meshy-6.
		String aiModel = "standard".equals(preferredModel.modeltype) ? preferredModel.modelname : Meshy.DEFAULT_AI_MODEL;

		JsonObject payload = Json.createObjectBuilder()
				.add("mode", "preview")
				.add("prompt", trimmedPrompt)
				.add("ai_model", aiModel)
				.add("should_remesh", false)
				.build();

		// Caller options are laid over the payload, so an options key such as ai_model or
		// should_remesh replaces the value set here.
		return createTask(TaskRoute.TEXT_TO_3D, mergeOptions(payload, options), accesskey, statusListener);
	}

	/**
	 * The multi-LOD chain textures and remeshes in later stages, so both are off for the first
	 * mesh. The pose comes from the PERSON profile.
	 */
	public JsonObject defaultMeshWorkflowOptions() {
		return Json.createObjectBuilder()
			.add("target_formats", Json.createArrayBuilder().add(DEFAULT_TARGET_FORMAT))
			.add("should_texture", false)
			.add("should_remesh", false)
			.add("auto_size", true)
			.add("origin_at", "bottom")
			.add("pose_mode", ModelProfile.PERSON.poseMode)
			.build();
	}

	/**
	 * Aims the high-detail remesh at PERSON.highPolycount, which is 8000 triangles.
	 */
	public JsonObject defaultHighDetailRemeshWorkflowOptions() {
		return Json.createObjectBuilder()
			.add("target_formats", Json.createArrayBuilder().add(DEFAULT_TARGET_FORMAT))
			.add("topology", DEFAULT_TOPOLOGY)
			.add("target_polycount", ModelProfile.PERSON.highPolycount)
			.build();
	}

	/**
	 * The retexture stage merges these defaults under the caller's texturing options, so a caller
	 * key such as enable_pbr wins.
	 */
	public JsonObject defaultTexturingWorkflowOptions() {
		return Json.createObjectBuilder()
			.add("target_formats", Json.createArrayBuilder().add(DEFAULT_TARGET_FORMAT))
			.add("enable_original_uv", true)
			.add("enable_pbr", false)
			.add("remove_lighting", true)
			.build();
	}

	/**
	 * Aims the low-detail remesh at PERSON.lowPolycount, which is 4000 triangles, half of the
	 * high-detail target.
	 */
	public JsonObject defaultLowDetailRemeshWorkflowOptions() {
		return Json.createObjectBuilder()
			.add("target_formats", Json.createArrayBuilder().add(DEFAULT_TARGET_FORMAT))
			.add("topology", DEFAULT_TOPOLOGY)
			.add("target_polycount", ModelProfile.PERSON.lowPolycount)
			.build();
	}

	/**
	 * A 1.7 m character height is used by every rigging stage unless the caller's rigging options
	 * replace height_meters.
	 */
	public JsonObject defaultRiggingWorkflowOptions() {
		return Json.createObjectBuilder()
			.add("height_meters", 1.7d)
			.build();
	}

	/**
	 * Runs the rigged image workflow with the default options and no texture prompt.
	 */
	public Optional<RiggedImageLodWorkflowResult> riggedModelFromImage(
			BufferedImage source,
			String accesskey,
			Consumer<String> statusListener) {
		// The multi-LOD branch merges these same defaults again under the caller options; merging
		// a default with itself changes nothing.
		return riggedModelFromImage(
			source,
			null,
			defaultMeshWorkflowOptions(),
			defaultHighDetailRemeshWorkflowOptions(),
			defaultTexturingWorkflowOptions(),
			defaultRiggingWorkflowOptions(),
			defaultLowDetailRemeshWorkflowOptions(),
			defaultRiggingWorkflowOptions(),
			accesskey,
			statusListener);
	}

	/**
	 * Alias for {@link #riggedModelFromImage(BufferedImage, String, String, Consumer)}.
	 */
	public Optional<RiggedImageLodWorkflowResult> restartRiggedModelFromImage(
			BufferedImage source,
			String texturePrompt,
			String accesskey,
			Consumer<String> statusListener) {
		// Delegates without any state from an earlier run, so the workflow starts again from
		// image-to-3D.
		return riggedModelFromImage(source, texturePrompt, accesskey, statusListener);
	}

	/**
	 * Runs the rigged image workflow with the default options and the given texture prompt.
	 */
	public Optional<RiggedImageLodWorkflowResult> riggedModelFromImage(
			BufferedImage source,
			String texturePrompt,
			String accesskey,
			Consumer<String> statusListener) {
		return riggedModelFromImage(
			source,
			texturePrompt,
			defaultMeshWorkflowOptions(),
			defaultHighDetailRemeshWorkflowOptions(),
			defaultTexturingWorkflowOptions(),
			defaultRiggingWorkflowOptions(),
			defaultLowDetailRemeshWorkflowOptions(),
			defaultRiggingWorkflowOptions(),
			accesskey,
			statusListener);
	}

	/**
	 * Runs the rigged image workflow with explicit options for each stage.
	 */
	public Optional<RiggedImageLodWorkflowResult> riggedModelFromImage(
			BufferedImage source,
			String texturePrompt,
			JsonObject meshOptions,
			JsonObject highDetailRemeshOptions,
			JsonObject texturingOptions,
			JsonObject highDetailRiggingOptions,
			JsonObject lowDetailRemeshOptions,
			JsonObject lowDetailRiggingOptions,
			String accesskey,
			Consumer<String> statusListener) {
		// Only a null source is checked here. Every other input is validated by the create method
		// that uses it.
		if (source == null) {
			notifyStatus(statusListener, "Meshy rigged image workflow requires a source image.");
			return Optional.empty();
		}

		// flag to select either ModelProfile.PERSON or ModelProfile.BUILDING
		ModelProfile modelProfile = ModelProfile.PERSON;
		
		// select multi-lod or single-model on setting
		if (PreferredModelVersion.policy() == Meshy.Model.T2) {
			// The T2 path makes one textured image-to-3D task and rigs it, with no separate remesh
			// or retexture stages.
			notifyStatus(statusListener, "Starting Meshy T2 single-model image workflow.");

			// Textures during generation at t2HighPolycount, 4500 for PERSON, with a 2k texture.
			JsonObject highDetailOptions = Json.createObjectBuilder()
				.add("target_formats", Json.createArrayBuilder().add(DEFAULT_TARGET_FORMAT))
				.add("should_texture", true)
				.add("target_polycount", modelProfile.t2HighPolycount)
				.add("texture_resolution", "2k")
				.add("enable_pbr", false)
				.add("auto_size", true)
				.add("origin_at", "bottom")
				.add("pose_mode", modelProfile.poseMode)
				.build();

			// The source image is also passed as the texture image. applyTextureGuidance prefers
			// the prompt, so the image is sent as texture_image_url only when texturePrompt is
			// null or blank. Keys here replace same-named keys in meshOptions, and the merged
			// options then override the built payload, for example forcing should_texture to true.
			Optional<String> highDetailTaskId = createImageTo3DTask(source, texturePrompt, source,
					mergeOptions(meshOptions, highDetailOptions), accesskey, statusListener);
			if (highDetailTaskId.isEmpty()) {
				return Optional.empty();
			}

			// An empty result covers polling errors and a FAILED or CANCELED end; in both cases
			// the workflow stops and returns nothing.
			Optional<JsonObject> highDetailTask = awaitSucceededTask(TaskRoute.IMAGE_TO_3D, highDetailTaskId.get(),
					accesskey, statusListener);
			if (highDetailTask.isEmpty()) {
				return Optional.empty();
			}

			// The fixed height is the base layer, and the caller's highDetailRiggingOptions are
			// laid over it.
			JsonObject riggingOptions = Json.createObjectBuilder()
				.add("height_meters", 1.7d)
				.build();
			
			// Rigs the textured image-to-3D task directly.
			Optional<String> highDetailRiggingTaskId = createRiggingTask(highDetailTaskId.get(),
					mergeOptions(riggingOptions, highDetailRiggingOptions), accesskey, statusListener);
			if (highDetailRiggingTaskId.isEmpty()) {
				return Optional.empty();
			}

			Optional<JsonObject> highDetailRiggingTask = awaitSucceededTask(TaskRoute.RIGGING, highDetailRiggingTaskId.get(),
					accesskey, statusListener);
			if (highDetailRiggingTask.isEmpty()) {
				return Optional.empty();
			}

			// The single task fills the mesh, high-detail remesh and texture slots, so meshGlbUrl
			// and texturedHighDetailGlbUrl both point to the same model. The low-detail slots stay
			// null, which makes both retry methods stop after high-detail rigging.
			RiggedImageLodWorkflowResult result = new RiggedImageLodWorkflowResult(
				highDetailTaskId.get(),
				highDetailTask.get(),
				highDetailTaskId.get(),
				highDetailTask.get(),
				highDetailTaskId.get(),
				highDetailTask.get(),
				highDetailRiggingTaskId.get(),
				highDetailRiggingTask.get(),
				null,
				null,
				null,
				null
			);
			// Reported only when the rigging result contains the URL; a missing URL does not fail
			// the workflow.
			result.highDetailRiggedGlbUrl().ifPresent(url ->
				notifyStatus(statusListener, "Meshy high-detail rigged GLB is ready: " + url));
			return Optional.of(result);
		} else {
			// Six tasks run strictly in sequence, because each stage takes the previous stage's
			// task id as input. If any stage comes back empty, the whole call returns empty and
			// the ids of stages that already finished are not returned.
			notifyStatus(statusListener, "Starting Meshy multi-LOD image workflow.");

			// No texture prompt is passed here, so the built payload sets should_texture to false
			// and the mesh stays untextured until the retexture stage.
			Optional<String> meshTaskId = createImageTo3DTask(source, null,
				mergeOptions(defaultMeshWorkflowOptions(), meshOptions), accesskey, statusListener);
			if (meshTaskId.isEmpty()) {
				return Optional.empty();
			}

			Optional<JsonObject> meshTask = awaitSucceededTask(TaskRoute.IMAGE_TO_3D, meshTaskId.get(), accesskey, statusListener);
			if (meshTask.isEmpty()) {
				return Optional.empty();
			}

			// The high-detail remesh takes the raw mesh task as input.
			Optional<String> highDetailRemeshTaskId = createRemeshTask(meshTaskId.get(),
				mergeOptions(defaultHighDetailRemeshWorkflowOptions(), highDetailRemeshOptions), accesskey, statusListener);
			if (highDetailRemeshTaskId.isEmpty()) {
				return Optional.empty();
			}

			Optional<JsonObject> highDetailRemeshTask = awaitSucceededTask(TaskRoute.REMESH, highDetailRemeshTaskId.get(), accesskey, statusListener);
			if (highDetailRemeshTask.isEmpty()) {
				return Optional.empty();
			}

			// The style comes from the prompt if there is one, otherwise from the source image,
			// and is applied to the remeshed high-detail model.
			Optional<String> textureTaskId = createRetextureTask(highDetailRemeshTaskId.get(),
				texturePrompt, source, mergeOptions(defaultTexturingWorkflowOptions(), texturingOptions), accesskey, statusListener);
			if (textureTaskId.isEmpty()) {
				return Optional.empty();
			}

			Optional<JsonObject> textureTask = awaitSucceededTask(TaskRoute.RETEXTURE, textureTaskId.get(), accesskey, statusListener);
			if (textureTask.isEmpty()) {
				return Optional.empty();
			}

			// Rigs the textured high-detail model.
			Optional<String> highDetailRiggingTaskId = createRiggingTask(textureTaskId.get(),
				mergeOptions(defaultRiggingWorkflowOptions(), highDetailRiggingOptions), accesskey, statusListener);
			if (highDetailRiggingTaskId.isEmpty()) {
				return Optional.empty();
			}

			Optional<JsonObject> highDetailRiggingTask = awaitSucceededTask(TaskRoute.RIGGING, highDetailRiggingTaskId.get(),
				accesskey, statusListener);
			if (highDetailRiggingTask.isEmpty()) {
				return Optional.empty();
			}

			// Input is the retexture task, not the high-detail remesh, so the low-detail model is
			// derived from the textured one.
			Optional<String> lowDetailRemeshTaskId = createRemeshTask(textureTaskId.get(),
				mergeOptions(defaultLowDetailRemeshWorkflowOptions(), lowDetailRemeshOptions), accesskey, statusListener);
			if (lowDetailRemeshTaskId.isEmpty()) {
				return Optional.empty();
			}

			Optional<JsonObject> lowDetailRemeshTask = awaitSucceededTask(TaskRoute.REMESH, lowDetailRemeshTaskId.get(), accesskey, statusListener);
			if (lowDetailRemeshTask.isEmpty()) {
				return Optional.empty();
			}

			// Rigs the low-detail remesh.
			Optional<String> lowDetailRiggingTaskId = createRiggingTask(lowDetailRemeshTaskId.get(),
				mergeOptions(defaultRiggingWorkflowOptions(), lowDetailRiggingOptions), accesskey, statusListener);
			if (lowDetailRiggingTaskId.isEmpty()) {
				return Optional.empty();
			}

			Optional<JsonObject> lowDetailRiggingTask = awaitSucceededTask(TaskRoute.RIGGING, lowDetailRiggingTaskId.get(),
				accesskey, statusListener);
			if (lowDetailRiggingTask.isEmpty()) {
				return Optional.empty();
			}

			RiggedImageLodWorkflowResult result = new RiggedImageLodWorkflowResult(
				meshTaskId.get(),
				meshTask.get(),
				highDetailRemeshTaskId.get(),
				highDetailRemeshTask.get(),
				textureTaskId.get(),
				textureTask.get(),
				highDetailRiggingTaskId.get(),
				highDetailRiggingTask.get(),
				lowDetailRemeshTaskId.get(),
				lowDetailRemeshTask.get(),
				lowDetailRiggingTaskId.get(),
				lowDetailRiggingTask.get()
			);
			result.highDetailRiggedGlbUrl().ifPresent(url ->
				notifyStatus(statusListener, "Meshy high-detail rigged GLB is ready: " + url));
			// Both URL messages are independent, so either or both may be missing while the result
			// is still returned.
			result.lowDetailRiggedGlbUrl().ifPresent(url ->
				notifyStatus(statusListener, "Meshy low-detail rigged GLB is ready: " + url));
			return Optional.of(result);
		}
	}

	/**
	 * Keeps the mesh and high-detail remesh from an earlier result and reruns retexturing and
	 * high-detail rigging. The low-detail remesh and rig are redone only if the earlier result had
	 * a low-detail remesh. Unlike riggedModelFromImage, it takes a separate style image rather
	 * than reusing a source image.
	 */
	public Optional<RiggedImageLodWorkflowResult> retryTexturingAndRigging(
			RiggedImageLodWorkflowResult workflow,
			String texturePrompt,
			BufferedImage imageStyle,
			JsonObject texturingOptions,
			JsonObject highDetailRiggingOptions,
			JsonObject lowDetailRemeshOptions,
			JsonObject lowDetailRiggingOptions,
			String accesskey,
			Consumer<String> statusListener) {
		// Retexturing needs a remesh task to work from; a T2 result qualifies because its
		// image-to-3D id fills that slot.
		if (workflow == null || trimToNull(workflow.highDetailRemeshTaskId()) == null) {
			notifyStatus(statusListener, "Meshy texturing retry requires a completed high-detail remesh task.");
			return Optional.empty();
		}

		// When both texturePrompt and imageStyle are absent, no style field is sent and only the
		// options apply.
		Optional<String> textureTaskId = createRetextureTask(workflow.highDetailRemeshTaskId(),
			texturePrompt, imageStyle, mergeOptions(defaultTexturingWorkflowOptions(), texturingOptions), accesskey, statusListener);
		if (textureTaskId.isEmpty()) {
			return Optional.empty();
		}

		Optional<JsonObject> textureTask = awaitSucceededTask(TaskRoute.RETEXTURE, textureTaskId.get(), accesskey, statusListener);
		if (textureTask.isEmpty()) {
			return Optional.empty();
		}

		Optional<String> highDetailRiggingTaskId = createRiggingTask(textureTaskId.get(),
			mergeOptions(defaultRiggingWorkflowOptions(), highDetailRiggingOptions), accesskey, statusListener);
		if (highDetailRiggingTaskId.isEmpty()) {
			return Optional.empty();
		}

		Optional<JsonObject> highDetailRiggingTask = awaitSucceededTask(TaskRoute.RIGGING, highDetailRiggingTaskId.get(),
			accesskey, statusListener);
		if (highDetailRiggingTask.isEmpty()) {
			return Optional.empty();
		}

		// Results without a low-detail remesh, such as T2 results, stop here and keep the
		// low-detail slots null.
		if (trimToNull(workflow.lowDetailRemeshTaskId()) == null) {
			return Optional.of(new RiggedImageLodWorkflowResult(
				workflow.meshTaskId(),
				workflow.meshTask(),
				workflow.highDetailRemeshTaskId(),
				workflow.highDetailRemeshTask(),
				textureTaskId.get(),
				textureTask.get(),
				highDetailRiggingTaskId.get(),
				highDetailRiggingTask.get(),
				null,
				null,
				null,
				null
			));
		}

		// The low-detail remesh restarts from the new texture task, so it takes on the new texture
		// rather than the old one.
		Optional<String> lowDetailRemeshTaskId = createRemeshTask(textureTaskId.get(),
			mergeOptions(defaultLowDetailRemeshWorkflowOptions(), lowDetailRemeshOptions), accesskey, statusListener);
		if (lowDetailRemeshTaskId.isEmpty()) {
			return Optional.empty();
		}

		Optional<JsonObject> lowDetailRemeshTask = awaitSucceededTask(TaskRoute.REMESH, lowDetailRemeshTaskId.get(), accesskey, statusListener);
		if (lowDetailRemeshTask.isEmpty()) {
			return Optional.empty();
		}

		Optional<String> lowDetailRiggingTaskId = createRiggingTask(lowDetailRemeshTaskId.get(),
			mergeOptions(defaultRiggingWorkflowOptions(), lowDetailRiggingOptions), accesskey, statusListener);
		if (lowDetailRiggingTaskId.isEmpty()) {
			return Optional.empty();
		}

		Optional<JsonObject> lowDetailRiggingTask = awaitSucceededTask(TaskRoute.RIGGING, lowDetailRiggingTaskId.get(),
			accesskey, statusListener);
		if (lowDetailRiggingTask.isEmpty()) {
			return Optional.empty();
		}

		return Optional.of(new RiggedImageLodWorkflowResult(
			workflow.meshTaskId(),
			workflow.meshTask(),
			workflow.highDetailRemeshTaskId(),
			workflow.highDetailRemeshTask(),
			textureTaskId.get(),
			textureTask.get(),
			highDetailRiggingTaskId.get(),
			highDetailRiggingTask.get(),
			lowDetailRemeshTaskId.get(),
			lowDetailRemeshTask.get(),
			lowDetailRiggingTaskId.get(),
			lowDetailRiggingTask.get()
		));
	}

	/**
	 * Keeps every mesh and texture task and reruns only the rigging stages. The existing
	 * low-detail remesh is rigged again rather than remeshed.
	 */
	public Optional<RiggedImageLodWorkflowResult> retryRigging(
			RiggedImageLodWorkflowResult workflow,
			JsonObject highDetailRiggingOptions,
			JsonObject lowDetailRiggingOptions,
			String accesskey,
			Consumer<String> statusListener) {
		if (workflow == null || trimToNull(workflow.textureTaskId()) == null) {
			notifyStatus(statusListener, "Meshy rigging retry requires a completed textured model task.");
			return Optional.empty();
		}

		// For a T2 result, textureTaskId holds the image-to-3D task, which is rigged again here.
		Optional<String> highDetailRiggingTaskId = createRiggingTask(workflow.textureTaskId(),
			mergeOptions(defaultRiggingWorkflowOptions(), highDetailRiggingOptions), accesskey, statusListener);
		if (highDetailRiggingTaskId.isEmpty()) {
			return Optional.empty();
		}

		Optional<JsonObject> highDetailRiggingTask = awaitSucceededTask(TaskRoute.RIGGING, highDetailRiggingTaskId.get(),
			accesskey, statusListener);
		if (highDetailRiggingTask.isEmpty()) {
			return Optional.empty();
		}

		if (trimToNull(workflow.lowDetailRemeshTaskId()) == null) {
			return Optional.of(new RiggedImageLodWorkflowResult(
				workflow.meshTaskId(),
				workflow.meshTask(),
				workflow.highDetailRemeshTaskId(),
				workflow.highDetailRemeshTask(),
				workflow.textureTaskId(),
				workflow.textureTask(),
				highDetailRiggingTaskId.get(),
				highDetailRiggingTask.get(),
				null,
				null,
				null,
				null
			));
		}

		// Rigs the low-detail remesh from the earlier result.
		Optional<String> lowDetailRiggingTaskId = createRiggingTask(workflow.lowDetailRemeshTaskId(),
			mergeOptions(defaultRiggingWorkflowOptions(), lowDetailRiggingOptions), accesskey, statusListener);
		if (lowDetailRiggingTaskId.isEmpty()) {
			return Optional.empty();
		}

		Optional<JsonObject> lowDetailRiggingTask = awaitSucceededTask(TaskRoute.RIGGING, lowDetailRiggingTaskId.get(),
			accesskey, statusListener);
		if (lowDetailRiggingTask.isEmpty()) {
			return Optional.empty();
		}

		return Optional.of(new RiggedImageLodWorkflowResult(
			workflow.meshTaskId(),
			workflow.meshTask(),
			workflow.highDetailRemeshTaskId(),
			workflow.highDetailRemeshTask(),
			workflow.textureTaskId(),
			workflow.textureTask(),
			highDetailRiggingTaskId.get(),
			highDetailRiggingTask.get(),
			workflow.lowDetailRemeshTaskId(),
			workflow.lowDetailRemeshTask(),
			lowDetailRiggingTaskId.get(),
			lowDetailRiggingTask.get()
		));
	}

	/**
	 * Turns a finished preview task into a textured model. A texture prompt takes precedence over
	 * textureImage, and options can replace any payload key.
	 */
	public Optional<String> createTextTo3DRefineTask(
			String previewTaskId,
			String texturePrompt,
			BufferedImage textureImage,
			JsonObject options,
			String accesskey,
			Consumer<String> statusListener) {
		String trimmedPreviewTaskId = trimToNull(previewTaskId);
		if (trimmedPreviewTaskId == null) {
			notifyStatus(statusListener, "Meshy text-to-3D refine requires a preview task id.");
			return Optional.empty();
		}

		Model preferredModel = PreferredModelVersion.policy();
		// The same smart-topology fallback as the preview, so both text-to-3D steps send the same
		// ai_model.
		String aiModel = "standard".equals(preferredModel.modeltype) ? preferredModel.modelname : Meshy.DEFAULT_AI_MODEL;

		JsonObjectBuilder payload = Json.createObjectBuilder()
			.add("mode", "refine")
			.add("preview_task_id", trimmedPreviewTaskId)
			.add("ai_model", aiModel);

		applyTextureGuidance(payload, texturePrompt, textureImage, "texture_prompt", "texture_image_url");
		return createTask(TaskRoute.TEXT_TO_3D, mergeOptions(payload.build(), options), accesskey, statusListener);
	}

	public Optional<String> createImageTo3DTask(
			BufferedImage source,
			String texturePrompt,
			JsonObject options,
			String accesskey,
			Consumer<String> statusListener) {
		// Delegates with no texture image, so only the prompt can turn texturing on.
		return createImageTo3DTask(source, texturePrompt, null, options, accesskey, statusListener);
	}

	public Optional<String> createImageTo3DTask(
			BufferedImage source,
			String texturePrompt,
			BufferedImage textureImage,
			JsonObject options,
			String accesskey,
			Consumer<String> statusListener) {
		if (source == null) {
			notifyStatus(statusListener, "Meshy image-to-3D requires a source image.");
			return Optional.empty();
		}

		String trimmedPrompt = trimToNull(texturePrompt);

		Model preferredModel = PreferredModelVersion.policy();

		// The image is embedded as a PNG data URI inside the JSON body, so the request grows with
		// the image size. model_type and ai_model come straight from the preference, with no
		// fallback, so T1 and T2 are sent unchanged to this endpoint.
		JsonObjectBuilder payload = Json.createObjectBuilder()
			.add("image_url", toImageDataUri(source))
			.add("model_type", preferredModel.modeltype)
			.add("ai_model", preferredModel.modelname)
			.add("should_remesh", false)
			.add("should_texture", trimmedPrompt != null || textureImage != null);

		// Receives the already trimmed prompt; the method trims it again, which leaves it
		// unchanged.
		applyTextureGuidance(payload, trimmedPrompt, textureImage, "texture_prompt", "texture_image_url");
		return createTask(TaskRoute.IMAGE_TO_3D, mergeOptions(payload.build(), options), accesskey, statusListener);
	}

	public Optional<String> createRetextureTask(
			String inputTaskId,
			String textStylePrompt,
			BufferedImage imageStyle,
			JsonObject options,
			String accesskey,
			Consumer<String> statusListener) {
		// Checked before the model preference is read or any image is encoded.
		String trimmedInputTaskId = trimToNull(inputTaskId);
		if (trimmedInputTaskId == null) {
			notifyStatus(statusListener, "Meshy retexture requires an input task id.");
			return Optional.empty();
		}

		Model preferredModel = PreferredModelVersion.policy();
		String aiModel = "standard".equals(preferredModel.modeltype) ? preferredModel.modelname : Meshy.DEFAULT_AI_MODEL;

		JsonObjectBuilder payload = Json.createObjectBuilder()
			.add("input_task_id", trimmedInputTaskId)
			.add("ai_model", aiModel);

		// Retexture uses different field names for the same kinds of guidance: text_style_prompt
		// and image_style_url.
		applyTextureGuidance(payload, textStylePrompt, imageStyle, "text_style_prompt", "image_style_url");
		return createTask(TaskRoute.RETEXTURE, mergeOptions(payload.build(), options), accesskey, statusListener);
	}

	/**
	 * Only the input task id is fixed; topology, polycount and formats all come from options.
	 */
	public Optional<String> createRemeshTask(String inputTaskId, JsonObject options, String accesskey, Consumer<String> statusListener) {
		String trimmedInputTaskId = trimToNull(inputTaskId);
		if (trimmedInputTaskId == null) {
			notifyStatus(statusListener, "Meshy remesh requires an input task id.");
			return Optional.empty();
		}
		JsonObject payload = Json.createObjectBuilder()
			.add("input_task_id", trimmedInputTaskId)
			.build();
		return createTask(TaskRoute.REMESH, mergeOptions(payload, options), accesskey, statusListener);
	}

	/**
	 * As with remesh, the trimmed input id is the only required field, and options supply the
	 * rest.
	 */
	public Optional<String> createRiggingTask(String inputTaskId, JsonObject options, String accesskey, Consumer<String> statusListener) {
		String trimmedInputTaskId = trimToNull(inputTaskId);
		if (trimmedInputTaskId == null) {
			notifyStatus(statusListener, "Meshy rigging requires an input task id.");
			return Optional.empty();
		}
		JsonObject payload = Json.createObjectBuilder()
			.add("input_task_id", trimmedInputTaskId)
			.build();
		return createTask(TaskRoute.RIGGING, mergeOptions(payload, options), accesskey, statusListener);
	}

	/**
	 * actionId is sent exactly as given, with no range check here; the service decides whether it
	 * is valid.
	 */
	public Optional<String> createAnimationTask(String rigTaskId, int actionId, JsonObject options, String accesskey,
			Consumer<String> statusListener) {
		String trimmedRigTaskId = trimToNull(rigTaskId);
		if (trimmedRigTaskId == null) {
			notifyStatus(statusListener, "Meshy animation requires a rig task id.");
			return Optional.empty();
		}
		JsonObject payload = Json.createObjectBuilder()
			.add("rig_task_id", trimmedRigTaskId)
			.add("action_id", actionId)
			.build();
		return createTask(TaskRoute.ANIMATIONS, mergeOptions(payload, options), accesskey, statusListener);
	}

	/**
	 * Makes one GET and returns the task whatever its status; it does not wait or check for
	 * success.
	 */
	public Optional<JsonObject> retrieveTask(TaskRoute route, String taskId, String accesskey, Consumer<String> statusListener) {
		String trimmedTaskId = trimToNull(taskId);
		if (trimmedTaskId == null) {
			notifyStatus(statusListener, "Meshy " + route.label + " retrieval requires a task id.");
			return Optional.empty();
		}
		try {
			notifyStatus(statusListener, "Fetching Meshy " + route.label + " task " + trimmedTaskId + ".");
			return Optional.of(sendJson("GET", route.path + "/" + trimmedTaskId, null, accesskey));
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			String message = "Meshy " + route.label + " retrieval was interrupted.";
			notifyStatus(statusListener, message);
			log.log(Level.WARNING, message, ex);
			return Optional.empty();
		} catch (IOException ex) {
			String message = "Meshy " + route.label + " retrieval failed: " + safeMessage(ex);
			notifyStatus(statusListener, message);
			log.log(Level.WARNING, message, ex);
			return Optional.empty();
		}
	}

	/**
	 * Returns the first task whose status is terminal, including FAILED and CANCELED; deciding
	 * what to do with it is left to the caller.
	 */
	public Optional<JsonObject> awaitTask(TaskRoute route, String taskId, String accesskey, Consumer<String> statusListener) {
		String trimmedTaskId = trimToNull(taskId);
		if (trimmedTaskId == null) {
			notifyStatus(statusListener, "Meshy " + route.label + " polling requires a task id.");
			return Optional.empty();
		}

		try {
			// Suppresses repeated status lines. Polls that all read "is in_progress (40%)" notify
			// once, and the next poll at 55% notifies again.
			String lastProgressMessage = null;
			while (true) {
				JsonObject task = sendJson("GET", route.path + "/" + trimmedTaskId, null, accesskey);
				TaskStatus status = TaskStatus.from(task);
				String progressMessage = route.label + " task " + trimmedTaskId + " is " + status.name().toLowerCase(Locale.ROOT) + formatProgress(task);
				if (!progressMessage.equals(lastProgressMessage)) {
					notifyStatus(statusListener, progressMessage);
					lastProgressMessage = progressMessage;
				}
				// A failure message is sent here, but the task is still returned so callers can
				// inspect task_error.
				if (status.isTerminal()) {
					if (status == TaskStatus.FAILED || status == TaskStatus.CANCELED) {
						notifyStatus(statusListener, route.label + " task " + trimmedTaskId + " ended with "
							+ status.name().toLowerCase(Locale.ROOT) + taskErrorSuffix(task) + ".");
					}
					return Optional.of(task);
				}
				// An interrupt during this sleep raises InterruptedException, which the catch
				// below turns into an empty result.
				Thread.sleep(POLL_INTERVAL_MILLIS);
			}
		} catch (InterruptedException ex) {
			// Restores the interrupt flag that the exception cleared, so code further up the stack
			// can still see it.
			Thread.currentThread().interrupt();
			String message = "Meshy " + route.label + " polling was interrupted.";
			notifyStatus(statusListener, message);
			log.log(Level.WARNING, message, ex);
			return Optional.empty();
		} catch (IOException ex) {
			String message = "Meshy " + route.label + " polling failed: " + safeMessage(ex);
			notifyStatus(statusListener, message);
			log.log(Level.WARNING, message, ex);
			return Optional.empty();
		}
	}

	/**
	 * Turns any terminal status other than SUCCEEDED into an empty result; the workflow methods
	 * rely on this to stop at the first failed stage.
	 */
	public Optional<JsonObject> awaitSucceededTask(TaskRoute route, String taskId, String accesskey, Consumer<String> statusListener) {
		Optional<JsonObject> task = awaitTask(route, taskId, accesskey, statusListener);
		if (task.isEmpty()) {
			return Optional.empty();
		}
		TaskStatus status = TaskStatus.from(task.get());
		if (status != TaskStatus.SUCCEEDED) {
			// Uses the task id as given, untrimmed, unlike the messages in awaitTask.
			notifyStatus(statusListener, route.label + " task " + taskId + " did not succeed" + taskErrorSuffix(task.get()) + ".");
			return Optional.empty();
		}
		return task;
	}

	/**
	 * Shared POST step for every create method. It returns the task id or empty and turns
	 * exceptions into listener messages and log entries.
	 */
	private Optional<String> createTask(TaskRoute route, JsonObject payload, String accesskey, Consumer<String> statusListener) {
		try {
			notifyStatus(statusListener, "Submitting Meshy " + route.label + " task.");
			JsonObject response = sendJson("POST", route.path, payload, accesskey);
			// Reads the id from "result" and falls back to "id". For example, {"result":"abc"}
			// gives "abc", {"id":"xyz"} gives "xyz", and neither key gives "", which becomes null.
			String taskId = trimToNull(response.getString("result", response.getString("id", "")));
			if (taskId == null) {
				String message = "Meshy " + route.label + " submission returned no task id.";
				notifyStatus(statusListener, message);
				// Logs the full response body to help diagnose a reply that has no id.
				log.warning(message + " Response: " + response);
				return Optional.empty();
			}
			notifyStatus(statusListener, "Meshy " + route.label + " task submitted: " + taskId + ".");
			log.info("Meshy " + route.label + " task submitted: " + taskId);
			return Optional.of(taskId);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			String message = "Meshy " + route.label + " submission was interrupted.";
			notifyStatus(statusListener, message);
			log.log(Level.WARNING, message, ex);
			return Optional.empty();
		} catch (IOException ex) {
			String message = "Meshy " + route.label + " submission failed: " + safeMessage(ex);
			notifyStatus(statusListener, message);
			log.log(Level.WARNING, message, ex);
			return Optional.empty();
		}
	}

	/**
	 * Single HTTP path for every call. A non-2xx status, missing key or unparsable body becomes an
	 * IOException, and a blank 2xx body gives an empty object.
	 */
	private JsonObject sendJson(String method, String path, JsonObject payload, String accesskey)
			throws IOException, InterruptedException {
		String trimmedAccessKey = trimToNull(accesskey);
		// A missing key is thrown as IOException before any network use, so callers report it
		// through their usual failure handling.
		if (trimmedAccessKey == null) {
			throw new IOException("Missing Meshy API key.");
		}

		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(API_BASE_URL + path))
			.timeout(REQUEST_TIMEOUT)
			.header("Authorization", "Bearer " + trimmedAccessKey)
			.header("Accept", "application/json");

		if (payload != null) {
			builder.header("Content-Type", "application/json")
				.method(method, HttpRequest.BodyPublishers.ofString(payload.toString(), StandardCharsets.UTF_8));
			// The supplier builds the log text only when INFO is enabled; when it is, the full
			// payload is logged, including any embedded image data URI.
			log.info(() -> "Meshy " + method + " " + path + " payload: " + payload);
		} else {
			// Requests without a payload, such as the status GETs, are sent with no body and no
			// Content-Type.
			builder.method(method, HttpRequest.BodyPublishers.noBody());
		}

		HttpResponse<String> response = HTTP_CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		// Integer division accepts only 200–299. For example, 404 / 100 = 4, so a 404 becomes an
		// IOException built from the error body.
		if (response.statusCode() / 100 != 2) {
			throw new IOException(extractErrorMessage(path, response));
		}

		String body = response.body();
		// An empty object here makes createTask report "returned no task id" instead of failing on
		// a parse error.
		if (body == null || body.isBlank()) {
			return Json.createObjectBuilder().build();
		}

		// readObject accepts only a top-level JSON object; an array or malformed text throws a
		// runtime JsonException, which is wrapped as IOException.
		try (JsonReader reader = Json.createReader(new StringReader(body))) {
			return reader.readObject();
		} catch (RuntimeException ex) {
			throw new IOException("Meshy returned invalid JSON for " + path + ".", ex);
		}
	}

	/**
	 * Option keys override payload keys because the builder's add replaces an existing name. For
	 * example, payload {"should_remesh":false} with options
	 * {"should_remesh":true,"topology":"quad"} gives {"should_remesh":true,"topology":"quad"}.
	 * Null options return the payload itself.
	 */
	private static JsonObject mergeOptions(JsonObject payload, JsonObject options) {
		if (options == null) {
			return payload;
		}
		JsonObjectBuilder merged = Json.createObjectBuilder(payload);
		options.forEach(merged::add);
		return merged.build();
	}

	/**
	 * Adds at most one field: the trimmed prompt if there is one, otherwise the image as a data
	 * URI, and nothing if both are absent.
	 */
	private static void applyTextureGuidance(
			JsonObjectBuilder payload,
			String prompt,
			BufferedImage image,
			String promptField,
			String imageField) {
		String trimmedPrompt = trimToNull(prompt);
		if (trimmedPrompt != null) {
			payload.add(promptField, trimmedPrompt);
			return;
		}
		if (image != null) {
			payload.add(imageField, toImageDataUri(image));
		}
	}

	/**
	 * An encoding failure throws unchecked IllegalStateException. It is raised while the payload
	 * is built, before createTask's try block, so it leaves the public create methods instead of
	 * becoming an empty result.
	 */
	private static String toImageDataUri(BufferedImage image) {
		try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
			ImageIO.write(image, "png", bytes);
			return "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes.toByteArray());
		} catch (IOException ex) {
			throw new IllegalStateException("Unable to encode image for Meshy.", ex);
		}
	}

	/**
	 * A task with "progress": 40 gives " (40%)". A non-numeric progress value shows as 0%, and a
	 * missing key adds nothing.
	 */
	private static String formatProgress(JsonObject task) {
		if (task == null || !task.containsKey("progress")) {
			return "";
		}
		return " (" + task.getInt("progress", 0) + "%)";
	}

	/**
	 * Builds a ": detail" suffix for status messages. An error object gives its message, or its
	 * full JSON when it has no message. A string error gives its text, and another value type
	 * gives its JSON text; null or missing gives "".
	 */
	private static String taskErrorSuffix(JsonObject task) {
		if (task == null || !task.containsKey("task_error")) {
			return "";
		}
		JsonValue error = task.get("task_error");
		if (error == null || error.getValueType() == JsonValue.ValueType.NULL) {
			return "";
		}
		if (error.getValueType() == JsonValue.ValueType.OBJECT) {
			JsonObject errorJson = error.asJsonObject();
			String message = trimToNull(errorJson.getString("message", ""));
			if (message != null) {
				return ": " + message;
			}
			String detail = trimToNull(errorJson.toString());
			return detail == null ? "" : ": " + detail;
		}
		String message = trimToNull(jsonValueAsString(error));
		return message == null ? "" : ": " + message;
	}

	/**
	 * Looks up model_urls[format], for example model_urls.glb. A missing or non-object model_urls,
	 * or a non-string or blank URL, gives empty.
	 */
	public static Optional<String> modelUrl(JsonObject task, String format) {
		if (task == null || format == null || format.isBlank() || !task.containsKey("model_urls")) {
			return Optional.empty();
		}
		JsonValue modelUrlsValue = task.get("model_urls");
		if (modelUrlsValue == null || modelUrlsValue.getValueType() != JsonValue.ValueType.OBJECT) {
			return Optional.empty();
		}
		String url = trimToNull(modelUrlsValue.asJsonObject().getString(format, ""));
		return url == null ? Optional.empty() : Optional.of(url);
	}

	/**
	 * Reads result.rigged_character_glb_url from a rigging task and treats a missing, non-object
	 * or blank value as empty.
	 */
	public static Optional<String> extractRiggedCharacterGlbUrl(JsonObject riggingTask) {
		if (riggingTask == null || !riggingTask.containsKey("result")) {
			return Optional.empty();
		}
		JsonValue resultValue = riggingTask.get("result");
		if (resultValue == null || resultValue.getValueType() != JsonValue.ValueType.OBJECT) {
			return Optional.empty();
		}
		String url = trimToNull(resultValue.asJsonObject().getString("rigged_character_glb_url", ""));
		return url == null ? Optional.empty() : Optional.of(url);
	}

	/**
	 * The listener is optional everywhere; with null, messages go only to the log where the caller
	 * also logs.
	 */
	private static void notifyStatus(Consumer<String> statusListener, String message) {
		if (statusListener != null) {
			statusListener.accept(message);
		}
	}

	/**
	 * Every id, prompt and API key goes through this, so whitespace-only input counts the same as
	 * null.
	 */
	private static String trimToNull(String text) {
		if (text == null) {
			return null;
		}
		String trimmed = text.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}

	/**
	 * Falls back to the exception's simple class name when it has no useful message, so status
	 * text is never "null".
	 */
	private static String safeMessage(Throwable throwable) {
		if (throwable == null) {
			return "Unknown error";
		}
		String message = throwable.getMessage();
		return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
	}

	/**
	 * Builds the text for a non-2xx response. A 401 with {"message":"Invalid API key"} gives
	 * "Meshy request to <path> failed with HTTP 401: Invalid API key". It looks in message, then
	 * error, then task_error.message, and if none is found or the body is not a JSON object it
	 * appends the trimmed raw body.
	 */
	private static String extractErrorMessage(String path, HttpResponse<String> response) {
		String message = "Meshy request to " + path + " failed with HTTP " + response.statusCode();
		String body = response.body();
		if (body == null || body.isBlank()) {
			return message + ".";
		}
		try (JsonReader reader = Json.createReader(new StringReader(body))) {
			JsonObject json = reader.readObject();
			String detail = trimToNull(json.getString("message", json.getString("error", "")));
			if (detail == null && json.containsKey("task_error")) {
				JsonValue error = json.get("task_error");
				if (error != null && error.getValueType() == JsonValue.ValueType.OBJECT) {
					detail = trimToNull(error.asJsonObject().getString("message", ""));
				}
			}
			return detail == null ? message + ": " + body.trim() : message + ": " + detail;
		} catch (RuntimeException ex) {
			return message + ": " + body.trim();
		}
	}

	/**
	 * Strings come back without JSON quotes, JSON null as Java null, and numbers, arrays and
	 * objects as their JSON text.
	 */
	private static String jsonValueAsString(JsonValue value) {
		if (value == null) {
			return null;
		}
		return switch (value.getValueType()) {
			case STRING -> ((JsonString) value).getString();
			case NULL -> null;
			case TRUE -> "true";
			case FALSE -> "false";
			default -> value.toString();
		};
	}

	/**
	 * Writes an explicit JSON null rather than leaving the key out, so every field key is present
	 * in toJson output.
	 */
	private static void addNullable(JsonObjectBuilder json, String key, String value) {
		if (value == null) {
			json.addNull(key);
		} else {
			json.add(key, value);
		}
	}

	private static void addNullable(JsonObjectBuilder json, String key, JsonObject value) {
		if (value == null) {
			json.addNull(key);
		} else {
			json.add(key, value);
		}
	}

	/**
	 * The NULL check comes first so that an explicit JSON null gives null; a value that is not a
	 * string also gives null through getString's default.
	 */
	private static String getNullableString(JsonObject json, String key) {
		if (json == null || key == null || !json.containsKey(key)) {
			return null;
		}
		JsonValue value = json.get(key);
		if (value == null || value.getValueType() == JsonValue.ValueType.NULL) {
			return null;
		}
		return trimToNull(json.getString(key, ""));
	}

	/**
	 * Only JSON objects are accepted, and any other value type for the key counts as absent.
	 */
	private static JsonObject getNullableObject(JsonObject json, String key) {
		if (json == null || key == null || !json.containsKey(key)) {
			return null;
		}
		JsonValue value = json.get(key);
		if (value == null || value.getValueType() != JsonValue.ValueType.OBJECT) {
			return null;
		}
		return value.asJsonObject();
	}

	/**
	 * HTML text telling the user that a Meshy API key is needed.
	 */
	public static String DESCRIPTION_MESHY = """
	    <html><body>
	    To use Meshy services, you need to enter a Meshy API key. This key is associated with your Meshy.ai account and plan for image and 3D generation.
	    <br><br>To learn more, see: <br>
	    <a href="https://www.meshy.ai/">https://www.meshy.ai/</a>
	""";

}
