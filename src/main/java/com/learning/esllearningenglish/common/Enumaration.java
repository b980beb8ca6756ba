/*
 * Repeat modes for playback; AppController holds the current one.
 */
package com.learning.esllearningenglish.common;

public class Enumaration {
    public enum RepreatType {
        None,
        RepeatOne,
        RepeatAll
    }
}
