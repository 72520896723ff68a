package org.cymetix.kernal;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.cymetix.api.agent.Agent;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.world.TypeRegistry;
import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.kernal.io.WorldManagementUtilities;

/**
 * Central registry of the known worlds, the current world and the agent and object type registries.
 */
public class Directory
{
	/**
	 * Reads the agent through the current world, so it follows every setCurrentWorld call.
	 */
	public static Agent getCurrentAgent() { return currentWorld.userAgent(); }
	
	public static World getCurrentWorld() { return currentWorld; }
	public static World getBaselineWorld() { return baselineWorld; }
	
	public static Optional<World> getWorldForName(String worldname)
	{
		for (World w : getWorlds())
		{ if (w.name().equals(worldname)) return Optional.of(w); }
		
		return Optional.empty();
	}
	
	/**
	 * Rejects a null world or a world with a null name. The database connection is initialized
	 * before the world is registered and recorded as most recent.
	 */
	public static void setCurrentWorld(World w)
	{
		if (w == null) throw new IllegalArgumentException("The current world can not be set to null.");
		if (w.name() == null) throw new IllegalArgumentException("The current world can not have a null name.");
		
		w.factoidDatabase().initializeDatabaseConnection();
		// Added while the prior world is still current, as New world adds its world, so the list
		// event reaches the listeners on the world they show.
		if (!worldList.contains(w)) addWorld(w);
		
		final World priorWorld = currentWorld;
		currentWorld = w;
		
		WorldManagementUtilities.recordMostRecentWorld(w);
		
		if (currentWorld != priorWorld && !currentWorld.name().equals(priorWorld.name()))
		{
			priorWorld.fireEvent(new WorldEvent.WorldSwitchEvent(priorWorld, currentWorld));
			currentWorld.fireEvent(new WorldEvent.WorldSwitchEvent(priorWorld, currentWorld));
		}
	}
	
	/**
	 * Returns a copy, so callers can change the list without changing the registry.
	 */
	public static List<World> getWorlds()
	{ return new ArrayList<World>(worldList); }
	
	/**
	 * A duplicate world is not added again, but the list event still fires on the current world.
	 */
	public static void addWorld(World w)
	{
		if (!worldList.contains(w)) worldList.add(w);
		
		currentWorld.fireEvent(new WorldEvent.WorldListEvent());
	}
	
	public static void addWorlds(List<World> worlds)
	{
		for (World w : worlds)
		{ if (!worldList.contains(w)) worldList.add(w); }
		
		currentWorld.fireEvent(new WorldEvent.WorldListEvent());
	}
	
	public static void removeWorld(World w)
	{
		if (worldList.contains(w)) worldList.remove(w);
		
		WorldManagementUtilities.forgetKnownWorld(w);
		
		currentWorld.fireEvent(new WorldEvent.WorldListEvent());
		
		//TODO switch worlds to a default world if the deleted world is the current world?
	}
	
	private static final World baselineWorld;
	private static World currentWorld;
	
	private static final List<World> worldList;
	
	public static final TypeRegistry AgentTypes;
	public static final TypeRegistry<RRObjectType> ObjectTypes;
	
	/**
	 * The baseline world starts as the current world and as the first list entry, so currentWorld
	 * has a value before any event is fired on it.
	 */
	static
	{
		baselineWorld = new World();
		currentWorld = baselineWorld;
		
		worldList = new ArrayList<World>();
		worldList.add(baselineWorld);
		
		AgentTypes = new TypeRegistry<>();
		ObjectTypes = new TypeRegistry<RRObjectType>();
	}
	
	private Directory() {}
}
