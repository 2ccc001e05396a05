/*
 * Command-line driver that builds a call graph for a class path and main class, makes a taint rule
 * from three comma-separated lists of signature prefixes, runs TaintAnalysis and prints its
 * result. The tests reuse buildCallGraph and makeRule, so the driver and the tests analyse with
 * the same builder and the same filters.
 */
package com.ibm.rsaz.deepanaysis.java.rules.base.taint;

import com.ibm.rsaz.deepanalysis.java.rules.base.IMethodFilter;
import com.ibm.wala.cast.ir.ssa.AstIRFactory;
import com.ibm.wala.cast.java.client.impl.ZeroOneContainerCFABuilderFactory;
import com.ibm.wala.core.util.config.AnalysisScopeReader;
import com.ibm.wala.core.util.io.FileProvider;
import com.ibm.wala.ipa.callgraph.AnalysisCacheImpl;
import com.ibm.wala.ipa.callgraph.AnalysisOptions;
import com.ibm.wala.ipa.callgraph.AnalysisScope;
import com.ibm.wala.ipa.callgraph.impl.Util;
import com.ibm.wala.ipa.callgraph.propagation.PropagationCallGraphBuilder;
import com.ibm.wala.ipa.cha.ClassHierarchyFactory;
import com.ibm.wala.ipa.cha.IClassHierarchy;

/**
 * Runs the taint analysis on a program's main class and prints the result.
 */
public class TaintExample {

  public static void main(String[] args) throws Exception {
    // All five arguments are required; otherwise the usage is printed and the process exits with
    // status 2.
    if (args.length != 5) {
      System.err.println("usage: TaintExample <class path> <main class> <input methods> "
          + "<sensitive methods> <sanitizing methods>");
      System.exit(2);
    }
    PropagationCallGraphBuilder builder = buildCallGraph(args[0], args[1]);
    TaintRule rule = makeRule(args[2], args[3], args[4]);
    System.out.println(new TaintAnalysis(builder.getCallGraph(), builder.getPointerAnalysis(), rule)
        .performAnalysis());
  }

  /**
   * Builds the call graph with the CAst Java builder, whose heap model AstModRef needs; the
   * returned builder holds the call graph and its pointer analysis.
   */
  static PropagationCallGraphBuilder buildCallGraph(String classPath, String mainClass)
      throws Exception {
    // Excluded classes are listed in a file found through FileProvider, which keeps them out of
    // the scope.
    AnalysisScope scope = AnalysisScopeReader.instance.makeJavaBinaryAnalysisScope(classPath,
        new FileProvider().getFile("Java60RegressionExclusions.txt"));
    IClassHierarchy cha = ClassHierarchyFactory.make(scope);
    // Converts a dotted class name to WALA's type form, for example sample.Shop to Lsample/Shop,
    // and takes that class's main methods as entrypoints.
    AnalysisOptions options = new AnalysisOptions(scope,
        Util.makeMainEntrypoints(cha, "L" + mainClass.replace('.', '/')));
    // The factory's result is cast so callers can reach the pointer analysis as well as the call
    // graph.
    PropagationCallGraphBuilder builder = (PropagationCallGraphBuilder)
        new ZeroOneContainerCFABuilderFactory().make(options,
            new AnalysisCacheImpl(AstIRFactory.makeDefaultFactory()), cha);
    // No progress monitor is passed; the graph must be built here before any caller reads it from
    // the builder.
    builder.makeCallGraph(options, null);
    return builder;
  }

  /**
   * Each list is comma-separated; an item selects the methods whose signature starts with it.
   */
  static TaintRule makeRule(String inputs, String sensitive, String sanitizers) {
    // Each getter builds a fresh filter from its list on every call.
    return new TaintRule() {
      public IMethodFilter sanitizers() {
        return filter(sanitizers);
      }

      public IMethodFilter sensitive() {
        return filter(sensitive);
      }

      public IMethodFilter inputs() {
        return filter(inputs);
      }
    };
  }

  private static IMethodFilter filter(String list) {
    // Items are split on commas without trimming, so spaces around a comma become part of a
    // prefix.
    String[] prefixes = list.split(",");
    return method -> {
      for (String prefix : prefixes) {
        // A plain prefix test on the full signature: "sample.Shop.query" matches
        // query(Ljava/lang/String;)V and also any other Shop method whose name begins with query.
        if (method.getSignature().startsWith(prefix)) {
          return true;
        }
      }
      return false;
    };
  }
}
