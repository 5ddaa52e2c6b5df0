// Stand-in for com.android.internal.util.Predicate, the platform-internal interface that Fresco
// 0.9.0 still loads and that Android SDK 35 no longer has.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
