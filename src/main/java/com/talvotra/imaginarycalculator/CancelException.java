/*
 * A checked exception that checkCancel throws to abort a running calculation.
 */
package com.talvotra.imaginarycalculator;

public class CancelException extends Exception {
}
