package com.velsavia.apps.jim;

/**
 * A view with handles that the user grabs and drags to change what it shows, such as an MPRPanel
 * with the handles of its field of view.
 */
interface HasHandles
{
    /**
     * Gets the handles of the view.
     *
     * @return the handles, or null if they have not been made yet.
     */
    MPRHandle[] getHandles();

    /**
     * Makes a handle the one being dragged.
     *
     * @param handle the handle grabbed.
     */
    void setActiveHandle(MPRHandle handle);

    /**
     * Applies the drag of the active handle.
     *
     * @param drop true when the handle is dropped, false while it is being dragged.
     */
    void applyDrag(boolean drop);

    /**
     * Shows a status message.
     *
     * @param statusText the message.
     */
    void showStatus(String statusText);

    /**
     * Clears the status message.
     */
    void clearStatus();
} // interface HasHandles
