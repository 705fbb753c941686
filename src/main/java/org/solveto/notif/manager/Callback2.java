/*
 * Single-method callback that passes one value of type T to its receiver.
 */
package org.solveto.notif.manager;

public interface Callback2<T> {
    void accept(T t);
}
