/*
 * Stand-in for the maker's framework formatter behind the programs' bformat field, which no
 * registry serves: formats dates and decimals by pattern.
 */
package com.fs.bean.util;

public class BeanFormat {
}
