package com.velsavia.apps.synthetic;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Listens for mouse releases on a slider and triggers a synthesis.
 */
class SynthesiserMouseListener extends MouseAdapter {

    /** The parent <code>ImageSynthesisFrame</code>. */
    private final ImageSynthesisFrame owner;

    /**
     * Constructor.
     *
     * @param owner the parent <code>ImageSynthesisFrame</code>.
     */
    SynthesiserMouseListener(ImageSynthesisFrame owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // Synthesis is requested once, on release, rather than for every step of a drag.
        owner.synthesise(true);
    }
}
