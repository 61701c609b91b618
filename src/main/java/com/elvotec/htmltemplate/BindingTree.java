package com.elvotec.htmltemplate;

import java.util.HashMap;

/**
 * Stores name bindings for a Loop.
 *
 */

class BindingTree {
    /**
     * Names bound at this level; parent and scope stay null until assigned.
     */
    HashMap valueMap = new HashMap();
    BindingTree parent = null;
    Identifier scope = null;
}
