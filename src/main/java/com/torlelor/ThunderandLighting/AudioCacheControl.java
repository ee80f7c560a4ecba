package com.torlelor.ThunderandLighting;

/**
 * The cache control that AudioCacheService offers. Nothing calls through this type (the screen
 * uses the bound service itself), so it names no operation.
 */
interface AudioCacheControl {
}
