package org.cymetix.api.data.element3d;

import java.util.Iterator;
import java.util.Objects;
import java.util.Stack;

/**
 * Depth-first iterator over the elements of a pattern, descending into groups.
 */
class ElementNodeIterator implements java.util.Iterator<Element3D> {
    private Stack<Iterator<Element3D>> priorLevels;
    private Iterator<Element3D> currentLevel;
    
    final ElementNodeIterable iterable;
    
    ElementNodeIterator(final ElementNodeIterable iterable) {
        Objects.requireNonNull(iterable);
        
        this.iterable = iterable;
        
        priorLevels = new Stack();
        
        // Reads the pattern's list as it is, without parsing. The underlying list iterators fail
        // if the lists change during the walk.
        currentLevel = this.iterable.pattern.elements.iterator();
    }
    
    @Override
    public boolean hasNext() {
        
        // hasNext may pop levels. Call it before next, or next throws at the end of a group even
        // when outer levels still have elements.
        if (currentLevel.hasNext()) {
            return true;
        }
        
        //if the current level was empty or ended with a group we will keep popping levels until we hit one that hasNext or we run out and it's done
        while(!currentLevel.hasNext()) {
            
            if (priorLevels.isEmpty()) {
                //all done, top level was last
                return false;
            }
            else {
                currentLevel = priorLevels.pop();

                if (currentLevel.hasNext()) {
                    //This level held more.
                    return true;
                }
            }
            
        }
        
        return false;
    }

    @Override
    public Element3D next() {
        Element3D c = currentLevel.next();
        
        // A group is returned before its children. Its children are visited next, then the walk
        // resumes after the group.
        if (c instanceof ElementGroup) {
            priorLevels.push(currentLevel);
            
            //starting a new level
            currentLevel = ((ElementGroup)c).elements.iterator();
        }

        return c;
    }
    
    @Override
    public void remove() {
        throw new UnsupportedOperationException("Not supported.");
    }
}
