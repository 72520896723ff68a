package org.cymetix.manager.display.render2d;

import java.awt.Point;

import org.cymetix.api.agent.Agent;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.DataException;

public class AnimationAssistant {
    // # IMPROVEMENT: If Dynamic Objects could implement a common interface,
    // we could abstract the below methods.
    public int getCurrentFrame() { return frame; }    
    private int frame = 0; //determine which frame to animate
    
    public void addAnimationAnnotation(Coordinate c) {
        isAnimation = true;
    }
    
    public void addAnimationAnnotation(Point p) {
        isAnimation = true;
    }
    
    public void addUnavailableDataAnnotation(DataException.UnavailableDataException ex)
    {
        // The unavailable data is proposed to the super user first, then the frame is flagged so
        // the caller renders again.
        Agent.getSuperUser().propose(ex.proposal); // pending injection
        isAnimation = true;
    }
    
    /** Used for "normal" (cheap) animations. Check this after every model-esque rendering that might call #addAnimationAnnotation. */
    public boolean isAnnotation()
    {
        // This is true during an interpolation injection even if nothing on this instance was
        // annotated.
        return isAnimation || Agent.getSuperUser().isInterpolationProposalBeingInjected();
    }
    /** This is for truly expensive computations that we should render at a higher defer level. */
    public boolean isDataInterpolationAnnotation()
    {
        return Agent.getSuperUser().isInterpolationProposalBeingInjected();
    }
    /** If #isAnimation is true; try rendering again; otherwise, something else changed. */    
    private boolean isAnimation = false;
    
    /** Advances the frame counter (wrapping at 100) and clears the animation flag. */
    public void advance(int frames)
    {
        frame += frames;
        // Only totals of 100 or more wrap. For example, frame 95 advanced by 10 becomes 5.
        if (frame >= 100)
            frame %= 100;
        // The flag lasts one frame, so renderers must annotate again on every pass.
        isAnimation = false;
    }
}
