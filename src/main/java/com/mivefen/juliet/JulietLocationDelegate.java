/*
 * Location callback interface that declares no methods.
 */
package com.mivefen.juliet;

public interface JulietLocationDelegate {

}
