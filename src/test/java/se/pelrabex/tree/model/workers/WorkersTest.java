/*
 * Tests the background workers that remove a model and change a model's type, using an in-memory
 * store and a shell whose frame title ends with the opened model's title. Each worker is started
 * on the event dispatch thread right after its model is opened. In that same task the test checks
 * that the shell no longer shows the model, then waits outside it for the background part to
 * finish.
 */
package se.pelrabex.tree.model.workers;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.tree.Trees.dialog;
import static se.pelrabex.tree.Trees.edt;
import static se.pelrabex.tree.Trees.waitFor;

import java.awt.Frame;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.host.HostShell;
import se.pelrabex.host.MemoryModel;
import se.pelrabex.host.MemoryStore;
import se.pelrabex.tree.Trees;
import se.pelrabex.tree.sidebar.SidebarFixture;

class WorkersTest {

    private final MemoryStore store = MemoryStore.read(Trees.REPOSITORY);
    private final HostShell shell = new HostShell();
    /**
     * Shared with RemoveModelWorker: the test adds the model before the worker starts and the
     * worker empties the set when done, which is what the waits watch; it is concurrent because
     * both threads touch it.
     */
    private final Set<MTModelHeader> pending = ConcurrentHashMap.newKeySet();

    private String shellTitle() {
        return ((Frame) shell.getShellFrame()).getTitle();
    }

    private void remove(MemoryModel model, boolean alsoRemoveObjects) {
        pending.add(model);
        edt(() -> {
            shell.open(model);
            new RemoveModelWorker(model, shell, pending, alsoRemoveObjects).execute();
            // The check runs in the same event dispatch task as execute, so the model has to be
            // closed right away, before any background step runs.
            assertFalse(shellTitle().endsWith(model.getTitle()));
        });
    }

    @Test
    void removeModelClosesAndRemovesItAndWhenAskedTheSymbolsUsedInNoOtherModel() throws Exception {
        MemoryModel ship = store.model("Ship");
        // Own is held only by Ship, while Shared is also held by Plan; with alsoRemoveObjects
        // true, Own goes with Ship and Shared is kept.
        MTSymbolHeader own = store.addSymbol("Own", ship);
        MTSymbolHeader shared = store.addSymbol("Shared", ship, store.model("Plan"));
        remove(ship, true);
        waitFor(pending::isEmpty);
        assertThrows(IllegalArgumentException.class, () -> store.model("Ship"));
        assertEquals(List.of(shared), store.model("Plan").findSymbolHeaders());
        assertDoesNotThrow(shared::lock, "the kept symbol's lock is released");
        // Own's remove returns false because the removal of Ship already took it.
        assertFalse(own.remove());

        MemoryModel pick = store.model("Pick");
        MTSymbolHeader pickOwn = store.addSymbol("Pick's own", pick);
        // With false, Pick's own symbol outlives the model and can still be removed afterwards.
        remove(pick, false);
        waitFor(pending::isEmpty);
        assertThrows(IllegalArgumentException.class, () -> store.model("Pick"));
        assertTrue(pickOwn.remove());
    }

    @Test
    void aRefusedRemovalShowsTheErrorDialogLeavesThePendingSetAndReleasesTheModelsLock() throws Exception {
        // The store refuses Approve's removal, so the worker shows the error dialog and the model
        // keeps its title.
        remove(store.model("Approve"), true);
        waitFor(() -> dialog("Could not remove model") != null);
        assertTrue(pending.isEmpty());
        edt(() -> dialog("Could not remove model").dispose());
        assertEquals("Approve", store.model("Approve").getTitle());

        MemoryModel ship = store.model("Ship");
        // A symbol of Ship locked by another holder makes the removal fail; the model's own lock
        // must still be released, which the later lock call checks.
        store.addSymbol("Held by another user", ship).lock();
        remove(ship, true);
        waitFor(() -> dialog("Could not remove model") != null);
        edt(() -> dialog("Could not remove model").dispose());
        assertDoesNotThrow(ship::lock, "the model's lock is released");
    }

    @Test
    void setModelTypeClosesTheModelAndSavesItUnderItsNewType() {
        SidebarFixture fixture = new SidebarFixture().bind();
        fixture.expand("Processes");
        fixture.expand("Processes", "Process");
        fixture.expand("Processes", "Activity");
        MemoryModel plan = fixture.store.model("Plan");
        edt(() -> {
            fixture.shell.open(plan);
            // Plan gets Pick's type, Activity.
            new SetModelTypeWorker(plan, fixture.store.model("Pick").getType(), fixture.shell).execute();
            assertFalse(((Frame) fixture.shell.getShellFrame()).getTitle().endsWith("Plan"));
        });
        // Plan then leaves Process and sorts under Activity by its code, A2 before C1.
        waitFor(() -> fixture.labels("Processes", "Activity").equals(List.of("A2 Plan", "C1 Pick", "C2 Pack")));
        assertEquals(List.of("A10 Ship", "B1 Approve"), fixture.labels("Processes", "Process"));
        fixture.dispose();
    }
}
