/*
 * The two player types; the saved preference falls back to STREAM.
 */
package com.torlelor.ThunderandLighting;

enum PlayerType { STREAM, DOWNLOAD }
