/*
 * Implements TransportController as a no-op: start and stop do nothing, and state always returns
 * one fixed "direct" state.
 */
package ru.zalrirex.simplechat;

final class DirectTransportController implements TransportController {

    @Override
    public void start(String joinLink) {
    }

    @Override
    public void stop() {
    }

    @Override
    public TransportState state() {
        return new TransportState("direct", false, "direct", "", "");
    }
}
