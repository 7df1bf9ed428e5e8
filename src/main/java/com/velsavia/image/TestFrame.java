package com.velsavia.image;

import com.velsavia.util.ImageOrganiserFrame;

/**
 * Test frame for the image grid.
 */
class TestFrame extends ImageOrganiserFrame
{
    TestFrame()
    {
        super("Image Grid Test",
              "com/velsavia/image/ImageGrid");
        // The frame's only content is the inherited scroll pane; the status and action overrides
        // below do nothing.
        this.add(this.getScrollPane());
    }

    /**
     * Do nothing.
     */
    @Override
    public synchronized void showStatus()
    {
    }

    /**
     * Do nothing.
     * @param message the status message
     */
    @Override
    public void showStatus(final String message)
    {
    }

    /**
     * Do nothing.
     */
    @Override
    public void doIt()
    {
    }

}
