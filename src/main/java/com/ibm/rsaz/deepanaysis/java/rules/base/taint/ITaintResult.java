/*
 * Exposes taint findings keyed by sink statement: the sinks found and, for each, the statement
 * paths reaching it.
 */
package com.ibm.rsaz.deepanaysis.java.rules.base.taint;

import com.ibm.rsaz.deepanalysis.java.rules.base.IOfflineBugObserver;
import com.ibm.wala.ipa.slicer.Statement;

import java.util.Collection;

public interface ITaintResult extends IOfflineBugObserver {
	Collection<Statement> getSinks();

	Collection<Collection<Statement>> getTaintedPaths(Statement sink);
}
