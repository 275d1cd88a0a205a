package com.cisco.anyconnect.vpn.android.ui.helpers;

import java.util.LinkedList;

/**
 * A list that keeps at most the given number of elements: adding to a full list drops the oldest.
 */
public class ConstrainedLinkedList<E> extends LinkedList<E>
{
    private final int mMaxSize;

    public ConstrainedLinkedList(int maxSize)
    {
        mMaxSize = maxSize;
    }

    @Override
    public boolean add(E e)
    {
        super.add(e);
        while (size() > mMaxSize)
        {
            removeFirst();
        }
        return true;
    }
}
