/*
 * Checks that the sidebar tree follows store changes made outside it: added, removed and renamed
 * models, new breakdowns, a new current language and a closing repository. The store is changed
 * from the test thread and the tree catches up later on the event dispatch thread, so most checks
 * poll with waitFor instead of asserting at once. Each test starts with the Processes family
 * expanded.
 */
package se.pelrabex.tree.sidebar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static se.pelrabex.tree.Trees.path;
import static se.pelrabex.tree.Trees.waitFor;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.host.MemoryStore;

/** The sidebar follows the changes in the store. */
class StoreEventsTest {

    private final SidebarFixture fixture = new SidebarFixture();
    /**
     * The fixture's own store, so changes made here reach the bound sidebar.
     */
    private final MemoryStore store = fixture.store;

    @BeforeEach
    void bind() {
        fixture.bind();
        fixture.expand("Processes");
    }

    @AfterEach
    void dispose() {
        fixture.dispose();
    }

    @Test
    void anAddedModelAppearsSortedUnderItsTypeAndOnceWhenTheTypeLoadsLater() {
        fixture.expand("Processes", "Process");
        store.addModel(store.model("Plan").getType(), "A3", "Check");
        // The order is natural rather than plain string order: A3 falls between A2 and A10.
        waitFor(() -> fixture.labels("Processes", "Process").equals(List.of("A2 Plan", "A3 Check", "A10 Ship", "B1 Approve")));

        // Activity has not loaded yet, so Count must show once when it loads, and not once from
        // the event and again from the load.
        store.addModel(store.model("Pick").getType(), "C0", "Count");
        fixture.expand("Processes", "Activity");
        assertEquals(List.of("C0 Count", "C1 Pick", "C2 Pack"), fixture.labels("Processes", "Activity"));
    }

    @Test
    void aRemovedModelDisappearsAndTheLastOneOfATypeLeavesItALeaf() throws Exception {
        fixture.expand("Processes", "Process");
        store.model("Plan").remove();
        waitFor(() -> fixture.labels("Processes", "Process").equals(List.of("A10 Ship", "B1 Approve")));

        fixture.expand("Maps");
        store.model("Map of places").remove();
        // Removing the only Map model turns its type into a leaf.
        waitFor(() -> fixture.tree.getModel().isLeaf(path(fixture.tree.getModel(), "Maps", "Map").getLastPathComponent()));
    }

    @Test
    void aRenamedModelMovesToItsPlace() throws Exception {
        fixture.expand("Charts");
        fixture.expand("Charts", "Chart");
        assertEquals(List.of("Costs", "Sales"), fixture.labels("Charts", "Chart"));
        MTModel costs = store.model("Costs").expand();
        costs.setTitle("Taxes");
        costs.save();
        // Renamed from Costs to Taxes, the model now sorts after Sales.
        waitFor(() -> fixture.labels("Charts", "Chart").equals(List.of("Sales", "Taxes")));
    }

    @Test
    void aRenamedBreakdownStaysUnderItsParentModel() throws Exception {
        // Breakdowns must be on for Pick to show under Ship; the rename then has to reach both of
        // Pick's rows.
        fixture.showBreakdowns();
        fixture.expand("Processes");
        fixture.expand("Processes", "Activity");
        fixture.expand("Processes", "Process");
        fixture.expand("Processes", "Process", "A10 Ship");
        MTModel pick = store.model("Pick").expand();
        pick.setTitle("Pick up");
        pick.save();
        waitFor(() -> fixture.labels("Processes", "Activity").equals(List.of("C1 Pick up", "C2 Pack")));
        assertEquals(List.of("C1 Pick up"), fixture.labels("Processes", "Process", "A10 Ship"));
    }

    @Test
    void aNewBreakdownAppearsUnderTheModelsHoldingItsSymbol() {
        fixture.expand("Processes", "Process");
        fixture.expand("Processes", "Flow");
        // The symbol Flow one added to Plan is broken down into the Flow one model, which then
        // shows under Plan.
        store.breakDown(store.addSymbol("Flow one", store.model("Plan")), store.model("Flow one"));
        waitFor(() -> fixture.labels("Processes", "Process", "A2 Plan").equals(List.of("F1 Flow one")));
    }

    @Test
    void aNewCurrentLanguageSortsTheModelsByItsTitles() {
        MTLanguage svenska = store.addLanguage("Svenska");
        store.model("Sales").setTitle(svenska, "Intakter");
        store.model("Costs").setTitle(svenska, "Kostnader");
        fixture.expand("Charts");
        fixture.expand("Charts", "Chart");
        store.setCurrentLanguage(svenska);
        // Once the language is current, the rows show the titles set for it and are sorted by
        // them.
        waitFor(() -> fixture.labels("Charts", "Chart").equals(List.of("Intakter", "Kostnader")));
    }

    @Test
    void aClosingRepositoryEmptiesTheTreeUntilAWorkspaceOpens() {
        // Closing empties the root at once, so no wait is needed; opening a workspace reloads it
        // in the background, hence the wait.
        store.closeRepository();
        assertEquals(List.of(), fixture.labels());
        store.openWorkspace();
        waitFor(() -> fixture.labels().equals(List.of("Processes", "Charts", "Maps")));
        fixture.expand("Processes");
        fixture.expand("Processes", "Activity");
        assertEquals(List.of("C1 Pick", "C2 Pack"), fixture.labels("Processes", "Activity"));
    }
}
