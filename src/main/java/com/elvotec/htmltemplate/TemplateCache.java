package com.elvotec.htmltemplate;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

/**
 * Caches compiled templates by their resolved path.
 */
class TemplateCache {
  /**
   * Every access locks this map's own monitor.
   */
  private static HashMap cacheMap;

  static {
    cacheMap = new HashMap();
  }

  /**
   * The resolved path of each name getCompiled was given, so remove finds the entry by that name.
   * It is guarded by cacheMap's monitor.
   */
  private static HashMap pathMap = new HashMap();


  /**
   * A class for storing the information in the cache.
   */
  private static class CacheElement {
    CompiledTemplate template;
    long creationStamp; // used to compare against the dependencies
    boolean dropped; // set when a failed first load removed this element from the map

    void load(String path, TemplateOptions opts)
        throws TemplateException,IOException {
      template = TemplateLoader.loadFile(path, opts);
      // The stamp is taken once loading has finished.
      creationStamp = new Date().getTime();
    }

    /**
     * Returns true if there is a newer version of one of the dependencies
     * in existence.
     */
    boolean needsUpdate() {
      String[] dependencies = template.getDependencies();
      for (int i=0;i<dependencies.length;i++) {
        // File.lastModified returns 0 for a missing file, so a deleted dependency never forces a
        // reload.
        if (new File(dependencies[i]).lastModified() > creationStamp) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Gets a compiled template using the cache.
   */
  static CompiledTemplate getCompiled(String template, TemplateOptions opts)
      throws TemplateException,IOException {
    if(opts == null) opts = TemplateOptions.defaultOptions;

    // The key is the resolved path, so different names resolving to the same file share one entry.
    String path = TemplateLoader.findFile(template, opts.templatePath);
    CacheElement ce;			// CacheElement
    boolean load = false; // true if this thread needs to do the loading


    /* The first block only holds the map lock long enough to get or create
     * the CacheElement for the path, so every thread uses the same element.
     * The second block, locked on the element, makes sure only one thread
     * loads the template while the others wait for it.
     */
    synchronized(cacheMap) {
      pathMap.put(template, path);
      ce = (CacheElement) cacheMap.get(path);
      if (ce == null) {
        ce = new CacheElement();
        cacheMap.put(path, ce);
        load = true;
      }
    }

    // block used to decide who will/does load
    synchronized(ce) {
      if (load) {
        try {
          ce.load(path, opts);
        } finally {
          // a failed first load leaves no element behind, so the next call loads again
          if (ce.template == null) {
            remove(path);
            ce.dropped = true;
          }
          // wake up threads waiting for this element; they load again if it was dropped
          ce.notifyAll();
        }
      } else if (ce.template == null) {
        // another thread is loading, wait until it is done
        boolean interrupted = false;
        while (ce.template == null) {
          // the first load failed, so this thread loads instead of waiting
          if (ce.dropped) {
            if (interrupted) Thread.currentThread().interrupt();
            ce.load(path, opts);
            break;
          }
          try {
            ce.wait();
          } catch (InterruptedException ie) {
            // Waiting continues until a template is set; the interrupt flag is restored after it.
            interrupted = true;
          }
        }
        if (interrupted) Thread.currentThread().interrupt();

      } else {

        // if the deployer doesn't want an update check don't
        if(!opts.blindCache) {
          // check for template or any of the dependancies changing
          if (ce.needsUpdate()) {
            // Reloads while holding the element lock, so other callers for this path wait until it
            // finishes.
            ce.load(path, opts);
          }
        }
      }
    } // ce synchronized

    return ce.template;
  }

  /**
   * Whacks away everything in the cache.
   */
  static void flush() {
    synchronized (cacheMap) {
      cacheMap.clear();
      pathMap.clear();
    }
  }

  /**
   * Removes a template from the cache, by the name given to getCompiled or by its resolved path.
   */
  static void remove(String template) {
    synchronized (cacheMap) {
      String path = (String) pathMap.get(template);
      cacheMap.remove(path != null ? path : template);
    }
  }
}
