package com.elvotec.htmltemplate;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * Represents a dictionary whose keys are strings, and values are either
 * strings, booleans, or lists of the same.
 *
 * <p>
 *
 * This class aids in setting the parameters in a template.  Values are
 * specified as Object's.  <b>If you put anything other than a String, Boolean,
 * or an ArrayList of Params object, you are in trouble.</b>
 * 
 */

public class Params extends HashMap {
    public Params set(String key, Object value) {
        this.put(key, value);
        return this;
    }

    /**
     * Adds a list of parameters from a single array of name-value pairs.  The
     * array length must be even, alternating between names and values.
     */
    public void set(String args[]) {
        if (args.length % 2 != 0) {
            throw new IllegalArgumentException(
                    "Array must have an even number of elements.");
        }

        for (int i = 0; i < args.length; i += 2) {
            this.put(args[i], args[i+1]);
        }
    }

    public Loop makeLoop(String name) {
        return new Loop(name);
    }

    public class Loop {
        private ArrayList al;

        Loop(String name) {
            ArrayList al = (ArrayList) Params.this.get(name);
            if (al == null) {
                al = new ArrayList();
                Params.this.put(name, al);
            }

            this.al = al;
        }

        // Add one row which is empty, so you can add values using the
        // "Params.set" method.
        public Params makeRow() {
            Params row = new Params();
            al.add(row);
            return row;
        }

        // Add one row that consists of the given parameters.  Requires that
        // a set of params be built up first.  But that may be easier.
        public void makeRow(Params row) {
            al.add(row);
        }
    }


    /**
     * Reads in a set of Params from the given reader stream.  The top level
     * is a dictionary in braces holding name-value pairs.
     * A value can be a single-quoted string, a double-quoted string, a bare
     * word (&ge; 1 char with no whitespace or quotes), an array (in brackets)
     * of values, or a sub-dictionary (in braces) of name-value pairs.
     */
    private static Params readFromStream(Reader in) throws IOException {
        // Just about everything is a wordchar, but we need to treat
        // commas, quotes, braces and brackets on their own.

        StreamTokenizer tok = new StreamTokenizer(in);
        tok.resetSyntax();
        tok.wordChars('\u0021', '\u00FF');
        tok.whitespaceChars('\u0000', '\u0020');
        tok.ordinaryChar('[');
        tok.ordinaryChar(']');
        tok.ordinaryChar('{');
        tok.ordinaryChar('}');
        tok.ordinaryChar(',');
        tok.quoteChar('"');
        tok.quoteChar('\'');

        /* Keeps a stack of open braces or brackets */
        Stack stack = new Stack();

        // We push external values into the interior one by storing the
        // interior opener, then the key, then its value.  The opener
        // is a dummy Integer that we can check for validity by checking
        // for its identity, though clearly not for its equality.
        Integer dummyTopSet = new Integer(0);

        Object value = null;    // value just seen
        while (tok.nextToken() != StreamTokenizer.TT_EOF) {
            switch(tok.ttype) {
            case ',':
                // A comma between items is only a separator
                continue;
            case '{':
                stack.push(new Params());
                continue;
            case '}':
                value = (Params) stack.pop();
                break;
            case '[':
                stack.push(new ArrayList());
                continue;
            case ']':
                value = (ArrayList) stack.pop();
                break;
            case '\'':
                // Fall through
            case '"':
                value = (tok.sval);
                break;
            case StreamTokenizer.TT_WORD:
                value = (tok.sval);
                break;
            default:
                throw new IllegalStateException("ttype = " + tok.ttype);
            }

            if (stack.empty()) {
                break;      // end of external array or toplevel values
            }

            Object top = stack.peek();
            if (top instanceof ArrayList) {
                ((ArrayList) top).add(value);
            }
            else if (top instanceof Params) {
                stack.push(value);
                stack.push(dummyTopSet);
            }
            else if (top == dummyTopSet) {
                stack.pop();
                String key = (String) stack.pop();
                Params newp = (Params) stack.peek();
                newp.put(key, value);
            }
        }

        // The "value" variable has the top-level "Params" object, which is
        // the value we wish to return.
        return (Params) value;
    }

    public static Params readFromString(String s) {
        StringReader sr = new StringReader(s);
        try {
            return readFromStream(sr);
        }
        catch (IOException e) {
            // Shouldn't happen
            throw new RuntimeException(
                               "Got an IOException while reading from string.");
        }
    }

    public static Params readFromFile(String fileName) throws IOException {
        Reader fr = new BufferedReader(new FileReader(fileName));
        try {
            return readFromStream(fr);
        }
        finally {
            fr.close();
        }
    }

}
