/*
 * Stand-in for the maker's framework class com.fs.dev.model.Modeler, which no registry serves:
 * the base of the export record models, which write one record as a line of fixed-width fields.
 */
package com.fs.dev.model;

import java.io.IOException;
import java.io.Writer;

public abstract class Modeler {
    public Modeler() {
    }

    public Modeler(String delimiter) {
    }

    /** The record as text, as it is written. */
    public abstract String serializeToText();

    public void writeTo(Writer writer) throws IOException {
        writer.write(serializeToText());
    }

    /**
     * The value fitted to the width. kind 0: text, cut or padded with blanks on the right; else
     * a number, kept from the right and padded with zeros on the left.
     */
    protected String checkLength(String value, int width, int kind) {
        String text = value == null ? "" : value;
        if (text.length() >= width) {
            return kind == 0 ? text.substring(0, width) : text.substring(text.length() - width);
        }
        String pad = (kind == 0 ? " " : "0").repeat(width - text.length());
        return kind == 0 ? text + pad : pad + text;
    }
}
