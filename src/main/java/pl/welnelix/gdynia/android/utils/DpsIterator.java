/*
 * Produces list elements in order of distance from a chosen index. next() returns the element at
 * an index computed in advance and then computes the following one through findNextIndex, so
 * hasNext and getIndexOfNextItem are plain reads of that field, with -1 meaning the walk is over.
 * The list is read by index and its size on every step, so it must keep its size during the walk.
 */
package pl.welnelix.gdynia.android.utils;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks a list outward from a start index: the start element first, then the next higher index,
 * then the next lower one, and so on at growing distance, skipping indices outside the list until
 * both sides run out. With wrapAround set, the walk continues past either end of the list until
 * every element has been returned once.
 */
public class DpsIterator<T> implements Iterator<T>
{
    public enum TraversalType
    {
        OUTWARD_HIGH_INDEX_FIRST
    }

    private final List<T> _items;
    private final int _startIndex;
    private final boolean _wrapAround;

    /** Number of steps taken so far; step n gives the n-th index of the walk. */
    private int _step = 0;
    private int _nextIndex;

    public DpsIterator(List<T> items, int startIndex, TraversalType traversalType, boolean wrapAround)
    {
        _items = items;
        _startIndex = startIndex;
        _wrapAround = wrapAround;
        // A start index outside the list gives an empty iterator in both modes, and so does an
        // empty list.
        _nextIndex = (startIndex >= 0 && startIndex < items.size()) ? startIndex : -1;
    }

    @Override
    public boolean hasNext()
    {
        return _nextIndex != -1;
    }

    /**
     * The list index of the element the next call to next() returns, or -1 when there is none.
     */
    public int getIndexOfNextItem()
    {
        return _nextIndex;
    }

    @Override
    public T next()
    {
        if (_nextIndex == -1)
        {
            throw new NoSuchElementException();
        }
        T item = _items.get(_nextIndex);
        _nextIndex = findNextIndex();
        return item;
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    private int findNextIndex()
    {
        int size = _items.size();
        if (_wrapAround)
        {
            // Every element once: the walk ends after size steps.
            _step++;
            if (_step >= size)
            {
                return -1;
            }
            // Example: with size 5 and start 3, the walk gives 3, 4, 2; step 3 is 5, which wraps
            // to 0; step 4 gives 1; step 5 ends the walk.
            return wrap(indexForStep(_step), size);
        }

        // Without wrapping, indices that fall outside the list are skipped until both sides are
        // past the ends.
        while (true)
        {
            // Example: with size 5 and start 3, the walk yields 3, 4, 2. Step 3 (5) is skipped and
            // step 4 gives 1. Step 5 (6) is skipped and step 6 gives 0. At step 7 the index is 7
            // at distance 4, both sides are past the ends, and the walk ends.
            _step++;
            int index = indexForStep(_step);
            if (index >= 0 && index < size)
            {
                return index;
            }
            if (!canStillReachList(size))
            {
                return -1;
            }
        }
    }

    /**
     * True while some later step can still land inside the list.
     */
    private boolean canStillReachList(int size)
    {
        // This is the distance of the step just taken. Later steps only move further out, so once
        // the start plus and minus this distance both lie outside the list, no later index can
        // land inside it.
        int distance = (_step + 1) / 2;
        return _startIndex + distance < size || _startIndex - distance >= 0;
    }

    private int indexForStep(int step)
    {
        // Odd steps go up, even steps go down: 0, +1, -1, +2, -2, ...
        int distance = (step + 1) / 2;
        return (step % 2 == 1) ? _startIndex + distance : _startIndex - distance;
    }

    private static int wrap(int index, int size)
    {
        // Java's % keeps the sign of the dividend, so -1 % 5 is -1; adding size maps it to 4.
        int wrapped = index % size;
        return wrapped < 0 ? wrapped + size : wrapped;
    }
}
