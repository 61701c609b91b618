/*
 * Tests the Params container, both built in code through set, makeLoop and makeRow and parsed from
 * a text form of braces, brackets and words. Each is rendered into one page compiled from a
 * string, which uses a variable, a loop and an include under the box namespace. page() rewrites
 * box.tmpl in the temporary folder and uses that folder as the template path.
 */
package com.elvotec.htmltemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Params built in code or read from text, handed to a template.
 */
public class ParamsTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The include uses a namespace, so "box" has to hold a nested Params.
   */
  static final String PAGE = "<tmpl_var title>:<tmpl_loop items><tmpl_var n>;</tmpl_loop>"
      + "<tmpl_include box.tmpl namespace=box>";

  Template page() throws Exception {
    File box = new File(folder.getRoot(), "box.tmpl");
    FileOutputStream out = new FileOutputStream(box);
    out.write("[<tmpl_var v>]".getBytes("UTF-8"));
    out.close();
    TemplateOptions to = new TemplateOptions();
    to.setTemplatePath(new String[] {folder.getRoot().getPath()});
    return Template.fromString(PAGE, to);
  }

  @Test
  public void paramsBuiltInCodeFillATemplate() throws Exception {
    Params p = new Params().set("title", "T").set("box", new Params().set("v", "V"));
    Params.Loop loop = p.makeLoop("items");
    loop.makeRow().set("n", "1");
    Params row = new Params();
    // The array holds name/value pairs. The odd-length array at 350 is rejected.
    row.set(new String[] {"n", "2"});
    loop.makeRow(row);
    // Calling makeLoop again on "items" adds to the same list, giving three rows.
    p.makeLoop("items").makeRow().set("n", "3");
    assertEquals(3, ((ArrayList) p.get("items")).size());
    assertEquals("T:1;2;3;[V]", page().param(p).output());
    try {
      row.set(new String[] {"n"});
      fail();
    } catch (IllegalArgumentException e) {
      // expected
    }
  }

  @Test
  public void paramsReadFromTextFillATemplate() throws Exception {
    // A quoted value keeps the other kind of quote inside it. A bare word ends at whitespace, so
    // <b> is stored as it is and, with no escape, printed raw.
    Params p = Params.readFromString("{ title \"a 'b'\"\n items [ {n 'x \"y\"'} {n <b>} ] box { v w } }");
    assertEquals("a 'b'", p.get("title"));
    assertEquals(Arrays.asList(new Params[] {new Params().set("n", "x \"y\""), new Params().set("n", "<b>")}),
        p.get("items"));
    assertEquals("a 'b':x \"y\";<b>;[w]", page().param(p).output());

    File f = new File(folder.getRoot(), "page.params");
    FileOutputStream out = new FileOutputStream(f);
    out.write("{\n  title T\n  items []\n}\n".getBytes("UTF-8"));
    out.close();
    // An empty loop prints nothing, and box is not set, so it renders as "[]".
    assertEquals("T:[]", page().param(Params.readFromFile(f.getPath())).output());
  }

  @Test
  public void commasSeparateItemsAndBareWordsTakeAnyMark() throws Exception {
    // Commas between entries are optional. Bare words may contain $, & and non-ASCII letters.
    Params p = Params.readFromString("{ items [ {n 1}, {n 2} ], price $5, team R&D, city Z\u00fcrich }");
    assertEquals(Arrays.asList(new Params[] {new Params().set("n", "1"), new Params().set("n", "2")}),
        p.get("items"));
    assertEquals("$5", p.get("price"));
    assertEquals("R&D", p.get("team"));
    assertEquals("Z\u00fcrich", p.get("city"));
  }
}
