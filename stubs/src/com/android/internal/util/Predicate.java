// Stand-in written for this project (not the platform's code): SDK 35 no longer has this
// interface, and Fresco 0.10.0's image pipeline refers to it.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
