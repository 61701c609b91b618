/*
 * Holds the settings read while loading and rendering templates: caching, parameter checks, case
 * folding, strictness, include limits, the search path, the file encoding and the filters applied
 * while reading files. Fields are package-private, so the loader reads them directly while outside
 * code uses the getters and setters. Text filters sit in two parallel lists, one of filters and
 * one of the ids handed back to callers, so a filter can later be removed by id.
 */
package com.elvotec.htmltemplate;

import java.util.ArrayList;

/**
 * Sets the options for creating and processing a template.
 * This object is mutable; you must not change this object while any template
 * is currently using it, either during loading or in rendering.
 */
public class TemplateOptions {

    /**
     * Shared instance used whenever loading gets null options, so changing it changes the defaults
     * for every such call.
     */
    static TemplateOptions defaultOptions = new TemplateOptions();
    boolean cache = false;
    boolean blindCache = false;
    boolean dieOnBadParams = true;
    boolean loopContextVars = true;
    boolean globalVars = true;
    /**
     * When false, names from tags are lowercased during compilation.
     */
    boolean caseSensitive = false;
    /**
     * Strict compilation rejects unknown open and close tags.
     */
    boolean strict = true;
    /**
     * 0 or less means no depth limit.
     */
    int maxIncludeDepth = 10;
    boolean noIncludes = false;
    /**
     * Searched in order before the including file's directory and the working directory; null
     * skips this step.
     */
    String[] templatePath = null;
    /**
     * null decodes files with the platform default charset.
     */
    String encoding;
    TemplateIoFilter ioFilter = null;
    /**
     * Index i here matches index i in filterIds; both stay null until the first filter is added.
     */
    ArrayList textFilters = null;
    ArrayList filterIds = null;
    /**
     * Ids start at 1 and only increase, so a removed filter's id is not handed out again.
     */
    int nextFilterId = 1;

    public TemplateOptions() {
    }

    public boolean getCache() {
        return cache;
    }

    public boolean getBlindCache() {
        return blindCache;
    }

    public boolean getDieOnBadParams() {
        return dieOnBadParams;
    }

    public boolean getLoopContextVars() {
        return loopContextVars;
    }

    public boolean getGlobalVars() {
        return globalVars;
    }

    public boolean getCaseSensitive() {
        return caseSensitive;
    }

    public boolean getStrict() {
        return strict;
    }

    public int getMaxIncludeDepth() {
        return maxIncludeDepth;
    }

    public boolean getNoIncludes() {
        return noIncludes;
    }

    public String[] getTemplatePath() {
        return templatePath;
    }

    public String getEncoding() {
        return encoding;
    }

    public TemplateIoFilter getIoFilter() {
        return ioFilter;
    }

    public void setCache(boolean cache) {
        this.cache = cache;
    }

    public void setBlindCache(boolean blindCache) {
        this.blindCache = blindCache;
    }

    public void setDieOnBadParams(boolean setting) {
        this.dieOnBadParams = setting;
    }

    public void setLoopContextVars(boolean setting) {
        this.loopContextVars = setting;
    }

    public void setGlobalVars(boolean setting) {
        this.globalVars = setting;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public void setMaxIncludeDepth(int maxIncludeDepth) {
        this.maxIncludeDepth = maxIncludeDepth;
    }

    public void setNoIncludes(boolean noIncludes) {
        this.noIncludes = noIncludes;
    }

    public void setTemplatePath(String[] templatePath) {
        this.templatePath = templatePath;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setIoFilter(TemplateIoFilter ioFilter) {
        this.ioFilter = ioFilter;
    }

    /**
     * Adds a filter of the template text,
     * returning an ID that can be used to remove the filter with removeTextFilter().
     */
    public int addTextFilter(TemplateTextFilter filter) {
        if (textFilters == null) {
            textFilters = new ArrayList();
            filterIds = new ArrayList();
        }
        int filterId = nextFilterId++;
        textFilters.add(filter);
        filterIds.add(new Integer(filterId));
        return filterId;
    }

    /**
     * Removes a filter by ID. Returns the found filter, or null if no filter could be found.
     */
    public TemplateTextFilter removeTextFilter(int filterId) {
        if (filterIds == null) {
            return null;
        }
        int count = filterIds.size();
        // Removing the same index from both lists keeps them aligned and leaves the other filters
        // in their order.
        for (int i = 0; i < count; ++i) {
            if (((Integer)filterIds.get(i)).intValue() == filterId) {
                TemplateTextFilter filter = (TemplateTextFilter) textFilters.get(i);
                textFilters.remove(i);
                filterIds.remove(i);
                return filter;
            }
        }
        return null;
    }

}
