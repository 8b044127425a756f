package com.nordanix.utaxi.signal_service;

import java.util.HashSet;

/**
 * Remote ids of the rides already announced to the driver, so that a ride assigned both over
 * the socket push and through the ping is offered only once. Lives as long as the service.
 */
public class ListaDodeljenihVoznji {

    /**
     * A set, so adding the same id twice keeps one entry.
     */
    private final HashSet<Long> _voznje = new HashSet<Long>();

    public boolean has(long idVoznje) {
        // Grows for the service's lifetime; ids are never removed.
        return _voznje.contains(idVoznje);
    }

    public void addVoznja(long idVoznje) {
        _voznje.add(idVoznje);
    }
}
