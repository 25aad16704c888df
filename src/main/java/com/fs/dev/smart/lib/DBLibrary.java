package com.fs.dev.smart.lib;

/** Database look-ups shared by the programs (dblib): settings, calendar, log sequences. */
public class DBLibrary {
}
