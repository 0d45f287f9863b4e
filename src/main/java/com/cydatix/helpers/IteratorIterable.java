/*
 * Exposes one existing iterator as an Iterable; iterator() hands back that same object, so only
 * one for-each pass sees the elements.
 */
package com.cydatix.helpers;

import java.util.Iterator;

public final class IteratorIterable<T> implements Iterable<T> {
        public final Iterator<T> iterator;

        public IteratorIterable(Iterator<T> iterator) {
            this.iterator = iterator;
        }

        @Override public Iterator<T> iterator() {
            return iterator;
        }
    }
