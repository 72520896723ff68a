package org.cymetix.manager.display.render3d;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.api.world.WorldListener;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.util.MemoryManager;
import org.cymetix.manager.display.DisplayPosition;

/**
 * Bridge between the JavaFX 3D terrain view and the generic Swing display system.
 *
 * <p>
 * The adapter owns one {@link Display3D} scene, listens for world/display changes,
 * and runs all terrain mutations on the FX application thread.
 */
@SuppressWarnings("serial")
public class Display3DAdapter extends JFXPanel
{
	private static final Logger log = Logger.getLogger(Display3DAdapter.class.getName());
	/**
	 * Written on the FX application thread and read from Swing-side callers, so it is volatile.
	 */
	private volatile Display3D map = null;
	
	DisplayPosition dp = null;
	private Cursor cursorBeforeInMapEditor = null;
	private final AtomicBoolean startQueued = new AtomicBoolean(false);
	private final AtomicBoolean worldRefreshQueued = new AtomicBoolean(false);
	private final CopyOnWriteArrayList<Consumer<Display3D>> displayReadyListeners = new CopyOnWriteArrayList<>();
	
	public Display3DAdapter()
	{
	}

	public Display3DAdapter(DisplayPosition dp)
	{
		this.setDisplayPosition(dp);
	}
	
	/**
	 * Starts the FX scene construction on demand.
	 *
	 * <p>
	 * The call remains safe to invoke repeatedly because JavaFX work is deduplicated
	 * through {@link #startQueued}.
	 */
	public void start()
	{
		// Only one startup task can be pending. The flag is cleared in the task's finally block,
		// so a later call can retry.
		if(map != null || !this.startQueued.compareAndSet(false, true))
			return;
		
		// Keeps the JavaFX runtime alive after the last FX window closes, so a hidden and reshown
		// panel can build its scene again.
		Platform.setImplicitExit(false);
		this.reregisterWorldListener();
		Platform.runLater(() -> {
			Display3D newMap = null;
			try
			{
				// Checked again on the FX thread, because a scene may have been built after this
				// task was queued.
				if(map != null)
					return;

				MemoryManager.logMemoryCheckpoint("3D startup: before scene creation");
				MemoryManager.situationCheck();
				newMap = new Display3D();
				newMap.setWorldScale(1.0f);
				newMap.initBounds(this);
				newMap.setDisplayPosition(dp);
				// The scene is created with a depth buffer (last argument true), which 3D terrain
				// needs for correct occlusion.
				Scene scene = new Scene(new StackPane(newMap), this.getWidth(), this.getHeight(), true);
				scene.setFill(Color.web("#72AED5"));
				this.setScene(scene);
				// The map is published only after the scene is set, so getMap3D and ready
				// listeners never see a map that has no scene.
				this.map = newMap;
				for(Consumer<Display3D> listener : this.displayReadyListeners)
				{
					// A failing listener is logged and does not stop the others or undo the
					// startup.
					try
					{
						listener.accept(newMap);
					}
					catch(RuntimeException ex)
					{
						log.log(Level.SEVERE, "Display3D ready listener failed", ex);
					}
				}
			}
			catch(OutOfMemoryError ex)
			{
				// On out-of-memory, any partly built map is disposed and the panel is left without
				// a scene. A second out-of-memory during dispose is swallowed.
				MemoryManager.handleOutOfMemoryError(ex);
				if(newMap != null)
				{
					try
					{
						newMap.dispose();
					}
					catch(OutOfMemoryError ignored) {}
				}
				this.map = null;
				this.setScene(null);
				return;
			}
			finally
			{
				this.startQueued.set(false);
			}
		});
	}
	
	public Display3D getMap3D()
	{
		return this.map;
	}

	/**
	 * Adds a listener that is informed when the JavaFX scene has been created and
	 * assigned to this panel.
	 *
	 * <p>
	 * When the adapter already has a live {@link Display3D}, the listener is also
	 * invoked with it on the FX application thread.
	 */
	public void addDisplayReadyListener(Consumer<Display3D> listener)
	{
		if(listener == null || this.displayReadyListeners.contains(listener))
			return;

		this.displayReadyListeners.add(listener);
		// Snapshot of the map, so the queued callback gets the map that was live at registration
		// even if the panel is hidden afterwards.
		Display3D currentMap = this.map;
		if(currentMap != null)
			Platform.runLater(() -> listener.accept(currentMap));
	}

	public void removeDisplayReadyListener(Consumer<Display3D> listener)
	{
		this.displayReadyListeners.remove(listener);
	}

	public void setInMapEditorCursorActive(boolean active)
	{
		Platform.runLater(() -> {
			Scene scene = this.getScene();
			if(scene == null)
				return;
			if(active)
			{
				// The cursor is remembered only on the first activation, so repeated activations
				// do not overwrite the original cursor with CROSSHAIR.
				if(this.cursorBeforeInMapEditor == null)
					this.cursorBeforeInMapEditor = scene.getCursor();
				scene.setCursor(Cursor.CROSSHAIR);
				return;
			}

			scene.setCursor(this.cursorBeforeInMapEditor);
			this.cursorBeforeInMapEditor = null;
		});
	}
	
	public DisplayPosition getDisplayPosition()
	{
		return this.dp;
	}
	
	public final void setDisplayPosition(DisplayPosition dp)
	{
		// Without a live map the position is only stored; start() applies it when it builds the
		// scene.
		this.dp = dp;
		
		if(this.map != null)
		{
			Platform.runLater(() -> map.setDisplayPosition(dp));
		}
	}

	/**
	 * Creates or tears down the 3D scene as the owning tab becomes visible or hidden.
	 *
	 * <p>
	 * Hidden instances release their {@link Display3D} to free scene-graph and
	 * texture memory.
	 */
	@Override
	public void setVisible(boolean isVisible)
	{
		super.setVisible(isVisible);
		
		if(isVisible)
		{
			this.reregisterWorldListener();
			if(map == null)
			{
				start();
			}
		}
		else
		{
			this.unregisterWorldListener();
			// The instance is captured before the field is cleared, so the FX task disposes this
			// map while a later setVisible(true) starts a fresh one.
			Display3D mapToDispose = this.map;
			if(mapToDispose != null)
				Platform.runLater(() -> {
					mapToDispose.dispose();
					Display3DAdapter.this.setScene(null);
				});
			this.map = null;
		}
	}
	
	private boolean allowRepaint = true;
	public void allowRepaint(boolean allowRepaint)
	{
		this.allowRepaint = allowRepaint;
		if(this.map != null)
		{
			this.map.allowRepaint(this.allowRepaint);
		}
	}
	
	public boolean allowRepaint()
	{
		return this.allowRepaint;
	}

	private World listeningWorld = null;
	private final WorldListener worldListener = new WorldListener() {
		@Override
		public void worldChanged(WorldEvent e) {
			if(e instanceof WorldEvent.WorldSwitchEvent)
			{
				// Moves the listener to the new world before the refresh below is requested.
				reregisterWorldListener();
			}
			if(e instanceof WorldEvent.WorldSwitchEvent
					|| e instanceof WorldEvent.WorldInjectionEvent
					|| e instanceof WorldEvent.WorldClearEvent
					|| e instanceof WorldEvent.WorldLoadedEvent)
			{
				requestWorldRefresh();
			}
		}
	};

	private void requestWorldRefresh()
	{
		// Coalesces bursts of world events into one pending refresh. The finally block re-arms the
		// flag even if the refresh throws.
		if(!this.worldRefreshQueued.compareAndSet(false, true))
			return;

		Platform.runLater(() -> {
			try
			{
				Display3D currentMap = this.map;
				if(currentMap != null)
					currentMap.refreshWorldObjects();
			}
			finally
			{
				this.worldRefreshQueued.set(false);
			}
		});
	}

	/**
	 * Moves the world listener to the current directory world.
	 */
	private void reregisterWorldListener()
	{
		World currentWorld = Directory.getCurrentWorld();
		// Same world means no change, which prevents registering the listener twice.
		if(currentWorld == this.listeningWorld)
			return;
		if(this.listeningWorld != null)
			this.listeningWorld.removeWorldListener(this.worldListener);
		this.listeningWorld = currentWorld;
		if(this.listeningWorld != null)
			this.listeningWorld.addWorldListener(this.worldListener);
	}

	private void unregisterWorldListener()
	{
		if(this.listeningWorld != null)
		{
			this.listeningWorld.removeWorldListener(this.worldListener);
			this.listeningWorld = null;
		}
	}
}
