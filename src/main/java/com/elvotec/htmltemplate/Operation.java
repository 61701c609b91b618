/*
 * Builds a tree of output nodes that is run against a TemplateRunner, which holds all state while
 * it runs. Append runs its children in order. Containers run one body. Leaves write text or report
 * to the runner. A builder calls getAppender to find the Append that new nodes go into. Loop,
 * WithScope and WithNamespace each activate runner state before their body and release it in a
 * finally block, so that calls pair up even when output fails.
 */
package com.elvotec.htmltemplate;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Represents one node in the operation tree.  Text, variables, loops, and
 * tests make up the nodes.
 * <p>
 *
 * All subclasses are in fact static inner classes.
 *
 */

abstract class Operation {
    /**
     * Writes this node's output through the runner; IOException comes from the runner's output or
     * from URL encoding.
     */
    abstract void execute(TemplateRunner runner) throws IOException;

    // Used by leaf nodes (doesn't make sense to append to them)
    static abstract class Leaf extends Operation {
        /**
         * Leaves have no child list, so a builder that asks a leaf for an appender gets an
         * UnsupportedOperationException.
         */
        Append getAppender() {
            throw new UnsupportedOperationException();
        }
    }

    // Used by container nodes.  It just means that you have a body whose
    // Append subnode you can add subnodes to.
    static abstract class Container extends Operation {
        /**
         * Set by each subclass constructor; Loop and Unless use a fresh Append, while WithScope
         * and WithNamespace take whatever body they are given.
         */
        protected Operation body;

        void execute(TemplateRunner runner) throws IOException {
            body.execute(runner);
        }

        /**
         * Delegates to the body, so a Loop's nested tags land in its own Append.
         */
        Append getAppender() {
            return body.getAppender();
        }
    }

    /**
     * Returns the Append that nodes parsed next should be added to.
     */
    abstract Append getAppender();

    static class Append extends Operation {
        /**
         * Holds Operation objects in template order.
         */
        ArrayList children;

        public Append() {
            children = new ArrayList();
        }

        Append getAppender() { return this; }

        void append(Operation op) {
            children.add(op);
        }

        // Run things in order
        void execute(TemplateRunner runner) throws IOException {
            // The size is read once, before the loop, and each child runs in insertion order.
            int l = children.size();
            for (int i = 0; i < l; ++i) {
                Operation op = (Operation) children.get(i);
                op.execute(runner);
            }
        }
    }

    // fixed text
    static class Text extends Leaf {
        String text;

        Text(String text) {
            this.text = text;
        }

        void execute(TemplateRunner runner) throws IOException {
            runner.appendOutput(this.text);
        }
    }

    // variable substitution
    static class Var extends Leaf {
        String varName;
        String defaultValue;
        boolean escapeHtml;
        boolean escapeUrl;

        Var(String varName, String defaultValue,
            boolean escapeHtml, boolean escapeUrl) {
            // A null default becomes "", so execute never passes null to the encoder or to
            // quoteHtml.
            if (defaultValue == null) {
                defaultValue = "";
            }

            this.varName = varName;
            this.defaultValue = defaultValue;
            this.escapeHtml = escapeHtml;
            this.escapeUrl = escapeUrl;
        }

        void execute(TemplateRunner runner) throws IOException {
            // Before the runner reports the start point, nothing is looked up or written.
            if (!runner.reachedStart()) {
                return;
            }

            String value = runner.getValue(varName);
            if (value == null) {
                value = defaultValue;
            }

            // URL encoding runs before HTML escaping. Example: "a b&c" becomes "a+b%26c". That
            // output has no <, >, &, or quotes, so a later HTML escape leaves it as it is.
            if (escapeUrl) {
                // An unsupported charset name would raise UnsupportedEncodingException, which is
                // an IOException, so this method's throws clause covers it.
                value = URLEncoder.encode(value, "utf-8");
            }

            if (escapeHtml) {
                value = quoteHtml(value);
            }

            runner.appendOutput(value);
        }
    }

    /**
     * Uses two passes: the first counts the extra chars so the output array is sized exactly. Each
     * replaced char adds its entity length minus one: "<" or ">" adds 3, "&" adds 4, "'" adds 4
     * ("&#39;"), and '"' adds 5. Example: "a<b" is 3 chars with expand 3, giving the 6-char
     * "a&lt;b".
     */
    public static String quoteHtml(String s) {
        int expand = 0;
        int len = s.length();
        for (int i = 0; i < len; ++i) {
            char c = s.charAt(i);
            if (c == '<' || c == '>') {
                expand += 3;
            }
            else if (c == '&' || c == '\'') {
                expand += 4;
            }
            else if (c == '"') {
                expand += 5;
            }
        }

        // Returns the same String instance when there is nothing to escape, which saves the copy.
        if (expand == 0) {
            return s;
        }

        // The cases below must write exactly the lengths counted above. Otherwise j overruns the
        // array or leaves trailing '\0' chars in the result.
        char chars[] = new char [len + expand];
        int j = 0;
        for (int i = 0; i < len; ++i) {
            char c = s.charAt(i);

            switch (c) {
            case '>':
                chars[j++] = '&';
                chars[j++] = 'g';
                chars[j++] = 't';
                chars[j++] = ';';
                break;
            case '<':
                chars[j++] = '&';
                chars[j++] = 'l';
                chars[j++] = 't';
                chars[j++] = ';';
                break;
            case '&':
                chars[j++] = '&';
                chars[j++] = 'a';
                chars[j++] = 'm';
                chars[j++] = 'p';
                chars[j++] = ';';
                break;
            case '\'':
                chars[j++] = '&';
                chars[j++] = '#';
                chars[j++] = '3';
                chars[j++] = '9';
                chars[j++] = ';';
                break;
            case '"':
                chars[j++] = '&';
                chars[j++] = 'q';
                chars[j++] = 'u';
                chars[j++] = 'o';
                chars[j++] = 't';
                chars[j++] = ';';
                break;
            default:
                chars[j++] = c;
            }
        }

        return new String(chars);
    }


    static class Loop extends Container {
        String loopName;

        Loop(String loopName) {
            this.loopName = loopName;
            // The body is an Append, so getAppender on the loop returns it directly.
            this.body = new Append();
        }

        void execute(TemplateRunner runner) throws IOException {
            if (!runner.reachedStart()) {
                return;
            }

            // The runner resolves loopName and returns the number of rows. A count of zero returns
            // before the try, so deactivateLoop is not called in that case.
            int iterationCount = runner.activateLoop(loopName);
            if (iterationCount == 0)
                return;

            try {
                for (int i = 0; i < iterationCount; ++i) {
                    // Binds row i before each pass over the body, so nested Var lookups see that
                    // row's values.
                    runner.activateLoopBindings(i);
                    super.execute(runner);
                }
            } finally {
                // Runs even if output fails partway through, which keeps the runner's loop stack
                // balanced.
                runner.deactivateLoop();
            }
        }
    }


    static class If extends Operation {
        String varName;

        /**
         * thenBlock exists from construction. elseBlock stays null until setSeenElse, and execute
         * relies on that null to mean "no else".
         */
        Append thenBlock;
        Append elseBlock;
        boolean seenElse;

        If(String varName) {
            this.varName = varName;
            thenBlock = new Operation.Append();
            elseBlock = null;
            seenElse = false;
        }

        Operation.Append getAppender() {
            // After tmpl_else, nodes parsed from then on go into elseBlock instead of thenBlock.
            return (seenElse ? elseBlock : thenBlock);
        }

        void setSeenElse() throws InvalidTemplateSyntaxException {
            // A second call throws, so each If has at most one else branch.
            if (seenElse) {
                throw new InvalidTemplateSyntaxException(
                                                "tmpl_else used more than once");
            }

            elseBlock = new Operation.Append();
            seenElse = true;
        }

        void execute(TemplateRunner runner) throws IOException {
            // The test
            boolean cond = runner.getCondValue(varName);
            if (cond) {
                // The "then" block
                thenBlock.execute(runner);
            }
            else if (elseBlock != null) {
                elseBlock.execute(runner);
            }
        }
    }

    /**
     * Same test as If, but inverted and with no else branch; nested tags go straight into the body
     * Append.
     */
    static class Unless extends Container {
        String varName;

        Unless(String varName) {
            this.varName = varName;
            this.body = new Operation.Append();
        }

        void execute(TemplateRunner runner) throws IOException {
            // The test
            boolean cond = runner.getCondValue(varName);
            if (!cond) {
                // Run the body only when the condition is false.
                super.execute(runner);
            }
        }
    }


    // Reports to the runner that the given boundary has been reached.
    static class Boundary extends Leaf {
        /**
         * An opaque number handed to runner.reportBoundary; this class does not interpret it.
         */
        int identifier;

        Boundary(int identifier) {
            this.identifier = identifier;
        }

        void execute(TemplateRunner runner) {
            runner.reportBoundary(identifier);
        }
    }

    // Runs its body with the given scope activated (if any).
    static class WithScope extends Container {
        Identifier scope; // may be null

        WithScope(Identifier scope, Operation body) {
            this.scope = scope;
            this.body = body;
        }

        void execute(TemplateRunner runner) throws IOException {
            // With no scope the body runs as is, with no activate/deactivate pair.
            if (this.scope != null) {
                runner.activateScope(this.scope);
                try {
                    super.execute(runner);
                } finally {
                    runner.deactivateScope();
                }
            }
            else {
                super.execute(runner);
            }
        }
    }

    // Runs its body with the given namespace activated (if any).
    static class WithNamespace extends Container {
        String namespace; // may be null

        WithNamespace(String namespace, Operation body) {
            this.namespace = namespace;
            this.body = body;
        }

        void execute(TemplateRunner runner) throws IOException {
            if (namespace != null) {
                // Activates by name but releases through deactivateScope, the same call WithScope
                // uses, so both share one stack of active scopes in the runner.
                runner.activateNamespace(namespace);
                try {
                    super.execute(runner);
                } finally {
                    runner.deactivateScope();
                }
            }
            else {
                super.execute(runner);
            }
        }
    }

}
