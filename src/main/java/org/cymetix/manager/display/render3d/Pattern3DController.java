package org.cymetix.manager.display.render3d;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.Node;

import org.cymetix.manager.display.render3d.event.RREventAction;
import org.cymetix.manager.display.render3d.event.RREventSimpleAnimationAction;
import org.cymetix.manager.display.render3d.lib.AnimationClip;
import org.cymetix.manager.display.render3d.lib.AnimationMixer;

/**
 * Lightweight controller class to track a {@link Node} and to manage its various
 * actions, e.g. <i>dance</i>.
 * 
 * <p>On each update:</p>
 * <ol>
 * <li>the {@link AnimationMixer}, if any, is advanced;</li>
 * <li>the current {@link RREventAction}, if any, is updated; and</li>
 * <li>actions registered with a {@link TimeTrigger} are updated whenever their
 * trigger fires on the running counter.</li> 
 * </ol>
 * Updates only happen while the node is within the update distance of the origin.
 */
public class Pattern3DController {
	private static final Logger log = Logger.getLogger("Pattern3DController");
	
	/**
	 * Distance from the origin within which animations are updated.
	 */
	public static final float ANIMATION_UPDATE_THRESHOLD_DISTANCE = 500;
	
	/**
	 * The node whose position update measures. While it is null, update does nothing.
	 */
	private Node o3d;
	
	public Pattern3DController() {}
	
	public Pattern3DController(Node o3d) {
		this.o3d = o3d;
	}
	
	public Pattern3DController init(Node o3d) {
		this.o3d = o3d;
		return this;
	}
	
	//============================= Data
	public static interface TimeTrigger {
		/**
		 * counter is the running sum of clamped timesteps since timed actions were first updated;
		 * timestep is the current clamped step.
		 */
		boolean isTriggered(double counter, double timestep);
	}
	private AnimationClip[] o3d_animations = null;
	private AnimationMixer mixer = null;
	private RREventAction currentrreventaction = null;
	private final ArrayList<RREventAction> rreventactions = new ArrayList<>(1);
	/**
	 * timedrreventactions and timedtriggers are parallel: index i of one belongs to index i of the
	 * other, so they must be changed together.
	 */
	private final ArrayList<RREventAction> timedrreventactions = new ArrayList<>(1);
	private final ArrayList<TimeTrigger> timedtriggers = new ArrayList<>(1);
	private double timedtriggerscounter = 0;
	
	//============================= API
	
	public Pattern3DController add(AnimationMixer mixer) {
		if (this.mixer != null) {
			throw new IllegalArgumentException("Re-adding an AnimationMixer.");
		}
		this.mixer = mixer;
		this.mixer.setProperty("fadein", 0.001f);
		// An action chosen by play before any mixer existed is made current here.
		if (currentrreventaction != null) {
			this.currentrreventaction.makeCurrent(mixer);
		}
		return this;
	}
	
	public Pattern3DController add(AnimationClip[] animations) {
		this.o3d_animations = animations;
		return this;
	}
	
	public Pattern3DController add(RREventAction action) {
		// Re-adding the same instance is a no-op, so it neither resets nor restarts anything.
		if (this.rreventactions.contains(action)) { return this; }
		
		// At most one untimed action per class. A new instance replaces the old one and, if the
		// old one was current and a mixer exists, takes over playback.
		rreventactions.removeIf(existing -> existing.getClass() == action.getClass());
		rreventactions.add(action);
		if (currentrreventaction != null && currentrreventaction.getClass() == action.getClass()
				&& ( currentrreventaction != action) /* same reference means just a re-add */
				&& this.mixer != null) {
			currentrreventaction.stop(mixer);
			this.currentrreventaction = action;
			this.currentrreventaction.makeCurrent(mixer);
		}
		return this;
	}
	
	public Pattern3DController add(RREventAction action, TimeTrigger trigger) {
		if (this.rreventactions.contains(action)) { return this; }
		
		// Timed actions skip the per-class replacement, so several of one class can be registered.
		this.rreventactions.add(action);
		this.timedrreventactions.add(action);
		this.timedtriggers.add(trigger);
		
		return this;
	}
	
	public AnimationMixer mixer() { return this.mixer; }
	
	Node controlledNode() { return this.o3d; }
	
	/**
	 * Requires a current action; with none it throws NullPointerException.
	 */
	public Class<? extends RREventAction> currentRREventAction() { 
		return this.currentrreventaction.getClass();  }
	public RREventAction currentEventAction() { 
		return this.currentrreventaction;  }
	
	
	boolean isBackground = false;
	public boolean isBackground() { return isBackground; }
	public Pattern3DController background(boolean isBackground) { 
		this.isBackground = isBackground; 
		return this; 
	}
	
	boolean isPlaying = true;
	
	/**
	 * Set while runOnFxApplicationThread runs its task on the calling thread because JavaFX has
	 * not been initialized.
	 */
	private static final ThreadLocal<Boolean> runningWithoutToolkit = new ThreadLocal<>();

	/**
	 * Treats the current thread as the FX application thread when JavaFX has not been
	 * initialized, so state changes then run directly instead of via <code>Platform.runLater</code>.
	 */
	private static boolean isFxApplicationThread() {
		if (runningWithoutToolkit.get() != null) { return true; }
		try {
			return Platform.isFxApplicationThread();
		} catch (IllegalStateException ex) {
			return true;
		}
	}

	private static void runOnFxApplicationThread(Runnable r) {
		if (isFxApplicationThread()) {
			r.run();
			return;
		}
		// runLater throws IllegalStateException when the toolkit is not running, so r is then run
		// on the calling thread, which counts as the FX thread meanwhile.
		try {
			Platform.runLater(r);
		} catch (IllegalStateException ex) {
			runningWithoutToolkit.set(Boolean.TRUE);
			try { r.run(); } finally { runningWithoutToolkit.remove(); }
		}
	}
	
	public Pattern3DController play() {
		runOnFxApplicationThread(() -> this.isPlaying = true);
		return this;
	}
	
	public void play(RREventAction
			
			eventaction) {
		// Calls from other threads re-enter this method on the FX thread, so the code below runs
		// only there.
		if (!isFxApplicationThread()) {
			runOnFxApplicationThread(() -> play(eventaction));
			return;
		}
		if (eventaction == null) { return; }
		this.play( ); //refresh play state for actions
		
		this.add(eventaction); //replaces any registered action of the same class
		
		log.info(()->"Switching to event action ["+eventaction.getClass().getSimpleName()+"]");
		if (this.currentrreventaction != null && this.mixer != null) {
			this.currentrreventaction.stop(mixer);
		}
		this.currentrreventaction = eventaction;
		
		//without a mixer, the action is made current once one is added
		if (mixer != null) {
			this.currentrreventaction.makeCurrent(mixer);
		}
	}
	
	public void play (Class<? extends RREventAction> eventaction) {
		if (!isFxApplicationThread()) {
			runOnFxApplicationThread(() -> play(eventaction));
			return;
		}
		// Asking for the class that is already current returns early, without restarting it or
		// calling play().
		if (this.currentrreventaction != null && eventaction == this.currentrreventaction.getClass()) {
			return;
		}
		log.info(()->"Switching to event action ["+eventaction.getSimpleName()+"]");
		this.play( ); //refresh play state for actions
		if (this.currentrreventaction != null && this.mixer != null) {
			this.currentrreventaction.stop(mixer);
		}
		
		// A registered instance of the exact class is reused. Only the four default classes are
		// created on demand, and they are then registered.
		this.currentrreventaction = this.rreventactions.stream()
				.filter(a->a.getClass()==eventaction).findFirst().orElse(null);
		if (this.currentrreventaction == null) {
			if (eventaction == Idle.class) { this.currentrreventaction = new Idle(o3d); }
			if (eventaction == Talk.class) { this.currentrreventaction = new Talk(o3d); }
			if (eventaction == Walk.class) { this.currentrreventaction = new Walk(o3d); }
			if (eventaction == Dance.class) { this.currentrreventaction = new Dance(o3d); }
			//unknown action classes leave no current action
			if (this.currentrreventaction != null) {
				this.add(this.currentrreventaction);
			}
		}
		//without a mixer, the action is made current once one is added
		if (this.mixer != null && this.currentrreventaction != null) {
			this.currentrreventaction.makeCurrent(mixer);
		}
	}
	
	public void play(String eventaction) {
		if (!isFxApplicationThread()) {
			runOnFxApplicationThread(() -> play(eventaction));
			return;
		}
		// Names match simple class names regardless of case, so "dance" selects Dance.
		if (this.currentrreventaction != null && eventaction
				.equalsIgnoreCase(this.currentrreventaction.getClass().getSimpleName())) {
			return;
		}
		log.info(()->"Switching to event action ["+eventaction+"]");
		this.play( ); //refresh play state for actions
		if (this.currentrreventaction != null && this.mixer != null) {
			this.currentrreventaction.stop(mixer);
		}
		
		this.currentrreventaction = this.rreventactions.stream()
				.filter(a->a.getClass().getSimpleName().equalsIgnoreCase(eventaction))
				.findFirst().orElse(null);
		if (this.currentrreventaction == null) {
			if ("Idle".equalsIgnoreCase(eventaction)) { this.currentrreventaction = new Idle(o3d); }
			if ("Talk".equalsIgnoreCase(eventaction)) { this.currentrreventaction = new Talk(o3d); }
			if ("Walk".equalsIgnoreCase(eventaction)) { this.currentrreventaction = new Walk(o3d); }
			if ("Dance".equalsIgnoreCase(eventaction)) { this.currentrreventaction = new Dance(o3d); }
			//unknown action names leave no current action
			if (this.currentrreventaction != null) {
				this.add(this.currentrreventaction);
			}
		}
		//without a mixer, the action is made current once one is added
		if (this.mixer != null && this.currentrreventaction != null) {
			this.currentrreventaction.makeCurrent(mixer);
		}
	}
	
	public Pattern3DController stop() {
		runOnFxApplicationThread(() -> {
			// Only the mixer and current action pause. update still runs timed actions while
			// stopped.
			this.isPlaying = false;
			if (this.mixer != null && this.currentrreventaction != null) this.currentrreventaction.stop(mixer);
		});
		return this;
	}
	
	public Pattern3DController stop(Class<? extends RREventAction> eventaction) {
		runOnFxApplicationThread(() -> {
			// The current action stays set, so a later play with the same class returns early
			// instead of restarting it.
			if (this.mixer != null && this.currentrreventaction != null
					&& this.currentrreventaction.getClass() == eventaction) {
				this.currentrreventaction.stop(mixer);
			}
		});
		return this;
	}
	
	
	public void update(final double timestep) {
		double ts = timestep;
		// A non-positive step becomes one 60 Hz frame, about 0.0167 s.
		if (ts <= 0) { ts = 1.f/60; }
		
		// A 5 s pause, for example, advances animations by only 2 s.
		ts = Math.min(ts, 2.0d); //clamp to at most 2 seconds
		
		if (o3d == null)  { return; }
		//Only update action if within update distance 
		double positionLengthSq = positionLengthSq(o3d);
		// Squared lengths avoid a square root: 500 becomes 250000.
		boolean isWithinUpdateDistance = positionLengthSq < ANIMATION_UPDATE_THRESHOLD_DISTANCE*ANIMATION_UPDATE_THRESHOLD_DISTANCE;
		
		if (isWithinUpdateDistance && isPlaying) {
			if(mixer != null) {
				mixer.update(ts);
			}
			// The action's own updateWithinDistance applies on top of the controller threshold.
			if (this.currentrreventaction != null 
					&& positionLengthSq < currentrreventaction.updateWithinDistance()*currentrreventaction.updateWithinDistance()) {
				currentrreventaction.update(this, ts);
			}
		}
		//Timed actions fire only while a current action exists and is within its update distance
		if (!timedtriggers.isEmpty()) {
			for (int i=0; i<this.timedtriggers.size(); i++) {
				if (currentrreventaction != null 
						&& (timedtriggers.get(i).isTriggered(timedtriggerscounter, ts))
						&& positionLengthSq < currentrreventaction.updateWithinDistance()*currentrreventaction.updateWithinDistance()) {
					this.timedrreventactions.get(i).update(this, ts);
				}
			}
			// Advances on every update, whether or not any trigger fired and whether or not
			// playing.
			timedtriggerscounter+=ts;
		}
	}

	/**
	 * Uses only the translate values, so distance is measured in the parent's coordinates and
	 * ignores other transforms.
	 */
	private static double positionLengthSq(Node node) {
		double x = node.getTranslateX();
		double y = node.getTranslateY();
		double z = node.getTranslateZ();
		return x * x + y * y + z * z;
	}
	
	public void dispose() {
		if (this.mixer != null) {
			this.mixer.stopAllAction();
			this.mixer.uncacheRoot(this.mixer.getRoot());
		}
		// The current action is normally also registered, so dispose can reach the same instance
		// twice.
		if (currentrreventaction != null) { currentrreventaction.dispose(); }
		this.rreventactions.forEach(a-> a.dispose());
	}
	
	//=========================== Default actions

	/**
	 * Default simple animation action.
	 */
	public static class Idle extends RREventSimpleAnimationAction {
		/**
		 * The default class names are also the names play(String) accepts.
		 */
		public Idle(Node o3d) {
			super(o3d, List.of(
					"/lib/assets/models/animations/IdleAnimation11.json",
					"/lib/assets/models/animations/IdleAnimation12.json"
					));
		}



	}

	/**
	 * Default simple animation action.
	 */
public static class Talk extends RREventSimpleAnimationAction {
		
		public Talk(Node o3d) {
			super(o3d, List.of(
					"/lib/assets/models/animations/TalkWithHandsOpenAnimation.json",
					"/lib/assets/models/animations/TalkWithRightHandOpenAnimation.json"
					));
		}

	}

/**
 * Default simple animation action.
 */
public static class Walk extends RREventSimpleAnimationAction {
	
	public Walk(Node o3d) {
		super(o3d, "/lib/assets/models/animations/WalkAnimation.json");
	}

}

/**
 * Default simple animation action.
 */
public static class Dance extends RREventSimpleAnimationAction {
	
	public Dance(Node o3d) {
		super(o3d, List.of(
				"/lib/assets/models/animations/DanceAllNightAnimation.json",
				"/lib/assets/models/animations/DanceArmCircleShuffleAnimation.json",
				"/lib/assets/models/animations/DanceFunnyDancing1Animation.json",
				"/lib/assets/models/animations/DanceGangnamGrooveAnimation.json",
				"/lib/assets/models/animations/DanceYMCAAnimation.json")
				);
	}

}

}
