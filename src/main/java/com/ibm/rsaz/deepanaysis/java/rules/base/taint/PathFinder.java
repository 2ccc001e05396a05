/*
 * Lists data-flow paths backwards through the SDG, from a root statement to statements the inputs
 * predicate accepts, without crossing a sanitizer's return. findPaths recurses over filtered SDG
 * predecessors. The done set holds only the statements on the current recursion chain, so cycles
 * end but one statement can appear on several distinct paths. Each path runs from the input first
 * to the root last.
 */
package com.ibm.rsaz.deepanaysis.java.rules.base.taint;

import com.ibm.wala.ipa.slicer.SDG;
import com.ibm.wala.ipa.slicer.Statement;
import com.ibm.wala.util.collections.EmptyIterator;
import com.ibm.wala.util.collections.FilterIterator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

class PathFinder {
  final TaintAnalysis analysis;
  private final SDG sdg;

  private final Predicate inputs;

  private final Set done;

  PathFinder(TaintAnalysis analysis, SDG sdg, Predicate filter) {
    this.analysis = analysis;
    this.sdg = sdg;
    this.inputs = filter;

    done = new HashSet();
  }

  private Iterator getConnected(Object o) {
    Statement s = (Statement) o;
    if (analysis.isInput(s)) {
      return EmptyIterator.instance();
    } else {
      return new FilterIterator(sdg.getPredNodes(s), new NotSafeFilter(this));
    }
  }

  /**
   * Example: root R has predecessors A (an input) and B, and B's only predecessor is A; this
   * yields [A, R] and [A, B, R]. With no reachable input the list is empty.
   */
  final List findPaths(Object root) {
    List paths = new LinkedList();

    done.add(root);
    if (inputs.test(root)) {
      List path = new LinkedList();
      path.add(root);
      paths.add(path);
      
    } else {
      for (Iterator preds = getConnected(root); preds.hasNext();) {
        Object pred = preds.next();
        
        if (!done.contains(pred)) {
          for (Iterator predPaths = findPaths(pred).iterator(); predPaths.hasNext();) {
            List predPath = (List) predPaths.next();
            List newPath = new LinkedList(predPath);
            newPath.add(root);
            paths.add(newPath);
          }
        }
      }
    }

    done.remove(root);

    return paths;
  }
}
