package com.elvotec.htmltemplate;

import java.util.HashMap;

/**
 * Represents a template directive, and does a little duty to validate the
 * syntax as well.  See the TMPL_ documentation for what these mean.
 * <p>
 * <b>Bindings.</b>  The TemplateRunner constructs a tree of HashMap objects
 * (BindingTree objects) corresponding to the <NAMESPACE> and <LOOP> contexts
 * it activates.  This tree has the same shape as the Identifier tree.
 *
 */

class Identifier {
    final static int TYPE_VAR       = 1;
    final static int TYPE_COND      = 2;
    final static int TYPE_LOOP      = 3;
    final static int TYPE_NAMESPACE = 4;


    int type;
    // only non-null for Namespace and Loop
    HashMap scopeMap;
    // can be null
    String name;

    Identifier parent;

    /**
     * Only namespaces and loops get a scopeMap, so get and put on any other type throw a
     * NullPointerException.
     */
    public Identifier(int type) {
        this.type = type;
        if ( (type == TYPE_NAMESPACE) || (type == TYPE_LOOP) ) {
            this.scopeMap = new HashMap();
        }
    }

    public Identifier(int type, String name) {
        this(type);
        this.name = name;
    }

    /**
     * Returns null for an unbound name. Names are matched exactly as stored, so any case folding
     * is the caller's job.
     */
    public Identifier get(String name) {
        return (Identifier) this.scopeMap.get(name);
    }

    public void put(String name, Identifier id) {
        this.scopeMap.put(name, id);
    }
}
