/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package com.elvotec.htmltemplate;

class TemplateCache$1 {}
