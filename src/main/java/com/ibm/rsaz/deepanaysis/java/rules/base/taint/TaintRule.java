/*
 * Supplies the three method filters naming sanitizers, sensitive operations and untrusted input
 * sources.
 */
package com.ibm.rsaz.deepanaysis.java.rules.base.taint;

import com.ibm.rsaz.deepanalysis.java.rules.base.IMethodFilter;

public interface TaintRule {
  IMethodFilter sanitizers();
  
  IMethodFilter sensitive();
  
  IMethodFilter inputs();
  
}
