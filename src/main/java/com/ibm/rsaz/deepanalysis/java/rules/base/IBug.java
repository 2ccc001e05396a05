package com.ibm.rsaz.deepanalysis.java.rules.base;

/**
 * A bug found by an analysis, such as a tainted operation.
 */
public interface IBug {
}
