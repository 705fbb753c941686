/*
 * Declares the public interface IGA with no methods; GA implements it.
 */
package org.solveto.notiflog.analytics;

public interface IGA {

}
