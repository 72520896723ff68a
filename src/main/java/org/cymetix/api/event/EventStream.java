/*
 * Wraps a list of events and yields, through fresh iterators, only the events that pass optional
 * filters on exact class, class annotation and participating object. Each filter setter changes
 * this stream and returns it for chaining, so a filter set once applies to every later iteration.
 * Each iterator keeps its own pointer: hasNext moves it past rejected events, and next returns the
 * event at it.
 */
package org.cymetix.api.event;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Iterator;

import org.cymetix.api.object.RRObject;

public class EventStream implements Iterable<RREvent>{
    private final ArrayList<RREvent> list;

    public EventStream(ArrayList<RREvent> list) {
        this.list = list;
    }

    private Class<? extends RREvent> eventClassFilter = null;
    private Class<? extends Annotation> annotationFilter = null;
    private RRObject objectFilter = null;

    public EventStream byType(Class<? extends RREvent> rtype) {
        eventClassFilter = rtype;
        return this;
    }

    public EventStream byAnnotation(Class<? extends Annotation> annotationFilter) {
        this.annotationFilter = annotationFilter;
        return this;
    }

    public EventStream byObject(RRObject o) {
        objectFilter = o;
        return this;
    }

    private boolean isPassedByFilters(RREvent e) {
        if (null != eventClassFilter && e.getClass() != eventClassFilter) {
            return false;
        } else if (null != annotationFilter && !e.getClass().isAnnotationPresent(annotationFilter)) {
            return false;
        } else if (null != objectFilter
                && !e.getObject1().name().equals(objectFilter.name())
                && (null == e.getObject2() || !e.getObject2().name().equals(objectFilter.name()))) {
            return false;
        }
        return true;
    }

    /**
     * Also iterable over itself, so one instance can drive a single for-each loop.
     */
    private class EventStreamIterator implements Iterator<RREvent>, Iterable<RREvent> {

        private int nextPointer = 0;

        @Override
        public boolean hasNext() {
            if (null == EventStream.this.list || EventStream.this.list.isEmpty()) {
                return false;
            } else if (nextPointer >= EventStream.this.list.size()) {
                return false;
            } else {
                // skip ahead to the next event that passes the filters
                while (nextPointer < EventStream.this.list.size()) {
                    if (isPassedByFilters(EventStream.this.list.get(nextPointer))) {
                        return true;
                    }
                    nextPointer++;
                }
            }

            return false;
        }

        @Override
        public RREvent next() {
            if (null == EventStream.this.list || EventStream.this.list.isEmpty()) {
                return null;
            }

            // next does not skip rejected events itself, so hasNext must be called before each
            // next.
            RREvent r = EventStream.this.list.get(nextPointer);
            if (nextPointer == 0 && !isPassedByFilters(r)) {
                return null;
            } else {
                nextPointer++;
                return r;
            }

        }

        @Override
        public Iterator<RREvent> iterator() {
            return this;
        }
    }

    /**
     * Ignores all filters.
     */
    public boolean contains(RREvent e) {
        return list.contains(e);
    }

    public boolean hasEvent() {
        // A fresh iterator leaves any iteration already in progress untouched.
        return new EventStreamIterator().hasNext();
    }

    public boolean isEmpty() {
        return !new EventStreamIterator().hasNext();
    }

    public Iterator<RREvent> iterator() {
        return new EventStreamIterator();
    }

    public Iterator<RREvent> events() {
        return new EventStreamIterator();
    }
}
