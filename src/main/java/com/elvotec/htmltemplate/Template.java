package com.elvotec.htmltemplate;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

/**
 * A template that is ready to accept parameters.  Also see CompiledTemplate.
 */
public class Template {
  /*** global variables ****/
  CompiledTemplate compiled;
  TemplateOptions opt;
  // this one has to be accessible to others, so it can't be local
  BindingTree bindingRoot;

  /*** public methods ***/

  /**
   * Sets up to a minimal state
   */
  private void setUp(CompiledTemplate c, TemplateOptions to) {
    compiled = c;
    // After this line opt is never null.
    opt = (to != null) ? to : TemplateOptions.defaultOptions;

    bindingRoot = new BindingTree();
    // Top-level param lookups resolve against the compiled template's identifier root.
    bindingRoot.scope = compiled.getIdentifierRoot();
  }

  /**
   * Constructor that does nothing.
   */
  private Template() {}

  /**
   * Loads the given template file.
   */
  public Template(String template)
      throws java.io.IOException, TemplateException {
    this(template, null);
  }

  /**
   * Loads the given file using the given options.
   */
  public Template(String template, TemplateOptions to)
      throws java.io.IOException, TemplateException {
    CompiledTemplate c;
    // Cached loads share one CompiledTemplate per resolved path. Uncached loads compile afresh
    // each time.
    if(useCache(to)) {
      c = TemplateCache.getCompiled(template, to);
    } else {
      c = TemplateLoader.loadFile(template, to);
    }
    setUp(c, to);
  }

  /**
   * Loads the given compiled template.
   */
  public Template(CompiledTemplate c) {
    setUp(c, null);
  }

  /**
   * Loads the given compiled template using the given options (really
   * only opt.caseSensitive and opt.dieOnBadParams are important to
   * Template).
   */
  public Template(CompiledTemplate c, TemplateOptions to) {
    setUp(c, to);
  }

  /**
   * Loads the given template from the given string.
   */
  public static Template fromString(String template)
      throws TemplateException, java.io.IOException {
    return fromString(template, null);
  }

  /**
   * Loads the given template from the given string using the given
   * options.
   */
  public static Template fromString(String template, TemplateOptions to)
      throws TemplateException, java.io.IOException {
    CompiledTemplate c = TemplateLoader.loadString(template, to);
    // Goes through the private constructor because the public ones load from a file name.
    Template t = new Template();
    t.setUp(c, to);
    return t;
  }

  /**
   * Returns the compiled template.
   */
  public CompiledTemplate getCompiled() {
    return compiled;
  }

  /*** Methods for caching ***/

  private static boolean useCache(TemplateOptions to) {
    if(to == null) to = TemplateOptions.defaultOptions;

    return to.cache;
  }

  public static void flushCache() {		TemplateCache.flush();
  }

  public static void removeFromCache(String t) {
    // The cache is keyed by the path findFile resolves; the name a template was loaded by also
    // removes its entry.
    TemplateCache.remove(t);
  }

  /*** Parameter-related methods ***/

  /**
   * Places the given param into the template at the given location.
   * The java type of the Object argument must match the type of the identifier.
   *
   * <pre>
   *  Type    accepted values                                  methods called
   *  string  anything                                         toString()
   *  boolean anything                                         toString()
   *  loop    Iterator, Collection, array or Enumeration of Maps
   *  class   Map
   * </pre>
   *
   * For string and boolean identifiers a null or Boolean.FALSE value will
   * result in an empty string, and Boolean.TRUE will be treated as anything
   * else.
   */
  public Template param(String name, Object value) throws TemplateException {
    if(null == name) throw new IllegalArgumentException("name may not be null");

    paramInternal(name, value, bindingRoot);

    return this;
  }

  /**
   * Sets every entry of the given map as a parameter.
   */
  public Template param(Map mapValue) throws TemplateException {
    paramMap(mapValue, bindingRoot);

    return this;
  }

  /***
   * Private methods for parameter handling
   ***/

  private void paramMap(Map mapValue, BindingTree bt)
  throws TemplateException {
    String param;
    Iterator i;
    int j;
    i = mapValue.keySet().iterator();
    // Runs exactly size() times, and every key must be a String or the cast throws.
    for(j = mapValue.size(); j > 0; j--) {
      param = (String) i.next();
      paramInternal(param, mapValue.get(param), bt);
    }
  }

  /**
   * Synchronized on this Template, so concurrent param calls on one instance do not interleave
   * their map updates.
   */
  private synchronized void paramInternal(String name, Object value,
                                          BindingTree bt)
  throws TemplateException {
    String stringValue;
    Map mapValue;

    Identifier i;
    BindingTree subTree;

    // Stored keys are lowercased too, so getParam must lowercase the same way to find them.
    if(!opt.caseSensitive) name = name.toLowerCase();

    i = bt.scope.get(name);
    // Unknown names either throw or are silently dropped, depending on dieOnBadParams.
    if(i == null) {
      if (opt.dieOnBadParams) {
        throw new InvalidTemplateParameterException
        ("Unknown parameter " + name);
      } else {
        return;
      }
    }

    // what to do will depend on type
    switch(i.type) {
      case Identifier.TYPE_NAMESPACE:
        // class: a nested map of parameters
        subTree = (BindingTree) bt.valueMap.get(name);
        if(subTree == null) {
          subTree = new BindingTree();
          subTree.parent = bt;
          subTree.scope = i;
          bt.valueMap.put(name, subTree);
        }
        // The value must be a Map. Any other type fails the cast, and null fails inside paramMap.
        mapValue = (Map) value;
        paramMap(mapValue, subTree);
        break;
      case Identifier.TYPE_VAR:
      case Identifier.TYPE_COND:
        // simple values
        stringValue = coerceToString(value);
        // A later call for the same simple name overwrites the earlier string.
        bt.valueMap.put(name, stringValue);
        break;
      case Identifier.TYPE_LOOP:
        // loop: one sub tree per element
        Iterator loopIterator = coerceToIterator(value);
        if(loopIterator == null) {
          throw new TemplateException("Cannot coerce object " + value +
                                      " to iterator.");
        }
        // Loop rows are appended to any list already bound under this name, so calling param twice
        // for the same loop adds rows rather than replacing them. An empty source leaves an empty
        // list.
        ArrayList loopList = (ArrayList) bt.valueMap.get(name);
        if(loopList == null) {
          loopList = new ArrayList();
          bt.valueMap.put(name, loopList);
        }
        while(loopIterator.hasNext()) {
          subTree = new BindingTree();
          subTree.parent = bt;
          subTree.scope = i;
          loopList.add(subTree);
          // Every loop element must be a Map, or the cast throws ClassCastException partway
          // through, leaving earlier rows already added.
          mapValue = (Map) loopIterator.next();
          paramMap(mapValue, subTree);
        }
        break;
      default:
        // should never happen
        throw new IllegalStateException("Invalid identifier type " + i.type);
    }

  }

  /**
   * Delegates to the compiled template.
   */
  public String queryVar(String ident) {
    return compiled.queryVar(ident);
  }

  public String queryVar(String[] parts) throws TemplateException {
    return compiled.queryVar(parts);
  }

  public String[] queryLoop(String ident) {
    return compiled.queryLoop(ident);
  }

  public String[] queryLoop(String[] parts) throws TemplateException {
    return compiled.queryLoop(parts);
  }

  /**
   * Returns the value of the top level parameter that has the given name,
   * returning null if the parameter is not found or is not a simple value.
   * The value returned is the string the parameter was converted to.
   */
  public Object getParam(String name) {
    if (!opt.caseSensitive) name = name.toLowerCase();
    Identifier i = bindingRoot.scope.get(name);
    if (i == null) return null;
    // Only string and boolean values are returned. Loop and class bindings give null.
    if (i.type == Identifier.TYPE_VAR || i.type == Identifier.TYPE_COND) {
      return bindingRoot.valueMap.get(name);
    } else {	    	// it's a loop or class
      return null;
    }
  }

  /**
   * Clears out all values, making the next evaluation give the same results
   * as a newly loaded template.
   */
  public void clearParams() {
    // Nested class and loop bindings hang off the root map, so clearing it drops them too.
    bindingRoot.valueMap.clear();
  }

  /**
   * Converts a value to a string; null and Boolean.FALSE become an empty
   * string.
   */
  private static String coerceToString(Object o) {
    // Boolean.TRUE is not special-cased and becomes "true" through toString.
    if(o == null || Boolean.FALSE.equals(o)) return "";

    return o.toString();
  }

  /**
   * Allows the internal conversion of Collection and arrays to Iterators
   * for use in (hopefully) standardized manner.  Returns null for anything
   * else.
   */
  private static Iterator coerceToIterator(Object o) {
    // A passed Iterator is used as is, so it is consumed by this call.
    if(o instanceof Iterator) return (Iterator) o;
    else if(o instanceof Collection) return ((Collection)o).iterator();
    else if(o instanceof Object[]) {
      final Object[] arr;

      arr = (Object[]) o;
      // Reads the array in place, so later changes to its elements are seen while iterating.
      return new Iterator() {
        private int ind = 0;
        public boolean hasNext() {return ind < arr.length;}
        public Object next() {return arr[ind++];}
        public void remove() {throw new UnsupportedOperationException();}
      };
    } else if(o instanceof String[]) {
      final String[] ss = (String[]) o;
      return new Iterator() {
        private int ind = 0;
        public boolean hasNext() {return ind < ss.length;}
        public Object next() {return ss[ind++];}
        public void remove() {throw new UnsupportedOperationException();}
      };
    } else if(o instanceof Enumeration) {
      final Enumeration e;

      e = (Enumeration) o;
      return new Iterator() {
        public boolean hasNext() {return e.hasMoreElements();}
        public Object next() {return e.nextElement();}
        public void remove() {throw new UnsupportedOperationException();}
      };
    }
    return null;
  }

  /**
   * Spits out parts of the page to a writer interface, specifying first
   * and last parts.  A last part of -1 means all remaining parts.
   */
  public void output(Writer w, int firstPart, int lastPart)
      throws java.io.IOException {
    BufferedWriter bw;

    bw = new BufferedWriter(w);
    startRunner(bw, firstPart, lastPart);
    // Flushing is needed or buffered text may never reach the caller's writer. The writer is left
    // open.
    bw.flush();
  }

  /**
   * Writes a single part to a writer.
   */
  public void output(Writer w, int part) throws java.io.IOException {
    output(w, part, part);
  }

  /**
   * Writes everything to a writer.
   */
  public void output(Writer w) throws java.io.IOException {
    output(w, 1, -1);
  }

  /**
   * Returns the given parts as a String.
   */
  public String output(int partOne, int partTwo) {
    StringWriter sw = new StringWriter();
    try {
      startRunner(sw, partOne, partTwo);
    } catch (java.io.IOException ioe) {
      // StringWriter does not throw IOException, so this branch is not expected to run.
      throw new IllegalStateException("Writing to a StringBuffer should"
          + " not cause an exception.");
    }
    return sw.toString();
  }

  /**
   * Returns one part as a String.
   */
  public String output(int part) {
    return output(part, part);
  }

  /**
   * Returns all parts as a String.
   */
  public String output() {  return output(1, -1);  }

  /**
   * Returns all parts as a String.
   */
  public String toString() {    return output();  }


  private void startRunner(Writer out, int firstPart, int lastPart)
      throws IOException {
    int partCount = compiled.getPartCount();
    // Parts are numbered from 1. With 3 parts, (2, -1) writes parts 2 to 3 and (3, 2) throws.
    // Bounds are checked before anything is written.
    if (firstPart < 1 || firstPart > partCount) {
      throw new IndexOutOfBoundsException("Beginning part must be between 1"
          + " and " + partCount);
    }
    if (lastPart != -1) {
      if (lastPart < firstPart || lastPart > partCount) {
        throw new IndexOutOfBoundsException("Ending part must be between "
            + firstPart + " and " + partCount);
      }
    }
    // A new runner is made for each call, reading the current bindings.
    TemplateRunner tr = new TemplateRunner(this);
    tr.runTemplate(out, firstPart, lastPart);
  }

} // end of Template class
