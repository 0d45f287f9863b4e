package com.cydatix.helpers;

import java.util.Iterator;

public class Helper_JSON {
    /**
     * Converts an Iterator to an Iterable so that it can be used with the "for : each" syntax.
     *
     * @param iterator An Iterator
     * @param <T> Iterator type
     * @return An Iterable of the type Iterator was provided as
     */
    public static <T> Iterable<T> iteratorToIterable(Iterator<T> iterator) {
        // The result wraps the same iterator, so it supports one for-each pass only.
        return new IteratorIterable<>(iterator);
    }
}
