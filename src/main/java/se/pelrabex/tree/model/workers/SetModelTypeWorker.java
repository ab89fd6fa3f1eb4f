/*
 * Changes a model's type in the background. The constructor closes the model in the shell, and
 * doInBackground expands the header into the full model, sets the type and saves it. done rethrows
 * any failure, remote-change conflicts included, as a RuntimeException on the event dispatch
 * thread.
 */
package se.pelrabex.tree.model.workers;

import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Shell;

public class SetModelTypeWorker extends SwingWorker<Void, Void> {

    private MTModelHeader model;
    private ModelType newType;

    public SetModelTypeWorker(MTModelHeader model, ModelType newType, Shell shell) {
	this.model = model;
	this.newType = newType;

	shell.close(model);
    }

    @Override
    protected final Void doInBackground() throws MTRemoteChangeException {
	MTModel model = this.model.expand();
	model.setType(newType);
	model.save();
	return null;
    }

    @Override
    protected void done() {
	try {
	    get();
	} catch (Exception ex) {
	    throw new RuntimeException(ex);
	}
    }

}
