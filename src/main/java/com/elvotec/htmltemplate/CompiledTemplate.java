package com.elvotec.htmltemplate;

import java.util.List;
import java.util.Set;

/**
 * Represents a parsed template.  This information is immutable, and so it
 * can be reused in many TemplateRunner objects, perhaps simultaneously.  See
 * TemplateLoader.
 *
 */

public class CompiledTemplate {
    private String fileName = null;     // may be null
    private String dependencies[] = null;

    // names of the built-in loop variables
    static final String[] specialVars = {"__counter__", "__first__", "__inner__", "__last__", "__odd__"};

    Operation opRoot;
    // If true, we compare variable names case-sensitively.  Otherwise we
    // fold case.
    boolean caseSensitive;
    private Identifier identifierRoot;
    int partCount;

    // Only constructed from within this package
    CompiledTemplate(Operation opRoot) {
        this.opRoot = opRoot;
    }

    /**
     * Gets the filename of the template, debugging information mostly.
     */
    public String getFileName() {
        return this.fileName;
    }

    void setFileName(String fileName) {
        this.fileName = fileName;
    }

    String[] getDependencies() {
        return this.dependencies;
    }

    void setDependencies(String[] dependencies) {
        this.dependencies = dependencies;
    }

    /**
     * Copies the list into a new array, so later changes to the list are not seen here.
     */
    void setDependencies(List list) {
        this.dependencies = new String[list.size()];
        list.toArray(this.dependencies);
    }

    Identifier getIdentifierRoot() {
        return this.identifierRoot;
    }

    void setIdentifierRoot(Identifier identifierRoot) {
        this.identifierRoot = identifierRoot;
    }

    int getPartCount() {
        return this.partCount;
    }

    void setPartCount(int partCount) {
        this.partCount = partCount;
    }

    /**
     * Folds case first when caseSensitive is false, because callers may pass names in any case.
     * Scope must be a namespace or loop Identifier, since only those have a scopeMap. Conditions
     * report as "VAR", the same as plain variables.
     */
    private String queryVar(String name, Identifier scope) {
        if (!caseSensitive) {
            name = name.toLowerCase();
        }

        Identifier id = scope.get(name);
        if (id == null) {
            return null;
        }

        switch (id.type) {
        case Identifier.TYPE_NAMESPACE:
            return "NAMESPACE";
        case Identifier.TYPE_LOOP:
            return "LOOP";
        case Identifier.TYPE_VAR:
            // fall through
        case Identifier.TYPE_COND:
            return "VAR";
        default:
            // Reached only if an Identifier was built with a type other than the four constants.
            throw new IllegalStateException("Invalid identifier type " +
                                            id.type);
        }
    }

    /**
     * Get information about a variable or namespace.  For each name, this
     * returns one of the following: "VAR", "LOOP", "NAMESPACE", or null.  You
     * can use this to determine, among other things, whether you should make a
     * nested call to set() or activateLoop().
     *
     * For the array queryVar, names[] is a list of names to search
     * through.  For the single-string queryVar, name is just a string with
     * no internal structure (it may have dots, but those are just ordinary
     * chars).
     *
     */
    public String queryVar(String name) {
        return queryVar(name, identifierRoot);
    }

    /**
     * Walks every name except the last, and each of those must name a namespace or loop. Returns
     * the scope that holds the last name. Example: {"a", "b", "x"} descends into a, then b, and
     * leaves x to the caller. The error message shows the name as given, not case-folded.
     */
    private Identifier skipScope(Identifier scope, String names[])
        throws TemplateException {
        for (int i = 0; i < names.length-1; ++i) {
            String n = names[i];
            if (!caseSensitive) {
                n = n.toLowerCase();
            }

            Identifier newId = scope.get(n);
            if ( (newId == null) ||
                 ( (newId.type != Identifier.TYPE_NAMESPACE) &&
                   (newId.type != Identifier.TYPE_LOOP) ) ) {
                throw new TemplateException(names[i] +
                                            " does not name a namespace.");
            }

            scope = newId;
        }

        return scope;
    }

    public String queryVar(String names[]) throws TemplateException {
        // An empty array has no last name to look up.
        if (names.length < 1) {
            throw new TemplateException(
                    "The names[] array must have at least one element");
        }

        Identifier scope = skipScope(this.identifierRoot, names);
        return queryVar(names[names.length-1], scope);
    }

    private String[] queryLoop(String name, Identifier scope) {
        if (!caseSensitive) {
            name = name.toLowerCase();
        }

        Identifier id = scope.get(name);
        if (id == null) {
            return null;
        }

        // Variables and conditions have no scopeMap, so there are no names to list.
        if ( (id.type == Identifier.TYPE_VAR) ||
             (id.type == Identifier.TYPE_COND) ) {
            return null;
        }

        // The order of the returned names follows HashMap iteration and is unspecified.
        Set s = id.scopeMap.keySet();
        String keys[] = new String[s.size()];
        s.toArray(keys);
        return keys;
    }

    /**
     * Get a list of names within a loop or namespace; null if the name is
     * unknown or names a variable.
     */
    public String[] queryLoop(String name) {
        return queryLoop(name, this.identifierRoot);
    }

    /**
     * Same descent as queryVar(String[]); the names listed are those under the last name.
     */
    public String[] queryLoop(String names[]) throws TemplateException {
        Identifier scope = skipScope(this.identifierRoot, names);
        return queryLoop(names[names.length-1], scope);
    }
}
