package com.ibm.rsaz.deepanaysis.java.rules.base.taint;

import com.ibm.wala.ipa.slicer.Statement;
import com.ibm.wala.util.collections.Filter;

class NotSafeFilter implements Filter {
  final PathFinder finder;

  NotSafeFilter(PathFinder finder) {
    this.finder = finder;
  }

  /**
   * A predecessor is kept only when isSafe rejects it, so the search never passes through a
   * sanitizer's return.
   */
  public boolean accepts(Object o) {
    Statement s = (Statement) o;
    return !finder.analysis.isSafe(s);
  }
}
