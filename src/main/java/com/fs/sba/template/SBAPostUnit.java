package com.fs.sba.template;

/**
 * The base of the units (steps) that the programs hand work to. A unit takes its parent's
 * context through obtain(parent) or its global bean through setGlobalBean.
 */
public class SBAPostUnit extends SBAPost {
    public SBAPostUnit() {
    }

    public SBAPostUnit(String name) {
        super(name);
    }
}
