/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;

/** Event type 0: the model became the breakdown of the symbol. */
public class ModelChangeEvent {

    private final int eventType;
    private final MTSymbolHeader symbol;
    private final MTEdgeHeader edge;

    public ModelChangeEvent(int eventType, MTSymbolHeader symbol, MTEdgeHeader edge) {
        this.eventType = eventType;
        this.symbol = symbol;
        this.edge = edge;
    }

    public int getEventType() {
        return eventType;
    }

    public MTSymbolHeader getSymbol() {
        return symbol;
    }

    public MTEdgeHeader getEdge() {
        return edge;
    }
}
