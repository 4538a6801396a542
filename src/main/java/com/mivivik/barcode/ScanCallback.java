/*
 * Single-method callback through which a scanner result of type T is delivered.
 */
package com.mivivik.barcode;

public interface ScanCallback<T> {

    void execute(T result);
}
