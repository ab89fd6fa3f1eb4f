/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.ui;

import java.util.List;

import javax.swing.Action;

import se.pelrabex.extensions.store.MTModelHeader;

/** Gives the actions that the application offers for a model. */
public interface ModelingActionProvider {

    List<Action> getActions(MTModelHeader model);
}
