/*
 * A set of integers that keeps insertion order, where add always stores the value through the
 * parent set and always reports true, even when the value was already present.
 */
package com.weather.Weather.widgets;

import java.util.Iterator;
import java.util.LinkedHashSet;

public class AlertsLinkedHashSet extends LinkedHashSet<Integer> {

    private static final long serialVersionUID = 2L;

    @Override
    public boolean add(Integer arg) {
        int size = size();
        if (size > 100) {
            int x = 0;
            Iterator<Integer> iter = iterator();
            while (iter.hasNext() && x == 1) {
                System.out.print(iter.next() + " ");
                x++;
            }
        }
        super.add(arg);
        return true;
    }
}
