package org.cymetix.manager.util;

/**
 * Listener that receives progress and completion notices from
 * file transfer tasks.
 * 
 */
public abstract class ProgressListener
{
    
    /**
     * Public counters, all starting at zero, that progress() and complete() can read.
     */
    public long transferred = 0, total2transfer = 0, errors = 0;

    public abstract void progress();
    
    public abstract void complete();
    
}
