/*
 * Removes a model from the store off the event dispatch thread, optionally taking along the
 * symbols used by no other model. The constructor closes the model in the shell at once.
 * doInBackground locks the model and each of its symbols before removing anything. done, back on
 * the event dispatch thread, drops the model from the shared pending set and reports a
 * remote-change conflict in a dialog.
 */
package se.pelrabex.tree.model.workers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.ui.Shell;

public class RemoveModelWorker extends SwingWorker<Void, Void> {

    private MTModelHeader model;
    private Set<MTModelHeader> pending;
    private boolean removeObjects;

    public RemoveModelWorker(MTModelHeader model, Shell shell, Set<MTModelHeader> pending, boolean alsoRemoveObjects) {
        this.model = model;
        this.pending = pending;
        this.removeObjects = alsoRemoveObjects;

	shell.close(model);
    }

    @Override
    protected final Void doInBackground() throws MTRemoteChangeException {
	if (removeObjects) {
	    model.lock();
	    Set<MTSymbolHeader> locked = new HashSet<>();
	    try {
	    Set<MTSymbolHeader> toRemove = new HashSet<>();
	    for (MTSymbolHeader symbol : model.findSymbolHeaders()) {
		symbol.lock();
		// Recorded only after lock succeeds, so the finally block releases exactly the locks
		// taken.
		locked.add(symbol);
		// Example: if the only participating ID is 7 and this model's ID is 7, the symbol is
		// queued; with IDs 7 and 9 it is kept.
		List<Long> participatesIn = new ArrayList<>(symbol.findParticipatesInModelIDs().keySet());
		// Only symbols that appear in this model alone are removed with it
		if (participatesIn.size() == 1 && participatesIn.get(0).longValue() == model.getID()) {
		    toRemove.add(symbol);
		}
	    }
	    // Symbols are removed only if the model removal reports success.
	    if (model.remove()) {
		for (MTSymbolHeader symbol : toRemove) {
		    symbol.remove();
		}
	    }
	    } finally {
	    // Every symbol locked above is released, whether removed or not, and the model last.
	    locked.forEach(MTSymbolHeader::releaseLock);
	    model.releaseLock();
	    }
	} else {
	    model.remove();
	}
        return null;
    }

    @Override
    protected void done() {
        try {
	    // Runs before get, so the model leaves pending even when removal failed.
	    pending.remove(model);
	    get();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        } catch (ExecutionException ex) {
	    if (!(ex.getCause() instanceof MTRemoteChangeException)) {
		throw new RuntimeException(ex);
	    }
            ResourceBundle langBundle = ResourceBundle.getBundle("LangBundle", Locale.getDefault());
            JOptionPane.showMessageDialog(null,
		    langBundle.getString("no_remove_for_you_message"),
		    langBundle.getString("no_remove_for_you_title"),
		    JOptionPane.ERROR_MESSAGE);
        }
    }
}
