/* Stand-in for the host application's UI library: the application cannot be had here. */
package se.pelrabex.mt.tools.text;

import se.sawano.java.text.AlphanumericComparator;

/** Natural order, "A2" before "A10", from the alphanumeric-comparator package. */
public class AlphaNumComparator extends AlphanumericComparator {
}
