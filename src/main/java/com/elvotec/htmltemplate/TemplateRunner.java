package com.elvotec.htmltemplate;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

class TemplateRunner {

  // References to the compiled template details
  Template tmpl;
  
  // Binding stack frame
  private Stack bindingStack;
  private ArrayList activeLoop;
  private BindingTree activeBindings;
  private BindingTree innermostLoopCurrentBindings;

  // State controlling boundaries for parsing resume
  private java.io.Writer outputWriter;
  int startPart;
  int stopPart;
  int lastBoundary = 0;

  TemplateRunner(Template tmpl) {
    this.tmpl = tmpl;
  }

  void runTemplate(Writer outputWriter, int startPart, int stopPart) throws IOException {
    // Make a new variable stack frame
    activeLoop = null;
    bindingStack = new Stack();
    activeBindings = tmpl.bindingRoot;
    innermostLoopCurrentBindings = activeBindings;

    // Configure the initial output writer and boundary handler
    this.outputWriter = outputWriter;
    this.startPart = startPart;
    this.stopPart = stopPart;
    // This is used as a way of jumping back to the top of the template code
    // while discarding any intermediate results.
    try {
      // Any text produced after the stop boundary is never written, because execution does not
      // return past reportBoundary.
      tmpl.compiled.opRoot.execute(this);
    } catch (BoundaryReachedException x) {
      // Not a real exception - we just stop by throwing
      // this instance of the BoundaryReachedException
    }
  }

  void appendOutput(String text) throws IOException {
    // Punt if we haven't reached the start
    if (!reachedStart())
      return;

    // Output the value
    outputWriter.write(text);
  }

  boolean reachedStart() {
    // Output starts once the boundary just before startPart has been reported; for example, with
    // startPart 3, text is written only after boundary 2. With startPart 0 or 1, everything is
    // written from the start.
    return (lastBoundary + 1) >= startPart;
  }

  void reportBoundary(int id) {
    lastBoundary = id;
    // A stopPart of -1 means run to the end. Otherwise the exception unwinds every nested op
    // straight back to runTemplate, which swallows it.
    if (stopPart != -1 && lastBoundary >= stopPart) {
      // Jump back to the top of the template code
      throw new BoundaryReachedException();
    }
    // Otherwise return and execution will carry on
    // to the next boundary ...
  }

  private static class BoundaryReachedException extends RuntimeException {}

  int activateLoop(String identifier) {
    // Check for null meaning no content to iterate
    ArrayList loop = (ArrayList)activeBindings.valueMap.get(identifier);
    // An empty or absent loop pushes nothing, so the caller must not call deactivateLoop after a 0
    // result.
    if (loop == null || loop.size() == 0)
      return 0;

    // Push current variable mapping onto the stack
    bindingStack.push(activeLoop);
    // Three entries are pushed here, and deactivateLoop pops them in reverse order. Namespace and
    // scope frames push only two, so each activate must be paired with its own deactivate.
    bindingStack.push(activeBindings);
    bindingStack.push(innermostLoopCurrentBindings);

    // Activate the loop content ready for iteration
    activeLoop = loop;
    // activeBindings stays null until activateLoopBindings selects a row.
    activeBindings = null;

    return loop.size();
  }

  void activateLoopBindings(int idx) {
    activeBindings = (BindingTree)activeLoop.get(idx);
    innermostLoopCurrentBindings = activeBindings;

    // Add special variables for loop processing if enabled
    if (tmpl.opt.loopContextVars) {
      HashMap map = activeBindings.valueMap;
      int sz = activeLoop.size();
      // For idx 1 of 3 rows this gives counter "2", first "0", last "0", odd "0", inner "1".
      map.put("__counter__", String.valueOf(idx+1));
      map.put("__first__", idx == 0 ? "1" : "0");
      map.put("__last__", idx == sz - 1? "1" : "0");
      map.put("__odd__", ((idx + 1) % 2) != 0 ? "1" : "0");
      map.put("__inner__",
          (idx > 0 && idx < sz - 1) ? "1" : "0");
    }
  }

  void deactivateLoop() {
	  // Pop the old variable map and loop off the stack
	 innermostLoopCurrentBindings = (BindingTree)bindingStack.pop();
	  activeBindings = (BindingTree)bindingStack.pop();
	  activeLoop = (ArrayList)bindingStack.pop();
  }

  void activateNamespace(String identifier) {
    // Push current variable mapping onto the stack
    bindingStack.push(activeLoop);
    bindingStack.push(activeBindings);
    activeBindings = getBindings(identifier);

    // Activate component variable mapping
    if (activeBindings != null)
      activeLoop = null;
    else
      throw new IllegalStateException("Cannot find bindings for namespace "
                                      + identifier);
  }

  private BindingTree getBindings(String namespace) {
	  // Try to fetch the namespace bindings tree
	  BindingTree childBindings = (BindingTree)activeBindings.valueMap.get(namespace);

	  // If not found create it
    if (childBindings != null)
    	return childBindings;
    // The new tree is returned without being added to activeBindings.valueMap.
    childBindings = new BindingTree();
    childBindings.parent = activeBindings;
    childBindings.scope = activeBindings.scope.get(namespace);

    return childBindings;
  }

  void activateScope(Identifier identifier) {
    // Push current variable mapping onto the stack
    bindingStack.push(activeLoop);
    bindingStack.push(activeBindings);

    // Fetch bindings corresponding to the scope
    activeBindings = getBindings(identifier);

    // Activate component variable mapping
    if (activeBindings != null)
      activeLoop = null;
    else
      throw new IllegalStateException("Cannot find bindings for scope "
                                      + identifier);
  }

  private ArrayList tmpNames = new ArrayList();
  /**
   * tmpNames is a shared field that is cleared on each call, so this method must not be re-entered
   * while it runs.
   */
  private BindingTree getBindings(Identifier identifier) {
	  // Assemble parent pointers until parent corresponds
	  // with the current innermost loop or a root loop
	  tmpNames.clear();
	  boolean foundLoop = false;
	  for (Identifier pSpaceIdent = identifier; pSpaceIdent != null; pSpaceIdent = pSpaceIdent.parent) {
		  // The walk stops at the scope of the innermost loop row (or the root). An identifier
		  // outside that chain throws.
		  if (pSpaceIdent == innermostLoopCurrentBindings.scope) {
			  foundLoop = true;
			  break;
		  }
		  tmpNames.add(pSpaceIdent.name);
	  }
	  if (!foundLoop)
		  throw new IllegalStateException();

	  // Descend down from the loop fetching namespace bindings
	  // creating new ones if not found
	  BindingTree childBindings = innermostLoopCurrentBindings;
	  for (int i = tmpNames.size() - 1; i >= 0; i--) {
		  String childName = (String)tmpNames.get(i);
		  BindingTree tmp = (BindingTree)childBindings.valueMap.get(childName);
		  // A missing level yields a fresh tree. It is returned at once and is not stored in the
		  // parent's valueMap.
		  if (tmp == null) {
			  tmp = new BindingTree();
			  tmp.parent = childBindings;
			  tmp.scope = childBindings.scope.get(childName);
			  return tmp;
		  }
		  childBindings = tmp;
	  }

    // Should always have found a tree since we started at the innermost level
	  if (childBindings.scope != identifier)
		  throw new IllegalStateException();
	  return childBindings;
  }

  void deactivateScope() {
    // Pop the old variable map and loop off the stack
    activeBindings = (BindingTree)bindingStack.pop();
    activeLoop = (ArrayList)bindingStack.pop();
  }

  String getValue(String identifier) {
    String retVal = null;

    // Maybe convert to lower case
    if (!tmpl.opt.caseSensitive)
      identifier = identifier.toLowerCase();
      
    // Fetch the variable value (an identifier of TYPE_VAR holds a plain value)
    if (tmpl.opt.globalVars) {
    	BindingTree curMap = activeBindings;
    	// With global variables, the first enclosing tree holding a non-null plain value wins,
    	// searching outward through parent links.
    	while (curMap != null) {
    		Identifier ident = curMap.scope.get(identifier);
    		if (ident != null && ident.type == Identifier.TYPE_VAR) {
                         retVal = (String)curMap.valueMap.get(identifier);
                         if (retVal != null)
                            return retVal;
    		}
    		curMap = curMap.parent;
    	}
    } else {
    Identifier ident = activeBindings.scope.get(identifier);
    if (ident != null && ident.type == Identifier.TYPE_VAR)
      retVal = (String)activeBindings.valueMap.get(identifier);
    }

    return retVal;
  }

  boolean getCondValue(String identifier) {
    boolean retVal = false;
    Object obj = null;
    Identifier ident = null;

    // Maybe convert to lower case
    if (!tmpl.opt.caseSensitive)
      identifier = identifier.toLowerCase();

    // Fetch the identifier binding
    if (tmpl.opt.globalVars) {
      BindingTree curMap = activeBindings;
      while (curMap != null) {
        // The first tree with any non-null value decides the result. Its own scope supplies the
        // type, even if an outer tree has a different binding.
        obj = curMap.valueMap.get(identifier);
        if (obj != null) {
          ident = curMap.scope.get(identifier);
          break;
        }
        curMap = curMap.parent;
      }
    } else {
      obj = activeBindings.valueMap.get(identifier);
      ident = activeBindings.scope.get(identifier);
    }

    // Return false if ident is not bound
    if (obj == null)
      return false;
    if (ident == null) {
      throw new IllegalStateException("ident is null");
    }

    switch (ident.type) {
      case Identifier.TYPE_VAR:
      case Identifier.TYPE_COND:
        // Plain values count as false when they are "" or "0". Any other string is true.
        retVal = !"".equals(obj) && !"0".equals(obj);
        break;
      case Identifier.TYPE_LOOP:
        ArrayList loop = (ArrayList)obj;
        if (loop == null || loop.size() == 0)
          retVal = false;
        else
          retVal = true;
        break;
      case Identifier.TYPE_NAMESPACE:
        throw new IllegalStateException("Condition query found namespace");
      default:
        throw new IllegalStateException("Invalid identifier type "
                                        + ident.type);
    }

    return retVal;
  }

}
