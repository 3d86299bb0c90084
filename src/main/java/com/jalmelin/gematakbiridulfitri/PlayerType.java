package com.jalmelin.gematakbiridulfitri;

/** How tracks are played: streamed from their source, or from a downloaded copy. */
public enum PlayerType {STREAM, DOWNLOAD}
