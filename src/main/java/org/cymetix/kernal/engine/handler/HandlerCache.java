/*
 * Keeps one shared, lazily created handler instance per event class, relationship class or
 * relative-position handler class, found through the annotations on those classes. It also holds
 * single IsHandler and DoesNotExistHandler instances. Each getter creates the handler by
 * reflection on the first request for a class, stores it in a static map and returns the stored
 * instance on later requests. Reflection failures surface as the declared exceptions.
 */
package org.cymetix.kernal.engine.handler;

import java.util.HashMap;
import java.util.Optional;

import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.relationship.InterpolationHandler;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.engine.handler.relativeposition.RelativePositionHandler;

public class HandlerCache {
    
    /**
     * The maps are static and nothing here removes entries, so a handler is created at most once
     * per key.
     */
    private static final HashMap<Class<? extends RREvent>, ProposalHandler> eventHandlers = new HashMap<>();
    private static final HashMap<Class<? extends Relationship>, ProposalHandler> relationshipHandlers = new HashMap<>();
    private static final HashMap<Class<? extends Relationship>, InterpolationHandler> interpolationHandlers = new HashMap<>();
    private static final HashMap<Class<? extends RelativePositionHandler>, RelativePositionHandler> positionHandlers = new HashMap<>();
    private static final IsHandler isHandler = new IsHandler();
    private static final DoesNotExistHandler doesNotExistHandler = new DoesNotExistHandler();

    public static Optional<ProposalHandler> getEventHandler(Class<? extends RREvent> eclass) throws InstantiationException, IllegalAccessException {
        if (!eventHandlers.containsKey(eclass)) {
            // An event class without the RREvent.Data annotation makes getAnnotation return null,
            // and this line then throws NullPointerException.
            Class<? extends ProposalHandler> hclass = eclass.getAnnotation(RREvent.Data.class).handler();
            eventHandlers.put(eclass, hclass.newInstance());
        }
        return Optional.ofNullable(eventHandlers.get(eclass));
    }
    
    public static Optional<ProposalHandler> getDataHandler(Class<? extends Relationship> rclass) throws InstantiationException, IllegalAccessException {
        if (!relationshipHandlers.containsKey(rclass)) {
            // Aggregate takes precedence over Individual. A class with neither annotation fails
            // with NullPointerException.
            Relationship.Aggregate aggregate = rclass.getAnnotation(Relationship.Aggregate.class);
            if (aggregate != null)            
                relationshipHandlers.put(rclass, aggregate.handler().newInstance());
            else 
                relationshipHandlers.put(rclass, rclass.getAnnotation(Relationship.Individual.class).handler().newInstance());
        }
        return Optional.ofNullable(relationshipHandlers.get(rclass));
    }
    
    public static Optional<InterpolationHandler> getInterpolationHandler(Class<? extends Relationship> rclass) throws InstantiationException, IllegalAccessException {
        if (!interpolationHandlers.containsKey(rclass)) {
            Relationship.Aggregate aggregate = rclass.getAnnotation(Relationship.Aggregate.class);
            // Only aggregate relationships get an interpolator. For any other class nothing is
            // stored, so each call checks the annotation again and returns empty.
            if (aggregate != null)            
                interpolationHandlers.put(rclass, aggregate.interpolator().newInstance());
        }
        return Optional.ofNullable(interpolationHandlers.get(rclass));
    }
    
    public static Optional<RelativePositionHandler> getRelativePositionHandler(Class<? extends RelativePositionHandler> hclass) throws InstantiationException, IllegalAccessException {
        // A null class gives an empty result rather than an error.
        if (hclass == null) return Optional.empty();
        if (!positionHandlers.containsKey(hclass)) positionHandlers.put(hclass, hclass.newInstance());
        return Optional.ofNullable(positionHandlers.get(hclass));
    }
    
    public static IsHandler getIsHandler() {
        return isHandler;
    }
    
    public static DoesNotExistHandler getDoesNotExistHandler() {
        return doesNotExistHandler;
    }
    
}
