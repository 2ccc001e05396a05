/*
 * Checks the taint analysis end to end on the compiled sample.Shop program, whose call graph is
 * built once and shared by both tests. The first test runs the whole analysis with readParam as
 * input, escape as sanitizer and five sink prefixes. It compares the tainted methods, the sinks
 * and the printed report with the flows that main contains. The second test builds an SDG itself
 * and adds one source-to-sink pair by hand to a fresh TaintResult.
 */
package com.ibm.rsaz.deepanaysis.java.rules.base.taint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.wala.cast.ipa.modref.AstModRef;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.callgraph.propagation.PropagationCallGraphBuilder;
import com.ibm.wala.ipa.slicer.NormalReturnCallee;
import com.ibm.wala.ipa.slicer.ParamCallee;
import com.ibm.wala.ipa.slicer.SDG;
import com.ibm.wala.ipa.slicer.Slicer;
import com.ibm.wala.ipa.slicer.Statement;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import org.junit.BeforeClass;
import org.junit.Test;

public class TaintAnalysisTest {

  /**
   * Sensitive-method prefixes. render is listed, but its only argument passes through escape, so
   * it must not show up as tainted.
   */
  private static final String SINKS =
      "sample.Shop.query,sample.Shop.render,sample.Shop.write,sample.Shop.delete,sample.Shop.log";

  /**
   * Built once in buildCallGraph and only read by the tests, so its call graph and pointer
   * analysis are reused between them.
   */
  private static PropagationCallGraphBuilder builder;

  @BeforeClass
  public static void buildCallGraph() throws Exception {
    builder = TaintExample.buildCallGraph("target/test-classes", "sample.Shop");
  }

  @Test
  public void reportsEveryUnsanitizedFlowWithItsLines() {
    TaintResult result = new TaintAnalysis(builder.getCallGraph(), builder.getPointerAnalysis(),
        TaintExample.makeRule("sample.Shop.readParam", SINKS, "sample.Shop.escape"))
        .performAnalysis();

    Set<String> tainted = new TreeSet<>();
    for (IMethod method : result.getTaintedMethods()) {
      tainted.add(method.getName().toString());
    }
    // render is absent because of the sanitizer; log is present through the recursive repeat call,
    // not the constant logged in store.
    assertEquals(Set.of("query", "write", "delete", "log"), tainted);
    Set<String> sinks = new TreeSet<>();
    for (Statement sink : result.getSinks()) {
      sinks.add(sink.getNode().getMethod().getName().toString());
      // The first path recorded for each sink must end at, or at least include, that sink
      // statement.
      assertTrue(result.getTaintedPaths(sink).iterator().next().contains(sink));
    }
    assertEquals(tainted, sinks);

    String report = result.toString();
    String input = "< Application, Lsample/Shop, readParam()Ljava/lang/String; >\n";
    assertTrue(report, report.startsWith("Taint results\n"));
    // The query flow is expected to print the input method, two statements on main's query-call
    // line, then query's method.
    assertTrue(report, report.contains("path:\n" + input + "  [44]\n  [44]\n"
        + "< Application, Lsample/Shop, query(Ljava/lang/String;)V >\n"));
    // The field is written on line 36 and read on line 40; the conditional picks on line 49.
    assertTrue(report, report.contains(input + "  [36]\n  [36]\n  [40]\n  [40]\n"));
    // The flow into delete runs through the conditional assignment in main and then the delete
    // call on the next line.
    assertTrue(report, report.contains(input + "  [49]\n  [50]\n"));
  }

  @Test
  public void recordsAPathAddedByHand() {
    CallGraph cg = builder.getCallGraph();
    // Full data dependence and no control dependence, the same settings a path search over data
    // flow needs.
    SDG sdg = new SDG(cg, builder.getPointerAnalysis(), new AstModRef(),
        Slicer.DataDependenceOptions.FULL, Slicer.ControlDependenceOptions.NONE);
    Statement source = new NormalReturnCallee(node(cg, "sample.Shop.readParam"));
    // Value number 1 is the first parameter, which for the static query is its String argument.
    Statement sink = new ParamCallee(node(cg, "sample.Shop.query"), 1);

    TaintResult result = new TaintResult();
    result.add(sink, source, sdg);

    assertEquals(Set.of(sink), Set.copyOf(result.getSinks()));
    Collection<Statement> path = result.getTaintedPaths(sink).iterator().next();
    assertTrue(path.contains(source) && path.contains(sink));
    // Tainted methods come from the sink's node, so readParam, the source, is not among them.
    assertEquals(Set.of(sink.getNode().getMethod()), result.getTaintedMethods());
  }

  /**
   * Returns the first call-graph node whose signature starts with the given prefix; a missing
   * method fails the test with the prefix as message.
   */
  private static CGNode node(CallGraph cg, String signature) {
    for (CGNode n : cg) {
      if (n.getMethod().getSignature().startsWith(signature)) {
        return n;
      }
    }
    throw new AssertionError(signature);
  }
}
