/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.type.rule;

public interface ModelingRules {
}
