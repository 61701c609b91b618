/*
 * Tests templates read from files in a fresh temporary folder for each test. They cover lookup by
 * absolute path, by template path and by working directory, along with encodings, stream and text
 * filters, includes, masters and the template cache. The helpers write files, build options whose
 * template path puts a folder that never exists before the temporary root, and check that
 * construction throws a given exception type whose message contains a given fragment. The cache is
 * static and is flushed after every test, so a template compiled in one test is never reused by
 * the next. The cache tests depend on change() pushing a file's modification time forward.
 */
package com.elvotec.htmltemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Templates loaded from files: lookup, reading, includes, masters and the
 * cache.
 */
public class FileTemplateTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The cache belongs to Template, not to an instance, so without this flush the cache tests would
   * see entries left by earlier tests.
   */
  @After
  public void flushCache() {
    Template.flushCache();
  }

  File write(String name, String text) throws IOException {
    return write(name, text, "UTF-8");
  }

  /**
   * The name may hold a subfolder, as in "sub/ns.tmpl", which is why the parent folders are
   * created first.
   */
  File write(String name, String text, String encoding) throws IOException {
    File f = new File(folder.getRoot(), name);
    f.getParentFile().mkdirs();
    OutputStream out = new FileOutputStream(f);
    out.write(text.getBytes(encoding));
    out.close();
    return f;
  }

  /** Rewrites a file and moves its modification time forward, so the cache sees the change. */
  void change(File f, String text) throws IOException {
    // The stamp is taken before the write, which sets the modification time to now. Setting it a
    // minute later keeps it after the earlier write even when both writes land on the same clock
    // tick. Only f.getName() is passed to write, so this works only for files in the root folder.
    long stamp = System.currentTimeMillis() + 60000;
    write(f.getName(), text);
    f.setLastModified(stamp);
  }

  TemplateOptions pathOptions() {
    TemplateOptions to = new TemplateOptions();
    // The first entry is never created, so each lookup by name has to skip it and find the file in
    // the second entry.
    to.setTemplatePath(new String[] {new File(folder.getRoot(), "none").getPath(), folder.getRoot().getPath()});
    return to;
  }

  /**
   * The message is matched as a substring. The type is matched with isInstance, so passing
   * TemplateException.class accepts any subclass. Exceptions that are not TemplateExceptions are
   * not caught and fail the test.
   */
  static void assertFails(String name, TemplateOptions to, Class type, String message) throws Exception {
    try {
      new Template(name, to);
      fail("no error for " + name);
    } catch (TemplateException e) {
      assertTrue(e.toString(), type.isInstance(e) && e.getMessage().contains(message));
    }
  }

  @Test
  public void loadsFilesFromEachPlace() throws Exception {
    File page = write("page.tmpl", "<tmpl_var v>");
    assertEquals("abs", new Template(page.getPath()).param("v", "abs").output());
    assertEquals("path", new Template("page.tmpl", pathOptions()).param("v", "path").output());
    // This path is relative to the JVM's current directory and covers lookup of a plain relative
    // name when no template path is set.
    String relative = Paths.get("").toAbsolutePath().relativize(page.toPath()).toString();
    assertEquals("cwd", new Template(relative).param("v", "cwd").output());
    assertFails("missing.tmpl", pathOptions(), TemplateNotFoundException.class, "Cannot find template missing.tmpl");
    // With null options and an absolute path, the message only has to contain the file name.
    assertFails(new File(folder.getRoot(), "missing.tmpl").getPath(), null, TemplateNotFoundException.class,
        "missing.tmpl");
  }

  @Test
  public void readsWithEncodingAndFilters() throws Exception {
    // The é is written as one ISO-8859-1 byte, and the options' encoding has to match for it to
    // read back unchanged.
    write("latin.tmpl", "caf\u00e9 <tmpl_var v>", "ISO-8859-1");
    TemplateOptions to = pathOptions();
    to.setEncoding("ISO-8859-1");
    // A single read of up to 100 bytes takes in this short file. The filter then appends
    // "|<tmpl_var w>" before parsing, so w becomes a parameter the template accepts.
    to.setIoFilter(new TemplateIoFilter() {
      public InputStream getFilteredStream(InputStream is) throws IOException {
        byte[] b = new byte[100];
        int n = is.read(b);
        return new ByteArrayInputStream((new String(b, 0, n, "ISO-8859-1") + "|<tmpl_var w>").getBytes("ISO-8859-1"));
      }
    });
    // The returned index is kept so the filter can be removed later. The filters run in the order
    // they were added. Upper-casing gives "CAFÉ <TMPL_VAR V>|<TMPL_VAR W>", and mark then turns it
    // into "cafÉ …". The upper-cased tags and names still parse and still match v and w.
    int upper = to.addTextFilter(new TemplateTextFilter() {
      public String transform(String str) {
        return str.toUpperCase();
      }
    });
    TemplateTextFilter mark = new TemplateTextFilter() {
      public String transform(String str) {
        return str.replace("CAF", "caf");
      }
    };
    int second = to.addTextFilter(mark);
    Template t = new Template("latin.tmpl", to);
    t.param("v", "x").param("w", "y");
    assertEquals("caf\u00c9 x|y", t.output());
    // Removing the filter returns it. Removing the same index a second time returns null.
    assertSame(mark, to.removeTextFilter(second));
    assertEquals(null, to.removeTextFilter(second));
    assertEquals("CAF\u00c9 x|y", new Template("latin.tmpl", to).param("v", "x").param("w", "y").output());
    to.removeTextFilter(upper);
    // Once both filters are gone, the text appears exactly as stored in the file.
    assertEquals("caf\u00e9 x|y", new Template("latin.tmpl", to).param("v", "x").param("w", "y").output());
  }

  @Test
  public void syntaxErrorsNameTheFileAndLine() throws Exception {
    File f = write("bad.tmpl", "one\ntwo <tmpl_if a>\n</tmpl_loop>");
    assertFails("bad.tmpl", pathOptions(), InvalidTemplateSyntaxException.class, " at " + f.getPath() + " : 3");
  }

  @Test
  public void includesShareTheScopeOrTakeANamespace() throws Exception {
    // part.tmpl shares the page's names. ns.tmpl reads its names from the map under "box".
    // row.tmpl is included once per loop row and reads that row's n.
    write("page.tmpl", "<tmpl_include part.tmpl>/<tmpl_include name=\"sub/ns.tmpl\" namespace=\"box\">/"
        + "<tmpl_loop l><tmpl_include sub/row.tmpl></tmpl_loop>");
    write("part.tmpl", "[<tmpl_var v>]");
    // inner.tmpl exists only in sub/, so the test expects an include to be found next to the file
    // that includes it.
    write("sub/ns.tmpl", "(<tmpl_var v><tmpl_include inner.tmpl>)");
    write("sub/inner.tmpl", "<tmpl_var w>");
    write("sub/row.tmpl", "<tmpl_var n>;");
    Template t = new Template("page.tmpl", pathOptions());
    // A namespace reports as "NAMESPACE", and the names inside it are reached with a path array.
    assertEquals("NAMESPACE", t.queryVar("box"));
    assertEquals("VAR", t.queryVar(new String[] {"box", "w"}));
    // Trace: part gives "[1]", the box map gives "(2" followed by an empty w and then ")", and the
    // two rows give "a;b;".
    t.param("v", "1").param("box", TemplateTest.row("v", "2"))
        .param("l", Arrays.asList(new Map[] {TemplateTest.row("n", "a"), TemplateTest.row("n", "b")}));
    assertEquals("[1]/(2)/a;b;", t.output());
  }

  @Test
  public void namespacesFollowTheCaseRule() throws Exception {
    write("page.tmpl", "<tmpl_include name=\"part.tmpl\" namespace=\"Box\">");
    write("part.tmpl", "[<tmpl_var v>]");
    // By default the namespace and the names inside it match in any case, so "box" with v and
    // "BOX" with V both work.
    assertEquals("[V]", new Template("page.tmpl", pathOptions()).param("box", TemplateTest.row("v", "V")).output());
    assertEquals("[V]", new Template("page.tmpl", pathOptions()).param("BOX", TemplateTest.row("V", "V")).output());
    TemplateOptions to = pathOptions();
    to.setCaseSensitive(true);
    // With case sensitivity on, the key has to be exactly "Box", as written in the include tag.
    assertEquals("[V]", new Template("page.tmpl", to).param("Box", TemplateTest.row("v", "V")).output());
  }

  @Test
  public void filesRepeatButDoNotIncludeThemselves() throws Exception {
    // Including the same file several times is allowed. Trace: "-" + "a-" + "b-" + "-" gives
    // "-a-b--".
    write("page.tmpl", "<tmpl_include sep.tmpl><tmpl_include list.tmpl><tmpl_include sep.tmpl>");
    write("list.tmpl", "<tmpl_loop l><tmpl_var n><tmpl_include sep.tmpl></tmpl_loop>");
    write("sep.tmpl", "-");
    Template t = new Template("page.tmpl", pathOptions());
    assertEquals("-a-b--", t.param("l", Arrays.asList(new Map[] {TemplateTest.row("n", "a"),
        TemplateTest.row("n", "b")})).output());
    write("self.tmpl", "x<tmpl_include self.tmpl>");
    // a.tmpl includes sep.tmpl before b.tmpl. That puts a harmless repeat before the real cycle a
    // → b → a.
    write("a.tmpl", "<tmpl_include sep.tmpl><tmpl_include b.tmpl>");
    write("b.tmpl", "<tmpl_include a.tmpl>");
    write("layout.tmpl", "<tmpl_slave><tmpl_include slave.tmpl>");
    File slave = write("slave.tmpl", "<tmpl_master layout.tmpl>");
    assertFails("self.tmpl", pathOptions(), TemplateException.class, "from within itself");
    assertFails("a.tmpl", pathOptions(), TemplateException.class, "from within itself");
    // The layout includes the slave that names the layout as its master, so the cycle goes through
    // a master, and the message names the slave's path.
    assertFails("slave.tmpl", pathOptions(), TemplateException.class,
        "Reference to template " + slave.getPath() + " from within itself");
  }

  @Test
  public void includesAreLimited() throws Exception {
    // The chain a → b → c is three files deep. A limit of 2 fails, 3 passes, and 0 passes as well.
    write("a.tmpl", "a<tmpl_include b.tmpl>");
    write("b.tmpl", "b<tmpl_include c.tmpl>");
    write("c.tmpl", "c");
    TemplateOptions to = pathOptions();
    to.setMaxIncludeDepth(2);
    assertFails("a.tmpl", to, InvalidTemplateSyntaxException.class, "Templates nested for more than 2 levels");
    to.setMaxIncludeDepth(3);
    assertEquals("abc", new Template("a.tmpl", to).output());
    to.setMaxIncludeDepth(0);
    assertEquals("abc", new Template("a.tmpl", to).output());
    to.setNoIncludes(true);
    assertFails("a.tmpl", to, InvalidTemplateSyntaxException.class, "Includes are not allowed");
    write("d.tmpl", "<tmpl_include e.tmpl>");
    // The message names the missing included file, not the page that includes it.
    assertFails("d.tmpl", pathOptions(), TemplateNotFoundException.class, "Cannot find template e.tmpl");
  }

  @Test
  public void mastersWrapTheirSlaves() throws Exception {
    // The layout writes the title before and after the slave slot, and the slave's content fills
    // that slot.
    write("layout.tmpl", "<h1><tmpl_var title></h1><tmpl_slave><p><tmpl_var title></p>");
    write("page.tmpl", "<tmpl_master layout.tmpl>body <tmpl_var v>");
    // The text before the master tag also lands in the slot ("page: 1"). The layout reads title
    // from the "lay" namespace, so the output shows L around the body.
    write("nspage.tmpl", "<tmpl_var title>: <tmpl_master layout.tmpl namespace=\"lay\"><tmpl_var v>");
    TemplateOptions to = pathOptions();
    Template t = new Template("page.tmpl", to);
    t.param("title", "T").param("v", "1");
    assertEquals("<h1>T</h1>body 1<p>T</p>", t.output());
    t = new Template("nspage.tmpl", to);
    t.param("title", "page").param("v", "1").param("lay", TemplateTest.row("title", "L"));
    assertEquals("<h1>L</h1>page: 1<p>L</p>", t.output());
    write("lonely.tmpl", "<tmpl_slave>");
    assertFails("lonely.tmpl", to, InvalidTemplateSyntaxException.class, "tmpl_slave found outside a master");
    to.setNoIncludes(true);
    // noIncludes also rejects master tags.
    assertFails("page.tmpl", to, InvalidTemplateSyntaxException.class, "Master templates are not allowed");
  }

  @Test
  public void cacheSharesAndReloadsChangedFiles() throws Exception {
    write("page.tmpl", "<tmpl_var v>|<tmpl_include part.tmpl>");
    File part = write("part.tmpl", "one");
    File page = new File(folder.getRoot(), "page.tmpl");
    TemplateOptions to = pathOptions();
    to.setCache(true);
    // Asking by name and by absolute path returns the same compiled object, so the cache is shared
    // for the same file whichever way it is named.
    CompiledTemplate first = new Template("page.tmpl", to).getCompiled();
    assertSame(first, new Template(page.getPath(), to).getCompiled());
    assertEquals("v|one", new Template("page.tmpl", to).param("v", "v").output());

    // Only the included file has changed, yet the page is rebuilt. v is not set this time, so the
    // output begins with "|".
    change(part, "two");
    assertEquals("|two", new Template("page.tmpl", to).output());
    change(page, "new");
    CompiledTemplate reloaded = new Template("page.tmpl", to).getCompiled();
    assertEquals("new", new Template(reloaded).output());

    // With the blind cache, newer modification times are ignored and the old compiled object stays
    // until it is removed or flushed.
    to.setBlindCache(true);
    change(page, "blind");
    assertSame(reloaded, new Template("page.tmpl", to).getCompiled());
    Template.removeFromCache("page.tmpl");
    assertEquals("blind", new Template("page.tmpl", to).output());
    change(page, "by path");
    Template.removeFromCache(page.getPath());
    assertEquals("by path", new Template("page.tmpl", to).output());
    change(page, "flushed");
    Template.flushCache();
    assertEquals("flushed", new Template("page.tmpl", to).output());

    to.setCache(false);
    // With caching off, every construction compiles again and yields a distinct object.
    assertNotSame(new Template("page.tmpl", to).getCompiled(), new Template("page.tmpl", to).getCompiled());
  }

  /**
   * The timeout catches a hang. The same syntax error is expected on the second try. The rewrite
   * at 261 does not move the time forward, so the fixed file loads here even without a newer
   * modification time.
   */
  @Test(timeout = 10000)
  public void cacheLoadsAgainAfterAFailedLoad() throws Exception {
    write("b.tmpl", "<tmpl_if a>");
    TemplateOptions to = pathOptions();
    to.setCache(true);
    assertFails("b.tmpl", to, InvalidTemplateSyntaxException.class, "Not all tags in");
    assertFails("b.tmpl", to, InvalidTemplateSyntaxException.class, "Not all tags in");
    write("b.tmpl", "<tmpl_if a>A</tmpl_if>");
    assertEquals("A", new Template("b.tmpl", to).param("a", "1").output());
  }

  @Test(timeout = 10000)
  public void cacheWaitersLoadAgainWhenTheFirstLoadFails() throws Exception {
    write("b.tmpl", "<tmpl_if a>");
    final TemplateOptions to = pathOptions();
    to.setCache(true);
    // The threads write these arrays, and the main thread reads them after join(), which makes the
    // writes visible to it.
    final Exception[] errors = new Exception[2];
    final Thread[] threads = new Thread[2];
    for (int i = 0; i < 2; i++) {
      final int n = i;
      threads[i] = new Thread() {
        public void run() {
          try {
            new Template("b.tmpl", to);
          } catch (Exception e) {
            errors[n] = e;
          }
        }
      };
    }
    // the first thread's load goes on once the second waits for the same cache element
    to.setIoFilter(new TemplateIoFilter() {
      // Only the first thread's load pauses here. It starts the second thread and spins until that
      // thread is BLOCKED or WAITING, which is taken as its wait on the same cache entry. The
      // stream comes back unchanged, so the first load then fails on the unclosed tag.
      public InputStream getFilteredStream(InputStream is) {
        if (Thread.currentThread() == threads[0]) {
          threads[1].start();
          while (threads[1].getState() != Thread.State.BLOCKED && threads[1].getState() != Thread.State.WAITING) {
            Thread.yield();
          }
        }
        return is;
      }
    });
    threads[0].start();
    threads[0].join();
    threads[1].join();
    assertTrue(errors[0] instanceof InvalidTemplateSyntaxException);
    // The thread that waited must go on to load by itself and get the same syntax error rather
    // than no error or a hang.
    assertTrue(String.valueOf(errors[1]), errors[1] instanceof InvalidTemplateSyntaxException);
  }
}
