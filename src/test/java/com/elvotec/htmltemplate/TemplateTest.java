/*
 * Tests the template language on templates compiled from strings: escaping, conversion of values
 * to text, loops and their context variables, conditions, nesting errors, boundary parts, queries,
 * parameters and options. row builds the one-entry maps used as loop rows and namespaces, and
 * FileTemplateTest uses it too. assertSyntaxError expects InvalidTemplateSyntaxException with a
 * message fragment, and most calls pass null options. Every test builds its own templates, so
 * tests share no state.
 */
package com.elvotec.htmltemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

/**
 * Templates loaded from strings: variables, loops, conditions, parts,
 * introspection, parameters and options.
 */
public class TemplateTest {

  static Map row(String name, Object value) {
    Map m = new HashMap();
    m.put(name, value);
    return m;
  }

  static TemplateOptions options() {
    return new TemplateOptions();
  }

  static void assertSyntaxError(String text, TemplateOptions to, String message) throws Exception {
    try {
      Template.fromString(text, to);
      fail("no error for " + text);
    } catch (InvalidTemplateSyntaxException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  @Test
  public void rendersVariablesWithEscapesAndDefaults() throws Exception {
    // escape=html and ESCAPE=1 act the same, and the tag also works inside an HTML comment. URL
    // escaping turns spaces into "+", and escape=0 prints the value raw. c is set to "", so its
    // default is not used and it prints empty.
    Template t = Template.fromString("<tmpl_var a escape=html>|<TMPL_VAR a ESCAPE=1>|"
        + "<!-- tmpl_var a escape=url -->|<tmpl_var a escape=0>|<tmpl_var b default=\"none\">|"
        + "<tmpl_var name=c default='x y'>");
    t.param("a", "<a href='x'>\"T&J\" b</a>").param("c", "");
    assertEquals("&lt;a href=&#39;x&#39;&gt;&quot;T&amp;J&quot; b&lt;/a&gt;|"
        + "&lt;a href=&#39;x&#39;&gt;&quot;T&amp;J&quot; b&lt;/a&gt;|"
        + "%3Ca+href%3D%27x%27%3E%22T%26J%22+b%3C%2Fa%3E|<a href='x'>\"T&J\" b</a>|none|",
        t.output());
    assertEquals(t.output(), t.toString());
    // Templates compiled from strings report their location as "<NO-FILE>".
    assertSyntaxError("<tmpl_var a escape=js>", null, "Unknown value of escape: js at <NO-FILE> : 1");
  }

  @Test
  public void valuesAreTurnedIntoStrings() throws Exception {
    Template t = Template.fromString("[<tmpl_var a>][<tmpl_var b>][<tmpl_var c>][<tmpl_var d>]");
    // null and FALSE print as empty, TRUE prints as "true", and the Integer prints its digits.
    t.param("a", null).param("b", Boolean.FALSE).param("c", Boolean.TRUE).param("d", new Integer(5));
    assertEquals("[][][true][5]", t.output());
  }

  @Test
  public void loopsSetTheirContextVariables() throws Exception {
    // Trace over three rows: row 1 is first and odd ("1FOa;"), row 2 is inner ("2Ib;"), and row 3
    // is last and odd ("3LOc;").
    Template t = Template.fromString("<tmpl_loop l><tmpl_var __counter__><tmpl_if __first__>F</tmpl_if>"
        + "<tmpl_if __last__>L</tmpl_if><tmpl_if __odd__>O</tmpl_if><tmpl_if __inner__>I</tmpl_if>"
        + "<tmpl_var v>;</tmpl_loop>");
    t.param("l", Arrays.asList(new Map[] {row("v", "a"), row("v", "b"), row("v", "c")}));
    assertEquals("1FOa;2Ib;3LOc;", t.output());

    TemplateOptions to = options();
    // With context variables off, __counter__ has no value and prints empty.
    to.setLoopContextVars(false);
    t = Template.fromString("<tmpl_loop l>[<tmpl_var __counter__><tmpl_var v>]</tmpl_loop>", to);
    t.param("l", Collections.singletonList(row("v", "a")));
    assertEquals("[a]", t.output());
  }

  @Test
  public void loopsTakeArraysIteratorsAndEnumerations() throws Exception {
    Map[] rows = {row("v", "a"), row("v", "b")};
    Object[] sources = {rows, Arrays.asList(rows).iterator(), new Vector(Arrays.asList(rows)).elements()};
    for (int i = 0; i < sources.length; i++) {
      Template t = Template.fromString("<tmpl_loop l><tmpl_var v></tmpl_loop>");
      t.param("l", sources[i]);
      assertEquals("ab", t.output());
    }
    try {
      // The wrong type is rejected when the parameter is set, not when the template is output.
      Template.fromString("<tmpl_loop l></tmpl_loop>").param("l", "text");
      fail();
    } catch (TemplateException e) {
      assertTrue(e.getMessage().startsWith("Cannot coerce"));
    }
  }

  @Test
  public void nestedLoopsSeeOuterValuesOnlyWithGlobalVars() throws Exception {
    String text = "<tmpl_var t>:<tmpl_loop o><tmpl_var n>(<tmpl_loop i><tmpl_var t><tmpl_var n></tmpl_loop>)"
        + "</tmpl_loop>";
    Map outer = row("n", "1");
    outer.put("i", Arrays.asList(new Map[] {row("n", "x"), new HashMap()}));
    Template t = Template.fromString(text);
    t.param("t", "T").param("o", Collections.singletonList(outer));
    // Trace: the inner rows see t, and the empty second row falls back to the outer n, so "T" +
    // "1(" + "Tx" + "T1" + ")".
    assertEquals("T:1(TxT1)", t.output());

    TemplateOptions to = options();
    to.setGlobalVars(false);
    t = Template.fromString(text, to);
    t.param("t", "T").param("o", Collections.singletonList(outer));
    // Without global variables the inner rows see neither t nor the outer n, so only "x" prints.
    assertEquals("T:1(x)", t.output());
  }

  @Test
  public void conditionsTestValuesBooleansAndLoops() throws Exception {
    // "", "0", null and FALSE are false. "00" counts as true, so "0" is matched as text, not as a
    // number.
    Object[] values = {"", "0", null, Boolean.FALSE, "a", "00", Boolean.TRUE};
    String[] expected = {"FU", "FU", "FU", "FU", "T", "T", "T"};
    for (int i = 0; i < values.length; i++) {
      Template t = Template.fromString("<tmpl_if v>T<tmpl_else>F</tmpl_if><tmpl_unless v>U</tmpl_unless>");
      t.param("v", values[i]);
      assertEquals("value " + values[i], expected[i], t.output());
    }
    assertEquals("FU", Template.fromString("<tmpl_if v>T<tmpl_else>F</tmpl_if><tmpl_unless v>U</tmpl_unless>")
        .output());

    // A loop used as a condition is false when it has no rows.
    String text = "<tmpl_loop l>x</tmpl_loop><tmpl_if l>full<tmpl_else>empty</tmpl_if>";
    assertEquals("empty", Template.fromString(text).param("l", Collections.EMPTY_LIST).output());
    assertEquals("xfull", Template.fromString(text).param("l", Collections.singletonList(new HashMap())).output());
  }

  @Test
  public void conditionAroundTheLoopOfTheSameName() throws Exception {
    // An if and an unless may wrap a loop of the same name without a name clash. With no rows, or
    // with the value unset, only the else branch and the unless branch render.
    String text = "<tmpl_if items><ul><tmpl_loop items><li><tmpl_var n></li></tmpl_loop></ul><tmpl_else>none</tmpl_if>"
        + "<tmpl_unless items>!<tmpl_loop items>x</tmpl_loop></tmpl_unless>";
    assertEquals("<ul><li>x</li></ul>",
        Template.fromString(text).param("items", Collections.singletonList(row("n", "x"))).output());
    assertEquals("none!", Template.fromString(text).param("items", Collections.EMPTY_LIST).output());
    assertEquals("none!", Template.fromString(text).output());
  }

  @Test
  public void malformedNestingIsASyntaxError() throws Exception {
    assertSyntaxError("<tmpl_else>", null, "tmpl_else found outside of tmpl_if");
    assertSyntaxError("<tmpl_if a>1<tmpl_else>2<tmpl_else>3</tmpl_if>", null, "tmpl_else used more than once");
    assertSyntaxError("<tmpl_loop a>1</tmpl_if>", null, "</tmpl_if> seen without a matching tmpl_if");
    assertSyntaxError("\n</tmpl_loop>", null, "at <NO-FILE> : 2");
    assertSyntaxError("<tmpl_unless a>", null, "Not all tags in chunk have been properly closed");
    assertSyntaxError("<tmpl_loop escape=html>", null, "Tag attribute name is required");
    // A name cannot be used both as a variable and as a loop, and the message depends on which use
    // comes first.
    assertSyntaxError("<tmpl_var a><tmpl_loop a></tmpl_loop>", null, "already used as a variable");
    assertSyntaxError("<tmpl_loop a></tmpl_loop><tmpl_var a>", null, "identifies a namespace");
  }

  @Test
  public void partsAreWrittenSingleOrAsRanges() throws Exception {
    // The two boundaries split the template into parts 1 to 3, and -1 as the end means the last
    // part.
    Template t = Template.fromString("a<tmpl_var v><tmpl_boundary>b<tmpl_loop l><tmpl_var v></tmpl_loop>"
        + "<tmpl_boundary>c");
    t.param("v", "1").param("l", Arrays.asList(new Map[] {row("v", "2")}));
    assertEquals("a1", t.output(1));
    assertEquals("b2", t.output(2));
    assertEquals("c", t.output(3));
    assertEquals("a1b2", t.output(1, 2));
    assertEquals("b2c", t.output(2, -1));
    StringWriter w = new StringWriter();
    t.output(w, 3);
    t.output(w, 1, 1);
    t.output(w);
    // Each call appends to the same writer: "c", then "a1", then the whole template "a1b2c".
    assertEquals("ca1a1b2c", w.toString());
    // These ranges start at 0, start past part 3, run backwards, and end past part 3.
    int[][] bad = {{0, 1}, {4, 4}, {3, 2}, {1, 4}};
    for (int i = 0; i < bad.length; i++) {
      try {
        t.output(bad[i][0], bad[i][1]);
        fail("parts " + bad[i][0] + " to " + bad[i][1]);
      } catch (IndexOutOfBoundsException e) {
        // expected
      }
    }
  }

  @Test
  public void queriesDescribeTheNames() throws Exception {
    Template t = Template.fromString("<tmpl_var a><tmpl_if c></tmpl_if><tmpl_loop l><tmpl_var b>"
        + "<tmpl_loop m><tmpl_if d></tmpl_if></tmpl_loop></tmpl_loop>");
    CompiledTemplate c = t.getCompiled();
    // Queries ignore case, and a path array walks from a loop into its nested loop.
    assertEquals("VAR", t.queryVar("A"));
    assertEquals("VAR", c.queryVar("c"));
    assertEquals("LOOP", t.queryVar("l"));
    assertNull(c.queryVar("zz"));
    assertEquals("VAR", t.queryVar(new String[] {"L", "m", "d"}));
    assertEquals("LOOP", c.queryVar(new String[] {"l", "m"}));
    // The loop's names come back in no fixed order, so they are sorted before the comparison.
    String[] names = t.queryLoop("l");
    Arrays.sort(names);
    assertEquals(Arrays.asList(new String[] {"b", "m"}), Arrays.asList(names));
    assertEquals(Arrays.asList(new String[] {"d"}), Arrays.asList(c.queryLoop(new String[] {"l", "m"})));
    // queryLoop returns null for a plain variable and for an unknown name.
    assertNull(t.queryLoop("a"));
    assertNull(c.queryLoop("zz"));
    try {
      c.queryVar(new String[] {"a", "b"});
      fail();
    } catch (TemplateException e) {
      assertEquals("a does not name a namespace.", e.getMessage());
    }
    try {
      t.queryVar(new String[0]);
      fail();
    } catch (TemplateException e) {
      // expected
    }
  }

  @Test
  public void templatesFromOneCompiledKeepTheirOwnParams() throws Exception {
    // Both templates share one compiled object but keep their own parameters. Only two drops the
    // unknown name.
    CompiledTemplate c = Template.fromString("<tmpl_var a>").getCompiled();
    Template one = new Template(c);
    TemplateOptions to = options();
    to.setDieOnBadParams(false);
    Template two = new Template(c, to);
    one.param("a", "1");
    two.param("a", "2").param("unknown", "x");
    assertSame(c, two.getCompiled());
    assertEquals("1", one.output());
    assertEquals("2", two.output());
  }

  @Test
  public void paramsCanBeReadSetAndCleared() throws Exception {
    Template t = Template.fromString("<tmpl_var a><tmpl_if b>B</tmpl_if><tmpl_loop l>x</tmpl_loop>");
    Map m = row("A", "1");
    m.put("b", Boolean.TRUE);
    m.put("l", Collections.singletonList(new HashMap()));
    // Map keys also ignore case. getParam returns Boolean values as text and returns null for
    // loops and unknown names.
    t.param(m);
    assertEquals("1", t.getParam("a"));
    assertEquals("true", t.getParam("B"));
    assertNull(t.getParam("l"));
    assertNull(t.getParam("zz"));
    t.param("l", Collections.singletonList(new HashMap()));
    // The rows from the map and from the second call both render, which gives "xx".
    assertEquals("1Bxx", t.output());
    t.clearParams();
    assertNull(t.getParam("a"));
    assertEquals("", t.output());
  }

  @Test
  public void caseSensitiveKeepsNamesAsWritten() throws Exception {
    assertEquals("v", Template.fromString("<tmpl_var Name>").param("NAME", "v").output());
    TemplateOptions to = options();
    to.setCaseSensitive(true);
    // With case sensitivity on, Name and name are separate parameters, and NAME matches neither.
    Template t = Template.fromString("<tmpl_var Name><tmpl_var name>", to);
    t.param("Name", "A").param("name", "b");
    assertEquals("Ab", t.output());
    try {
      t.param("NAME", "c");
      fail();
    } catch (InvalidTemplateParameterException e) {
      assertEquals("Unknown parameter NAME", e.getMessage());
    }
  }

  @Test
  public void unknownParametersThrowOrAreDropped() throws Exception {
    try {
      Template.fromString("<tmpl_var a>").param("b", "x");
      fail();
    } catch (InvalidTemplateParameterException e) {
      assertEquals("Unknown parameter b", e.getMessage());
    }
    TemplateOptions to = options();
    to.setDieOnBadParams(false);
    // When bad parameters are dropped, the unknown name is ignored silently and later calls still
    // work.
    assertEquals("x", Template.fromString("<tmpl_var a>", to).param("b", "y").param("a", "x").output());
  }

  @Test
  public void strictDecidesOnUnknownAndMalformedTags() throws Exception {
    // Strict mode rejects unknown tags and unclosed tags, giving the line each one starts on.
    assertSyntaxError("a\n<tmpl_foo x>", null, "Unrecognized tag tmpl_foo at <NO-FILE> : 2");
    assertSyntaxError("</tmpl_foo>", null, "Unrecognized close tag tmpl_foo");
    assertSyntaxError("a\n\n<tmpl_var b", null, "Unrecognized or malformed TMPL tag at <NO-FILE> : 3");
    assertSyntaxError("</tmpl_if x>", null, "Unrecognized or malformed TMPL tag");
    TemplateOptions to = options();
    to.setStrict(false);
    // In non-strict mode, unknown tags are removed and malformed ones stay as plain text.
    Template t = Template.fromString("a<tmpl_foo x>b</tmpl_foo>c<tmpl_var v d='e>f<tmpl_var w", to);
    assertEquals("abc<tmpl_var v d='e>f<tmpl_var w", t.output());
  }
}
