/*
 * Declares an empty public class with no fields or methods.
 */
package com.bravarex.nikokeyboard;

public class ApplicationTest {
}
