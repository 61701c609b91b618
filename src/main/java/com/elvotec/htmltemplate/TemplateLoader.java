/*
 * Compiles template text into a tree of Operation objects plus a tree of Identifier scopes, and
 * packs both into a CompiledTemplate. loadFile and loadString each create a fresh TemplateLoader;
 * compileTopLevel calls compileChunk, which feeds the text to a Sectionizer whose callbacks arrive
 * in SectionDispatch and the open methods. Those methods append operations to the operation on top
 * of the chunk's opstack and register names in the current scope. Includes and masters recurse
 * into compileChunk on the same loader, so the dependency list, the chain of enclosing files, the
 * nesting depth and the boundary count are shared by the whole compilation.
 */
package com.elvotec.htmltemplate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Loads HTML::Template templates.
 */
class TemplateLoader {

    /**
     * Number of compileChunk calls currently active, compared with opt.maxIncludeDepth; the
     * top-level chunk makes it 1.
     */
    private int chunkDepth = 0;
    private TemplateOptions opt;
    /**
     * Every file name compiled, in compilation order, handed to the CompiledTemplate at the end; a
     * file included twice side by side appears twice.
     */
    private List dependencies = new ArrayList();
    private Stack chain = new Stack();
    /**
     * Counts tmpl_boundary tags across all chunks of one compilation, so included and master files
     * share the numbering.
     */
    int boundaryCount = 0;
    /**
     * Shared markers put into scopes for plain variables and conditionals; one instance is stored
     * under every such name, unlike loops and namespaces, which get their own Identifier per name.
     */
    private static Identifier VARIABLE = new Identifier(Identifier.TYPE_VAR);
    private static Identifier CONDITIONAL = new Identifier(Identifier.TYPE_COND);

    /**
     * Loads a template from a file; throws an IOException if the file cannot be read, a TemplateException
     * if there is some problem with the form of the file.
     */
    static CompiledTemplate loadFile(String filename, TemplateOptions opt) throws IOException, TemplateException {
        // A null options argument falls back to the shared defaults before findFile reads
        // templatePath.
        if (opt == null) {
            opt = TemplateOptions.defaultOptions;
        }
        // The resolved path, not the given name, is what gets read, recorded as the first
        // dependency and set as the template's file name.
        filename = findFile(filename, opt.templatePath);
        String text = readFile(filename, opt);
        CompiledTemplate template = new TemplateLoader(opt).compileTopLevel(text, filename);
        template.setFileName(filename);
        return template;
    }

    /**
     * Loads a template from a string (template text) rather than a file.
     * @param text the template text.
     */
    static CompiledTemplate loadString(String text, TemplateOptions opt) throws TemplateException, IOException {
        // With no file name, no dependency is recorded for the text, and relative includes resolve
        // only against the template path and the working directory.
        return new TemplateLoader(opt).compileTopLevel(text, null);
    }

    /**
     * Copies the reader into a string in 256-char blocks; Reader.read returns -1 at end of input,
     * which ends the loop.
     */
    private static String readStream(Reader reader) throws IOException {
        StringBuffer buffer = new StringBuffer();
        BufferedReader bufferedReader = new BufferedReader(reader);
        char[] chars = new char[256];
        int i;
        while ((i = bufferedReader.read(chars, 0, 256)) > 0) {
            buffer.append(chars, 0, i);
        }
        return buffer.toString();
    }

    /**
     * Opens the file, passes the raw bytes through the optional ioFilter, decodes them with
     * opt.encoding or the platform default charset, and then applies each text filter in the order
     * the filters were added.
     */
    private static String readFile(String filename, TemplateOptions opt) throws IOException {
        Reader reader = null;
        InputStream in = null;
        String text;
        try {
            in = new FileInputStream(filename);
            if (opt.ioFilter != null) {
                in = opt.ioFilter.getFilteredStream(in);
            }
            if (opt.encoding != null) {
                reader = new InputStreamReader(in, opt.encoding);
            } else {
                reader = new InputStreamReader(in);
            }
            text = readStream(reader);
        } finally {
            try {
                // Closing the reader also closes the stream it wraps; the stream is closed
                // directly only when no reader was created.
                if (reader != null)
                    reader.close();
                else if (in != null)
                    in.close();
            } catch (IOException ex) {
                // A close failure surfaces as an unchecked RuntimeException rather than an
                // IOException.
                throw new RuntimeException(ex);
            }
        }
        // Filters run on the decoded text after the file is closed, each on the previous one's
        // output, so filters A then B give B(A(text)).
        if (opt.textFilters != null) {
            for (int n = 0; n < opt.textFilters.size(); n++) {
                TemplateTextFilter filter = (TemplateTextFilter) opt.textFilters.get(n);
                text = filter.transform(text);
            }
        }
        return text;
    }

    /**
     * Resolves a template name in a fixed order: an absolute name must exist as given; a relative
     * one is tried against each templatePath entry in order, then beside the including file, then
     * against the working directory. The first candidate that exists wins, and otherwise
     * TemplateNotFoundException is thrown.
     */
    static String findFile(String filename, String[] templatePath, String directory) throws TemplateNotFoundException {
        File file = new File(filename);
        if (file.isAbsolute()) {
            if (file.exists()) {
                return filename;
            }
            throw new TemplateNotFoundException("Cannot find template " + filename);
        }
        if (templatePath != null) {
            for (int n = 0; n < templatePath.length; n++) {
                File candidate = new File(templatePath[n], filename);
                if (candidate.exists()) {
                    return candidate.getAbsolutePath();
                }
            }
        }
        if (directory != null) {
            // directory is the including file's path, not a folder: for /t/pages/a.html and b.html
            // the candidate is /t/pages/b.html.
            File parentFile = new File(directory);
            String parent = parentFile.getParent();
            File candidate = new File(parent, filename);
            if (candidate.exists()) {
                return candidate.getAbsolutePath();
            }
        }
        // Last resort, relative to the working directory, returned absolute like the other
        // relative candidates.
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        throw new TemplateNotFoundException("Cannot find template " + filename);
    }

    static String findFile(String filename, String[] templatePath) throws TemplateNotFoundException {
        return findFile(filename, templatePath, null);
    }

    private TemplateLoader(TemplateOptions opt) {
        if (opt != null) {
            this.opt = opt;
        } else {
            this.opt = TemplateOptions.defaultOptions;
        }
    }

    /**
     * Compiles the top-level text in a fresh root namespace; when compileChunk returns,
     * dependencies and boundaryCount also cover every included and master file.
     */
    private CompiledTemplate compileTopLevel(String contents, String fileName) throws TemplateException, IOException {
        Identifier scope = new Identifier(Identifier.TYPE_NAMESPACE);
        Chunk chunk = compileChunk(contents, fileName, scope, null);
        CompiledTemplate compiledTemplate = new CompiledTemplate(chunk.oproot);
        compiledTemplate.setDependencies(dependencies);
        compiledTemplate.setIdentifierRoot(scope);
        // Boundaries split the output into parts, so n boundaries give n + 1 parts; with none
        // there is one part.
        compiledTemplate.setPartCount(boundaryCount + 1);
        compiledTemplate.caseSensitive = opt.caseSensitive;
        return compiledTemplate;
    }

    /**
     * Compiles one piece of text with its own operation stack but the loader's shared counters.
     * slave is non-null only when compiling a master for the chunk that named it. A tmpl_master
     * tag only records a path during sectionizing; the master is compiled afterwards, so the
     * slave's finished tree exists when the master reaches tmpl_slave.
     */
    private Chunk compileChunk(String contents, String fileName, Identifier scope, Chunk slave) throws TemplateException, IOException {
        ++chunkDepth;
        // A limit of 0 or less disables the check; with the default 10, nesting levels 1 to 10
        // compile and level 11 throws.
        if (opt.maxIncludeDepth > 0 && chunkDepth > opt.maxIncludeDepth) {
            throw new InvalidTemplateSyntaxException("Templates nested for more than " + opt.maxIncludeDepth + " levels");
        }
        // Every file read counts for the cache's reload check. The chain holds the files still being
        // compiled around the current include, which openInclude refuses to include again.
        if (fileName != null) {
            dependencies.add(fileName);
        }
        chain.push(fileName);
        Chunk chunk = new Chunk();
        chunk.contents = contents;
        chunk.fileName = fileName;
        chunk.scope = scope;
        chunk.slave = slave;
        chunk.oproot = new Operation.Append();
        // A non-null slave means this chunk is a master being compiled for that slave. Its output
        // is wrapped so it renders in the scope resolved for the master.
        if (chunk.slave != null) {
            chunk.oproot = new Operation.WithScope(scope, chunk.oproot);
        }
        // opstack holds the operations whose bodies are still open; chunk.append always adds to
        // the top one, loop, if and unless tags push, and their close tags pop.
        chunk.opstack = new Stack();
        chunk.opstack.push(chunk.oproot);
        SectionDispatch dispatch = new SectionDispatch(chunk);
        Sectionizer sectionizer = new Sectionizer(dispatch, fileName);
        sectionizer.strict = opt.strict;
        sectionizer.sectionize(contents);
        // Popping the root must leave the stack empty; anything left is an unclosed loop, if or
        // unless.
        chunk.opstack.pop();
        assertSyntax(chunk.opstack.empty(), (fileName != null) ? ("Not all tags in " + fileName + " have been propery closed.") : "Not all tags in chunk have been properly closed.");
        // The slave's own tree is replaced by the master's, which holds the slave tree at its
        // tmpl_slave tags; the master compiles in the slave's scope, or in a namespace beneath it
        // when tmpl_master named one.
        if (chunk.master != null) {
            Identifier subscope;
            if (chunk.masterNamespace != null) {
                subscope = getSubscope(chunk.masterNamespace, chunk.scope);
            } else {
                subscope = chunk.scope;
            }
            // The master goes through readFile and compileChunk like an include, so it counts
            // toward depth and dependencies.
            Chunk masterChunk = compileChunk(readFile(chunk.master, opt), chunk.master, subscope, chunk);
            chunk.oproot = masterChunk.oproot;
        }
        // Chain and depth are restored on return, so later sibling includes start from the same
        // level.
        chain.pop();
        --chunkDepth;
        return chunk;
    }

    /**
     * Receives the Sectionizer's callbacks for one chunk, routing text and each open tag to its
     * handler and checking each close tag against the open operation.
     */
    private class SectionDispatch implements Sectionizer.Dispatch {
        private Chunk chunk;
        
        SectionDispatch(Chunk chunk) {
            this.chunk = chunk;
        }

        public void handleText(Sectionizer.TextSection textSection) {
            chunk.append(new Operation.Text(textSection.text));
        }

        public void handleOpenTag(Sectionizer.OpenTagSection openTagSection) throws TemplateException {
            String tagName = openTagSection.tagName;
            if ("tmpl_var".equals(tagName)) {
                openVar(chunk, openTagSection);
            } else if ("tmpl_loop".equals(tagName)) {
                openLoop(chunk, openTagSection);
            } else if ("tmpl_if".equals(tagName)) {
                openIf(chunk, openTagSection);
            } else if ("tmpl_else".equals(tagName)) {
                openElse(chunk, openTagSection);
            } else if ("tmpl_unless".equals(tagName)) {
                openUnless(chunk, openTagSection);
            } else if ("tmpl_boundary".equals(tagName)) {
                openBoundary(chunk, openTagSection);
            } else if ("tmpl_include".equals(tagName)) {
                openInclude(chunk, openTagSection);
            } else if ("tmpl_master".equals(tagName)) {
                openMaster(chunk, openTagSection);
            } else if ("tmpl_slave".equals(tagName)) {
                openSlave(chunk, openTagSection);
            } else if (opt.strict) {
                throw new InvalidTemplateSyntaxException("Unrecognized tag " + tagName + openTagSection.errorContext());
            }
        }

        public void handleClosedTag(Sectionizer.ClosedTagSection closedTagSection) throws InvalidTemplateSyntaxException {
            String tagName = closedTagSection.tagName;
            String message = "</" + tagName + "> seen without a matching " + tagName + closedTagSection.errorContext();
            // A loop, if or unless close tag must pop an operation of its own kind; a loop close
            // also restores the scope that openLoop replaced.
            if ("tmpl_loop".equals(closedTagSection.tagName)) {
                assertSyntax(chunk.opstack.pop() instanceof Operation.Loop, message);
                chunk.scope = chunk.scope.parent;
            } else if ("tmpl_if".equals(closedTagSection.tagName)) {
                assertSyntax(chunk.opstack.pop() instanceof Operation.If, message);
            } else if ("tmpl_unless".equals(closedTagSection.tagName)) {
                assertSyntax(chunk.opstack.pop() instanceof Operation.Unless, message);
            } else if (opt.strict) {
                throw new InvalidTemplateSyntaxException("Unrecognized close tag " + closedTagSection.tagName + closedTagSection.errorContext());
            }
            // The chunk's root must still be on the stack after any close tag.
            assertSyntax(!chunk.opstack.empty(), "Closed tag " + tagName + " without a preceding open tag" + closedTagSection.errorContext());
        }
    }

    /**
     * Registers the name as a variable in the current scope and appends a Var operation; names are
     * lowercased unless case-sensitive, so NAME and name are one identifier by default.
     */
    void openVar(Chunk chunk, Sectionizer.OpenTagSection openTagSection) throws InvalidTemplateSyntaxException {
        String name = openTagSection.props.getName();
        if (!opt.caseSensitive) {
            name = name.toLowerCase();
        }
        Identifier identifier = chunk.scope.get(name);
        // openLoop registers loops and getSubscope registers namespaces. A var may
        // not reuse either name.
        if (identifier != null && (identifier.type == Identifier.TYPE_LOOP || identifier.type == Identifier.TYPE_NAMESPACE)) {
            throw new InvalidTemplateSyntaxException("Identifier " + name + " identifies a namespace" + openTagSection.errorContext());
        }
        // A name first seen by tmpl_if or tmpl_unless is turned into a variable when it is later
        // printed.
        if (identifier == null || identifier.type != Identifier.TYPE_VAR) {
            chunk.scope.put(name, TemplateLoader.VARIABLE);
        }
        String value = openTagSection.props.get("escape");
        boolean htmlEscape = false;
        boolean urlEscape = false;
        // escape: absent, empty or 0 means none; html or 1 means HTML escaping; url means URL
        // escaping; the words ignore case, so HTML works; any other value fails.
        if (value == null || "".equals(value) || "0".equals(value)) {
            htmlEscape = false;
            urlEscape = false;
        } else if ("html".equalsIgnoreCase(value) || "1".equals(value)) {
            htmlEscape = true;
        } else if ("url".equalsIgnoreCase(value)) {
            urlEscape = true;
        } else {
            throw new InvalidTemplateSyntaxException("Unknown value of escape: " + value + openTagSection.errorContext());
        }
        // null when the tag has no default attribute.
        String defaultValue = openTagSection.props.get("default");
        chunk.append(new Operation.Var(name, defaultValue, htmlEscape, urlEscape));
    }

    /**
     * Appends a Loop and makes it both the open operation and the current scope until its close
     * tag, so names used inside are registered under the loop's identifier, whose parent is the
     * enclosing scope.
     */
    void openLoop(Chunk chunk, Sectionizer.OpenTagSection openTagSection) throws InvalidTemplateSyntaxException {
        String name = openTagSection.props.getName();
        if (!opt.caseSensitive) {
            name = name.toLowerCase();
        }
        Identifier identifier = chunk.scope.get(name);
        if (identifier != null) {
            if (identifier.type == Identifier.TYPE_VAR) {
                throw new InvalidTemplateSyntaxException("Identifier " + name + " already used as a variable" + openTagSection.errorContext());
            }
            if (identifier.type == Identifier.TYPE_NAMESPACE) {
                throw new InvalidTemplateSyntaxException("Identifier " + name + " already used as a namespace" + openTagSection.errorContext());
            }
        }
        // A name first seen as a conditional becomes a loop, as openVar turns it into a variable.
        if (identifier == null || identifier.type == Identifier.TYPE_COND) {
            identifier = new Identifier(Identifier.TYPE_LOOP, name);
            identifier.parent = chunk.scope;
            chunk.scope.put(name, identifier);
        }
        Operation.Loop loop = new Operation.Loop(name);
        chunk.append(loop);
        chunk.opstack.push(loop);
        chunk.scope = identifier;
    }

    /**
     * Only a namespace name is refused; a name already known as a variable or loop keeps that
     * type, and only a new name is marked conditional.
     */
    void openIf(Chunk chunk, Sectionizer.OpenTagSection openTagSection) throws InvalidTemplateSyntaxException {
        String name = openTagSection.props.getName();
        if (!opt.caseSensitive) {
            name = name.toLowerCase();
        }
        Identifier identifier = chunk.scope.get(name);
        if (identifier != null && identifier.type == Identifier.TYPE_NAMESPACE) {
            throw new InvalidTemplateSyntaxException("Identifier " + name + " already used as namespace" + openTagSection.errorContext());
        }
        if (identifier == null) {
            chunk.scope.put(name, TemplateLoader.CONDITIONAL);
        }
        Operation.If ifOperation = new Operation.If(name);
        chunk.append(ifOperation);
        chunk.opstack.push(ifOperation);
    }

    /**
     * Marks the innermost open operation as being in its else branch; if that operation is not an
     * If, the cast fails and the tag is refused.
     */
    void openElse(Chunk chunk, Sectionizer.OpenTagSection openTagSection) throws InvalidTemplateSyntaxException {
        Operation.If anIf;
        try {
            anIf = (Operation.If) chunk.opstack.peek();
        } catch (ClassCastException ex) {
            throw new InvalidTemplateSyntaxException("tmpl_else found outside of tmpl_if" + openTagSection.errorContext());
        }
        anIf.setSeenElse();
    }

    /**
     * Same registration rules as openIf, but pushes an Unless, which only a tmpl_unless close tag
     * may pop.
     */
    void openUnless(Chunk chunk, Sectionizer.OpenTagSection openTagSection) throws InvalidTemplateSyntaxException {
        String name = openTagSection.props.getName();
        if (!opt.caseSensitive) {
            name = name.toLowerCase();
        }
        Identifier identifier = chunk.scope.get(name);
        if (identifier != null && identifier.type == Identifier.TYPE_NAMESPACE) {
            throw new InvalidTemplateSyntaxException("Identifier " + name + " already used as namespace" + openTagSection.errorContext());
        }
        if (identifier == null) {
            chunk.scope.put(name, TemplateLoader.CONDITIONAL);
        }
        Operation.Unless unless = new Operation.Unless(name);
        chunk.append(unless);
        chunk.opstack.push(unless);
    }

    void openBoundary(Chunk chunk, Sectionizer.OpenTagSection openTagSection) {
        // Indexes start at 1 for the first boundary anywhere in the compilation, including
        // included and master files.
        int index = ++boundaryCount;
        chunk.append(new Operation.Boundary(index));
    }

    /**
     * Resolves the file relative to the including file, refuses it if it is on the chain, compiles
     * it in the current scope or a named namespace beneath it, and appends its tree inside a
     * WithNamespace, whose namespace is null when none was given.
     */
    void openInclude(Chunk chunk, Sectionizer.OpenTagSection openTagSection) throws TemplateException {
        if (opt.noIncludes) {
            throw new InvalidTemplateSyntaxException("Includes are not allowed;" + openTagSection.errorContext());
        }
        String filename = findFile(openTagSection.props.getName(), opt.templatePath, chunk.fileName);
        // Only the files enclosing this include count, the slave of a master among them, so a file
        // may be included side by side any number of times.
        if (chain.contains(filename)) {
            throw new TemplateException("Reference to template " + filename + " from within itself" + openTagSection.errorContext());
        }
        String namespace = openTagSection.props.get("namespace");
        // An empty namespace attribute behaves as no namespace.
        if ("".equals(namespace)) {
            namespace = null;
        }
        Identifier subscope;
        if (namespace != null) {
            subscope = getSubscope(namespace, chunk.scope);
            // Params are bound under the folded name, so the runner must look it up by that name.
            namespace = subscope.name;
        } else {
            subscope = chunk.scope;
        }
        Chunk includedChunk;
        // Read failures of the included file come back as TemplateException; compile errors inside
        // it pass through unchanged.
        try {
            includedChunk = compileChunk(readFile(filename, opt), filename, subscope, null);
        } catch (IOException ex) {
            throw new TemplateException(ex);
        }
        chunk.append(new Operation.WithNamespace(namespace, includedChunk.oproot));
    }

    /**
     * Only records the master's path, resolved relative to this chunk's file, and its optional
     * namespace; compileChunk compiles the master once this chunk's text is done. A chunk accepts
     * one tmpl_master.
     */
    void openMaster(Chunk chunk, Sectionizer.OpenTagSection openTagSection) throws TemplateException {
        if (opt.noIncludes) {
            throw new InvalidTemplateSyntaxException("Master templates are not allowed;" + openTagSection.errorContext());
        }
        if (chunk.master != null) {
            throw new InvalidTemplateSyntaxException("Found <tmpl_master> in a template that already has a master" + openTagSection.errorContext());
        }
        chunk.master = findFile(openTagSection.props.getName(), opt.templatePath, chunk.fileName);
        String namespace = openTagSection.props.get("namespace");
        if (namespace != null && !namespace.equals("")) {
            chunk.masterNamespace = namespace;
        }
    }

    void openSlave(Chunk chunk, Sectionizer.OpenTagSection openTagSection) throws InvalidTemplateSyntaxException {
        // Allowed only in a chunk compiled as a master; each tmpl_slave inserts the same slave
        // tree, run in the slave's scope.
        assertSyntax(chunk.slave != null, "tmpl_slave found outside a master" + openTagSection.errorContext());
        chunk.append(new Operation.WithScope(chunk.slave.scope, chunk.slave.oproot));
    }

    /**
     * Returns the namespace identifier for childName under parent, creating and registering it on
     * first use, so a namespace named twice shares one scope; a name already used as a variable,
     * loop or conditional is refused.
     */
    private Identifier getSubscope(String childName, Identifier parent) throws InvalidTemplateSyntaxException {
        if (!opt.caseSensitive) {
            childName = childName.toLowerCase();
        }
        Identifier identifier = parent.get(childName);
        if (identifier != null && identifier.type != Identifier.TYPE_NAMESPACE) {
            throw new InvalidTemplateSyntaxException("Identifier " + childName + " already in use");
        }
        if (identifier == null) {
            identifier = new Identifier(Identifier.TYPE_NAMESPACE, childName);
            identifier.parent = parent;
            parent.put(childName, identifier);
        }
        return identifier;
    }

    static void assertSyntax(boolean condition, String message) throws InvalidTemplateSyntaxException {
        if (!condition) {
            throw new InvalidTemplateSyntaxException(message);
        }
    }

    /**
     * Compilation state of one piece of text; scope and opstack change as tags open and close, and
     * master and masterNamespace are set by tmpl_master.
     */
    static class Chunk {
        String contents;
        String fileName;
        int parsePosition = 0;
        String master;
        String masterNamespace;
        Chunk slave;
        Operation oproot;
        Identifier scope;
        Stack opstack;

        /**
         * Adds to the body of the innermost open operation; compileChunk keeps the root on opstack
         * while sectionizing, so the stack is not empty here.
         */
        public void append(Operation operation) {
            ((Operation) opstack.peek()).getAppender().append(operation);
        }
    }
}
