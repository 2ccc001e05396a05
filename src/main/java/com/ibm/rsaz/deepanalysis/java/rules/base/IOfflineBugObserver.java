package com.ibm.rsaz.deepanalysis.java.rules.base;

import java.util.Iterator;

/**
 * Holds the bugs that an analysis found, to be read after it ends.
 */
public interface IOfflineBugObserver {
  void update(IBug bug);

  Iterator<IBug> iterateBugs();
}
