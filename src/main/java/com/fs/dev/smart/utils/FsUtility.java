package com.fs.dev.smart.utils;

/** Comparison, arithmetic and date helpers that the programs call through fsutil. */
public class FsUtility {
}
