package com.ibm.rsaz.deepanaysis.java.rules.base.taint;

import com.ibm.rsaz.deepanalysis.java.rules.base.IBug;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.ipa.slicer.SDG;
import com.ibm.wala.ipa.slicer.Statement;
import com.ibm.wala.util.debug.Assertions;
import com.ibm.wala.util.graph.traverse.BFSPathFinder;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class TaintResult implements ITaintResult {

	private Collection<IMethod> taintedMethods;
	
	/**
	 * Paths keyed by sink statement, deduplicated by equality.
	 */
	protected Map<Statement, Collection<Collection<Statement>>> results;
	
	public TaintResult () {
		super();
		results = new HashMap<Statement, Collection<Collection<Statement>>>();
		taintedMethods = new HashSet<IMethod>();
	}
	
	/**
	 * Adds a new taint result for a given sensitive operation, its corresponding
	 * untrusted input and the sdg.
	 * 
	 * @param sink Sensitive operation
	 * @param source Untrusted input
	 * @param sdg The SDG graph
	 */
	public void add(Statement sink, Statement source, SDG sdg) {
		
		// Only one path is recorded per source and sink pair, found breadth-first through the SDG.
		BFSPathFinder<Statement> pathFinder = new BFSPathFinder<Statement>(sdg, source, sink);
		Collection <Statement> path = pathFinder.find();
		
		IMethod sinkMethod = sink.getNode().getMethod();
		
		// The sink's method is recorded even when the same sink already has paths.
		taintedMethods.add(sinkMethod);					
		
		if (!results.containsKey(sink)) {
			results.put(sink, new HashSet<Collection<Statement>>());
		}
		
		results.get(sink).add(path);
	}
	
	/**
	 * @return The sensitives operations having tainted paths
	 * */
	public Collection<Statement> getSinks() {
		// Live key view; later add calls show through it.
		return results.keySet();
	}
		
	/**
	 * @return The methods where the taint paths ends
	 */
	public Collection<IMethod> getTaintedMethods() {
		return taintedMethods;
	}
	
	/**
	 * Not implemented.
	 */
	public Collection<Collection<Statement>> getTaintedPaths(IMethod sink) {
		Assertions.UNREACHABLE();
		return null;
	}
	
	/**
	 * Get the tainted paths for a given sink.
	 * 
	 * @param sink A sensitive operation
	 * @return A collection of tainted paths for that sink
	 */
	public Collection<Collection<Statement>> getTaintedPaths(Statement sink) {
		// Null for a sink never passed to add.
		return results.get(sink);
	}
	
	
	/**
	 * Not implemented.
	 */
	public Iterator<IBug> iterateBugs() {
		Assertions.UNREACHABLE();
		return null;
	}

	/**
	 * Not implemented.
	 */
	public void update(IBug bug) {
		Assertions.UNREACHABLE();
	}
}
