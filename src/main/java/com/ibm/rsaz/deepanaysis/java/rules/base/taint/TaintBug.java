/*
 * Reports one sensitive method together with its tainted paths in printable form. The constructor
 * turns each statement path into a list of entries. Where the path enters a method's parameters or
 * leaves through its return, the entry is an IMethod; call-site and plain statements become source
 * positions; other statements are dropped. toString prints each path, with method entries as their
 * own lines. A position with a known URL prints as file, position and quoted source text, and one
 * without a URL as a bracketed line number.
 */
package com.ibm.rsaz.deepanaysis.java.rules.base.taint;

import com.ibm.rsaz.deepanalysis.java.rules.base.IBug;
import com.ibm.wala.cast.loader.AstMethod;
import com.ibm.wala.cast.tree.CAstSourcePositionMap;
import com.ibm.wala.cast.tree.impl.LineNumberPosition;
import com.ibm.wala.cast.util.SourceBuffer;
import com.ibm.wala.classLoader.IBytecodeMethod;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.ipa.slicer.NormalReturnCallee;
import com.ibm.wala.ipa.slicer.NormalReturnCaller;
import com.ibm.wala.ipa.slicer.NormalStatement;
import com.ibm.wala.ipa.slicer.ParamCallee;
import com.ibm.wala.ipa.slicer.ParamCaller;
import com.ibm.wala.ipa.slicer.Statement;
import com.ibm.wala.shrike.shrikeCT.InvalidClassFileException;
import com.ibm.wala.util.debug.Assertions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class TaintBug implements IBug {

  private final IMethod taintedOperation;
  
  private final Collection paths;
  
  TaintBug(IMethod taintedOperation, Collection inputPaths) {
    this.taintedOperation = taintedOperation;
    // The entry lists are built here, so later changes to the input paths do not reach this bug.
    paths = new ArrayList(inputPaths.size());
    
    for (Iterator pathIter = inputPaths.iterator(); pathIter.hasNext();) {
      List path = (List) pathIter.next();
      List entries = new ArrayList();
      paths.add(entries);
      for (Iterator stmtIter = path.iterator(); stmtIter.hasNext();) {
        Statement statement = (Statement) stmtIter.next();
        // Statements of other kinds (phis, heap statements) have no position and add no entry.
        int pc;
        if (statement instanceof ParamCallee) {
          entries.add(statement.getNode().getMethod());
          continue;
        } else if (statement instanceof NormalReturnCallee) {
          entries.add(statement.getNode().getMethod());
          continue;
        } else if (statement instanceof ParamCaller) {
          // For call-site statements, the call's program counter is the position key.
          pc = ((ParamCaller) statement).getInstruction().getCallSite().getProgramCounter();
        } else if (statement instanceof NormalReturnCaller) {
          pc = ((NormalReturnCaller) statement).getInstruction().getCallSite().getProgramCounter();
        } else if (statement instanceof NormalStatement) {
          // For plain statements the instruction index serves as the position key; bytecode
          // methods map it to a bytecode index below.
          pc = ((NormalStatement) statement).getInstructionIndex();
        } else {
          continue;
        }
        
        IMethod method = statement.getNode().getMethod();
        // Source-front-end methods map the key straight to a source position; a missing position
        // fails the production assertion, with the method's IR in the message.
        if (method instanceof AstMethod) {
          Assertions.productionAssertion(((AstMethod) method).getSourcePosition(pc) != null, "no position for " + pc + " in\n" + statement.getNode().getIR());
          entries.add(((AstMethod) method).getSourcePosition(pc));
        } else {
          try {
            // Only plain statements need their index converted; call-site program counters are
            // used as they are.
            if (statement instanceof NormalStatement && method instanceof IBytecodeMethod) {
              pc = ((IBytecodeMethod) method).getBytecodeIndex(pc);
            }
            // This position carries no URL, so toString prints it as a bracketed line number.
            entries.add(new LineNumberPosition(null,null,method.getLineNumber(pc)));
          } catch (InvalidClassFileException e) {
            Assertions.UNREACHABLE();
          }
        }
      }
    }
  }
    
  public String toString() {
    StringBuffer sb = new StringBuffer("tainted operation " + taintedOperation + "\n");
    for(Iterator pathIter = paths.iterator(); pathIter.hasNext(); ) {
      sb.append("path:\n");
      for(Iterator entryIter = ((List) pathIter.next()).iterator(); entryIter.hasNext(); ) {
        Object entry = entryIter.next();
        if (entry instanceof IMethod) {
          sb.append(entry).append("\n");
        } else {
          CAstSourcePositionMap.Position position = (CAstSourcePositionMap.Position) entry;
          if (position.getURL() != null) {
            String file = position.getURL().getFile();
            // Keeps the text after the last slash: /src/a/Foo.java prints as Foo.java, and a name
            // with no slash is kept whole, since lastIndexOf gives -1.
            file = file.substring(file.lastIndexOf('/') + 1);
            sb.append("  ");
            sb.append(file).append(":");
            sb.append(position.toString()).append(" \"");
            try {
              // The quoted source drops one trailing newline so the closing quote stays on its
              // line; an unreadable source prints as unknown.
              String source = new SourceBuffer(position).toString();
              if (source.endsWith("\n")) {
                source = source.substring(0,source.length()-1);
              }
              sb.append(source).append("\"\n");
            } catch (IOException e) {
              sb.append("unknown\"\n");
            }         
          } else {
            sb.append("  [").append(position.getFirstLine()).append("]\n");
          }
        }
      }
      // A blank line separates paths.
      sb.append("\n");
    }
  
    return sb.toString();
  }
}
