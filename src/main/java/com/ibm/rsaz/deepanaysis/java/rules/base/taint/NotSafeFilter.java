/*
 * Predicate that rejects statements the analysis treats as sanitizer return values, so
 * PathFinder's predecessor walk never steps through a sanitized value.
 */
package com.ibm.rsaz.deepanaysis.java.rules.base.taint;

import com.ibm.wala.ipa.slicer.Statement;

import java.util.function.Predicate;

class NotSafeFilter implements Predicate {
  final PathFinder finder;

  NotSafeFilter(PathFinder finder) {
    this.finder = finder;
  }

  public boolean test(Object o) {
    Statement s = (Statement) o;
    return !finder.analysis.isSafe(s);
  }
}
