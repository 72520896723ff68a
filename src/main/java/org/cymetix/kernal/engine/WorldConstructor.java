package org.cymetix.kernal.engine;

import java.util.ArrayList;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.cymetix.api.agent.Agent;
import org.cymetix.api.agent.SuperUser;
import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.constructor.ConstructionCommand;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.WorldLog;

/**
 * Class responsible for constructing a world by executing a series
 * of commands in a specified order.<p>
 */
public class WorldConstructor {

       // reference to the current contextual world
        private World world = Directory.getCurrentWorld();

        // the construction plan (one or more commands) for constructing a
        // world.  The plan is executed in order.
        private Iterable<ConstructionCommand> plan = null;

        /**
         * One SuperUser instance is shared by every command in the plan as the agent for its
         * proposals.
         */
        private final Agent agent = new SuperUser();

    /**
     * primary constructor.  When an agent (or some other mechanism)
     * indicates the time has come to initialize a specified world, an
     * instance of this class is created for that purpose.
     */
    public WorldConstructor() {

        // define the routines we need to execute our tasks and establish
        // some context for them.
        plan = loadConstructionPlan();

        // provide each command with the context it needs to process the world
        for(ConstructionCommand c : plan) {
            // Context is set once, here, before any command runs. The world is the one current in
            // Directory when this object was built, not when processData starts.
            c.setAgent(agent);
            c.setWorld(world);
        }
        
    } //* --- end constructor --- */



	/**
	 * Method to commence background construction of the world.
	 */
    public void processData() {

        bkgConstructor = new Thread() {

            public void run() {

                System.gc();

                world.fireEvent(new WorldEvent("Construction initiated."));

                // While both policies are off, WorldEngine.propose neither writes factoids to the
                // factoid file nor adds them to the factoid database.
                world.engine().setPolicyToSave(false);
                world.engine().setPolicyToAdd(false);

                // run each command of the plan in order until all are done
                // or one of them fails or is interrupted by cancel()
                setStatus(Status.RUNNING);
                {
                    // Commands run strictly in plan order. The first failure or interrupt skips
                    // every remaining command.
                    for(ConstructionCommand c : plan) {

                       try{
                            c.processData();
                        } catch(InterruptedException e) {
                            // The interrupt from cancel() only ends the loop if the running
                            // command throws InterruptedException.
                            world.fireEvent(new WorldEvent.WorldLoadedExceptionEvent(
                                    "Construction canceled.", e));
                            break; // exit for-loop then exit thread
                        } catch (Exception e) {
                            world.fireEvent(new WorldEvent.WorldLoadedExceptionEvent(c.getCommandName()
                                    + " error: ", e));
                            break;
                        }
                    } // end command loop
                }
                // This is reached after success, failure or cancel alike. In every case status
                // ends as COMPLETE and both policies are switched back on.
                setStatus(Status.COMPLETE);
                world.engine().setPolicyToSave(true);
                world.engine().setPolicyToAdd(true);

                System.out.println("Final counts: " + world.size() + " objects and "
                        + world.factoidDatabase().getCount() + " factoids and " +
                        world.citationDatabase().getCount() + " citations.");

                log_constructor.logEvent("Construction results: " + world.size() + " objects and "
                        + world.factoidDatabase().getCount() + " factoids and " +
                        world.citationDatabase().getCount() + " citations.");

                world.fireEvent(new WorldEvent("Construction completed."));
                // Fired even when a command failed or the run was canceled.
                world.fireEvent(new WorldEvent.WorldLoadedEvent());
            }
        };

        // start the background construction thread NOW
        bkgConstructor.setName("World Model Constructor");
        // start() returns at once; construction goes on in the named thread.
        bkgConstructor.start();

    }

    /**
     * Method to cancel construction operations in background.
     */
    public void cancel() {

        // Before processData there is no thread to interrupt, but status still becomes
        // INTERRUPTED.
        if(bkgConstructor != null) {
            bkgConstructor.interrupt();
        }

        setStatus(Status.INTERRUPTED);
    }


	public World getWorld() {
		return world;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
		// The flag is static and shared by all constructors. It reflects whichever one called
		// setStatus last, and is true only for RUNNING.
		isAnyWorldReconstructing = status == Status.RUNNING;
	}

        // indicates when a world is in the process of constructing itself.
	private static boolean isAnyWorldReconstructing = false;

        /**
         * Static method to identify whether or not any world is reconstructing itself.
         */
	public static boolean isAnyWorldReconstructing() {
		return isAnyWorldReconstructing;
	}






//*~~~~~~~~~~~~~~ HELPER METHODS ~~~~~~~~~~~~~~*//


    private Iterable<ConstructionCommand> loadConstructionPlan() {

        ArrayList<ConstructionCommand> newPlan = new ArrayList<ConstructionCommand>();

        Source planSource = new Source("/org/cymetix/kernal/engine/constructor/WorldConstructionPlan.xml");

		XMLStreamReader reader;
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();

        // Any exception while opening or reading the plan is printed and the commands parsed so
        // far are returned, so the plan may be empty.
        try {

            // parse the document and stream through it...
		  reader = inputFactory.createXMLStreamReader(planSource.toInputStream());
          // Plan order is the document order of the Command and Block elements.
          while (reader.hasNext()) {
              reader.next();
              switch (reader.getEventType()) {

                  case XMLStreamConstants.START_ELEMENT:

                      // get individual command objects from the plan
                      if(reader.getName().toString().equals("Command")) {
                          for(int i=0; i < reader.getAttributeCount(); i++) {
                              String
                                  name = reader.getAttributeName(i).toString(),
                                  value = reader.getAttributeValue(i);
                              if(name.equals("class")) {
                                    try {
                                        // value is a simple class name in the constructor package.
                                        // The class needs a public no-argument constructor and
                                        // must implement ConstructionCommand. A class that fails
                                        // to load or cast is printed and left out, and later
                                        // commands are still added.
                                        newPlan.add((ConstructionCommand)Class.forName("org.cymetix.kernal.engine.constructor."+value).newInstance());
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                              }
                          }
                      }

                      // fire status events but do not actually perform any specific construction commands
                      if(reader.getName().toString().equals("Block")) {
                          for(int i=0; i < reader.getAttributeCount(); i++) {
                              String
                                  name = reader.getAttributeName(i).toString(),
                                  value = reader.getAttributeValue(i);
                              if(name.equals("message")) {
                                    try {
                                        // Placeholder command named by the message attribute. It
                                        // does nothing, reports 1.0 complete, and ignores the
                                        // agent and world the constructor sets.
                                        newPlan.add(new ConstructionCommand() {

                                            public String getCommandName() { return value; }
                                            public float getPercentComplete() { return 1.0f; }
                                            public void processData() throws InterruptedException { }

                                            public Agent getAgent() { return null; }
                                            public void setAgent(Agent agent) {}
                                            public World getWorld() { return null; }
                                            public void setWorld(World world) {}
                                        });
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                              }
                          }
                      }
                      break;
              }
          }
          reader.close();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return newPlan;

    }



    private Thread bkgConstructor = null;

    /**
     * Static enum defining the possible statuses for the
     * construction process.
     */
    public static enum Status {
         IDLE, RUNNING, COMPLETE, INTERRUPTED
    }


	private Status status = Status.IDLE;


    /**
     * Field initializers run in source order, so world is already set when this log is created;
     * placed above world, it would receive null.
     */
    private final WorldLog log_constructor = new WorldLog(world, "objects/Constructor.log");

}
