package org.cymetix.kernal.util;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A Vector sort of thing for keeping recent elements in.
 */
public class RecentList<T> implements Iterable<T>
{
    /**
     * Index 0 is the most recent item.
     */
    protected final ArrayList<T> list;
    protected final int RECENTLISTLENGTH;
    protected long timeOfLastChange;

    public RecentList(int listLength)
    {
        list = new ArrayList<>();
        timeOfLastChange = System.currentTimeMillis();
        RECENTLISTLENGTH = listLength;
    }

    /**
     * Add to the list
     * @param item
     */
    public synchronized void add(T item)
    {
        if (item == null) return;

        // Every equal item and every null is removed, then the item goes back to the front. The
        // size cannot grow, so no trimming is needed.
        if (list.contains(item))
        {
            //Remove any duplicates
            ArrayList<T> toRemove = new ArrayList<>();
            for (T i : list)
            {
                if (i == null || i.equals(item))
                {
                    toRemove.add(i);
                }
            }

            for (T i : toRemove)
            {
                list.remove(i);
            }

            //Add it again at the top
            list.add(0, item);
        }
        else
        {
            // Only one item was added, so removing index RECENTLISTLENGTH drops the oldest. With
            // length 5, a sixth item removes index 5.
            list.add(0, item);

            if (list.size() > RECENTLISTLENGTH)
            {
                list.remove(RECENTLISTLENGTH);
            }
        }

        timeOfLastChange = System.currentTimeMillis();
        notifyListeners();
    }

    /**
     * Remove the item from the list if it is there
     * @param item
     */
    public synchronized void remove(T item)
    {
        list.remove(item);

        timeOfLastChange = System.currentTimeMillis();
        notifyListeners();
    }

    /** Removes all the items in the given collection from this list. */
    public synchronized void removeAll(Collection<T> items)
    {
        // Each remove notifies on its own, and one more notification follows. So n items give n+1
        // notifications.
        for (T item : items)
        {
            remove(item);
        }

        timeOfLastChange = System.currentTimeMillis();
        notifyListeners();
    }

    /** True if this list is empty at this time */
    public synchronized boolean isEmpty()
    {
        return list.isEmpty();
    }

    /** Returns the first element, dropping a leading null when more elements follow. */
    public T getMostRecent()
    {
        // On an empty list this throws IndexOutOfBoundsException.
        if (list.get(0) == null && list.size() > 1)
        {
            list.remove(0);
        }

        return list.get(0);
    }

    @Override
    public Iterator<T> iterator()
    {
        return list.iterator();
    }

    public Optional<T> get(int index)
    {
        if (!list.isEmpty() && index >= 0 && index < list.size())
        {
            return Optional.ofNullable(list.get(index));
        }

        return Optional.empty();
    }

    /** Returns a sequential {@code Stream} over the elements of this list. */
    public Stream<T> stream()
    {
        return list.stream();
    }

    public boolean hasListChangedSince(long testTimeInMillis)
    {
        // The comparison is strict, so a change in the same millisecond as the test time is not
        // reported.
        return timeOfLastChange > testTimeInMillis;
    }

    //------------------------------------------------------------------
    //SUBSCRIPTION

    private ArrayList<SoftReference<ChangeListener>> listeners =
            new ArrayList<>();

    public void addListener(ChangeListener listener)
    {
        // Listeners are held softly, so one with no other strong reference can vanish under memory
        // pressure and stop getting events.
        listeners.add(new SoftReference<>(listener));
    }

    public void removeListener(ChangeListener listener)
    {
        // Matching is by identity.
        listeners.removeIf(ref -> ref.get() == listener);
    }

    private void notifyListeners()
    {
        ChangeEvent e = new ChangeEvent(this);

        for (SoftReference<ChangeListener> ref : listeners)
        {
            ChangeListener listener = ref.get();
            if (listener != null) listener.stateChanged(e);
        }
    }
}
