/*
 * The default getTag returns the simple class name; a Fragment's inherited getTag takes precedence
 * over it.
 */
package com.obrozo.ziyoufang.utils;

/**
 * Screens and fragments that name themselves with a tag. Fragments answer with their own
 * fragment tag; other implementers get their class name unless they override it.
 */
public interface ClickListener {

    default String getTag() {
        return getClass().getSimpleName();
    }
}
