package com.ibm.rsaz.deepanalysis.java.rules.base;

import com.ibm.wala.classLoader.IMethod;

/**
 * Selects methods, such as the input, sensitive or sanitizing methods of a taint rule.
 */
public interface IMethodFilter {
  boolean accepts(IMethod method);
}
