/*
 * Stand-in for the RangeBar library, which no registry here serves: a small two-pin range bar view
 * with only the members the app calls.
 */
package com.appyvet.rangebar;

public interface IRangeBarFormatter {
    String format(String value);
}
