package com.torlelor.ThunderandLighting;

// SKELETON: the download-cache issue gives this its behaviour.
interface AudioCacheControl {
}
