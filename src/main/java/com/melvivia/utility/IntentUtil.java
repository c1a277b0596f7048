/*
 * Declares an empty class with no fields or methods.
 */
package com.melvivia.utility;

public class IntentUtil {

}
