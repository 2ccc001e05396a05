/*
 * Finds tainted data flows. It resolves the rule's three filters to sets of methods present in the
 * call graph and builds an SDG with full data dependence and no control dependence. It takes every
 * parameter of every sensitive method's call-graph node as a search root and runs a PathFinder
 * back from each root to input-method return values. The paths are computed once, when the
 * returned result is built, and are grouped both by sensitive method and by root statement.
 */
package com.ibm.rsaz.deepanaysis.java.rules.base.taint;

import com.ibm.rsaz.deepanalysis.java.rules.base.IBug;
import com.ibm.rsaz.deepanalysis.java.rules.base.IMethodFilter;
import com.ibm.wala.cast.ipa.modref.AstModRef;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.callgraph.propagation.PointerAnalysis;
import com.ibm.wala.ipa.slicer.ExceptionalReturnCallee;
import com.ibm.wala.ipa.slicer.NormalReturnCallee;
import com.ibm.wala.ipa.slicer.ParamCallee;
import com.ibm.wala.ipa.slicer.SDG;
import com.ibm.wala.ipa.slicer.Slicer;
import com.ibm.wala.ipa.slicer.Statement;
import com.ibm.wala.util.debug.Assertions;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class TaintAnalysis {

  private CallGraph cg;

  private PointerAnalysis pa;

  private Collection sanitizingMethods;

  private Collection sensitiveMethods;

  private Collection inputMethods;

  public TaintAnalysis(CallGraph cg, PointerAnalysis pa, TaintRule rule) {
    this(cg, pa, collect(cg, rule.sanitizers()), collect(cg, rule.sensitive()), collect(cg, rule
        .inputs()));
  }
  
  /**
   * Adds each method whose call-graph node the filter accepts; the HashSet keeps a method once
   * even when several contexts give it several nodes.
   */
  private static Collection collect(CallGraph cg, IMethodFilter filter) {
    Set result = new HashSet();
    for(Iterator nodes = cg.iterator(); nodes.hasNext();) {
      CGNode n = (CGNode) nodes.next();
      if (filter.accepts(n.getMethod())) {
        result.add(n.getMethod());
      }
    }
    
    return result;
  }
  
  private TaintAnalysis(CallGraph cg, PointerAnalysis pa, Collection sanitizingMethods,
      Collection sensitiveMethods, Collection inputMethods) {
    this.cg = cg;
    this.pa = pa;
    this.sanitizingMethods = sanitizingMethods;
    this.sensitiveMethods = sensitiveMethods;
    this.inputMethods = inputMethods;
  }

  /**
   * Only callee-side return statements, normal or exceptional, count, so sanitizers and inputs are
   * recognised by the value they return, not by their parameters or body.
   */
  private boolean isInMethods(Collection methods, Statement s) {
    if (!(s instanceof NormalReturnCallee) && !(s instanceof ExceptionalReturnCallee)) {
      return false;
    } else if (!methods.contains(s.getNode().getMethod())) {
      return false;
    } else {
      return true;
    }
  }

  final boolean isSafe(Statement s) {
    return isInMethods(sanitizingMethods, s);
  }

  final boolean isInput(Statement s) {
    return isInMethods(inputMethods, s);
  }

  private Collection gatherSearchRoots() {
    Collection result = new HashSet();
    for (Iterator methods = sensitiveMethods.iterator(); methods.hasNext();) {
      IMethod m = (IMethod) methods.next();
      for (Iterator nodes = cg.getNodes(m.getReference()).iterator(); nodes.hasNext();) {
        CGNode n = (CGNode) nodes.next();
        int numberOfParameters = m.getNumberOfParameters();
        // Parameter value numbers start at 1 in WALA IR, so a method with two parameters yields
        // ParamCallee roots for values 1 and 2 in each of its nodes.
        for (int i=1; i<=numberOfParameters; i++) {
          result.add(new ParamCallee(n,i));
        }
      }
    }
    return result;
  }

  public TaintResult performAnalysis() {
    AstModRef mr = new AstModRef(); 
    // With no control dependence, taint follows data flow only; a value that merely decides a
    // branch does not taint what the branch computes.
    final SDG sdg = new SDG(cg, pa, mr, Slicer.DataDependenceOptions.FULL,
        Slicer.ControlDependenceOptions.NONE);
    final Collection roots = gatherSearchRoots();
    final Predicate inputs = new Predicate() {
      public boolean test(Object o) {
        return isInput((Statement) o);
      }
    };

    final TaintResult result = new TaintResult() {
      private final Map pathsByMethod = new HashMap();
      {
        for (Iterator rootIter = roots.iterator(); rootIter.hasNext();) {
          Statement root = (Statement) rootIter.next();
          // A new PathFinder per root starts with an empty done set.
          PathFinder finder = new PathFinder(TaintAnalysis.this, sdg, inputs);
          Collection paths = finder.findPaths(root);
          for (Iterator pathIter = paths.iterator(); pathIter.hasNext();) {
            List path = (List) pathIter.next();
            // findPaths appends the root last, so the final element is the ParamCallee root and
            // its node's method is the sensitive method.
            ParamCallee rootStatement = (ParamCallee) path.get(path.size() - 1);
            IMethod rootMethod = rootStatement.getNode().getMethod();
            if (!pathsByMethod.containsKey(rootMethod)) {
              pathsByMethod.put(rootMethod, new HashSet());
            }
 
            ((Set) pathsByMethod.get(rootMethod)).add(path);
            // The sink-keyed map of TaintResult is filled too, for getSinks and
            // getTaintedPaths(Statement).
            if (!results.containsKey(rootStatement)) {
              results.put(rootStatement, new HashSet());
            }
            results.get(rootStatement).add(path);
          }
        }
      }

      public Collection getTaintedMethods() {
        return pathsByMethod.keySet();
      }

      // Returns null for a method that has no tainted path.
      public Collection getTaintedPaths(IMethod taintedMethod) {
        return (Collection) pathsByMethod.get(taintedMethod);
      }
     
      // Builds one TaintBug per sensitive method, holding all of its paths; the HashSet gives no
      // defined order.
      public Iterator <IBug> iterateBugs() {
        Set result = new HashSet();
        for(Iterator methods = getTaintedMethods().iterator(); methods.hasNext(); ) {
          IMethod method = (IMethod) methods.next();
          Collection paths = getTaintedPaths(method);
          TaintBug bug = new TaintBug(method,paths);
          result.add(bug);
        }
  
        return result.iterator();
      }
     
      public void update(IBug bug) {
        Assertions.UNREACHABLE();
      }


      public String toString() {
        StringBuffer sb = new StringBuffer("Taint results\n");
        for(Iterator bugs = iterateBugs(); bugs.hasNext(); ) {
          IBug bug = (IBug) bugs.next();
          sb.append(bug.toString()).append("\n");
        }

        return sb.toString();
      }
    };

    return result;
  }

}
