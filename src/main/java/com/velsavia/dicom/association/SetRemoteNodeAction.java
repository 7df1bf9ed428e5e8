package com.velsavia.dicom.association;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Notifies the Local Application Entity that the remote node selection has changed.
 */
class SetRemoteNodeAction
        implements ActionListener
{
    private final DicomNode node;
    final NodeList2 owner;

    /**
     * Instantiates a new set remote node action.
     *
     * @param owner the owner
     * @param node  the node
     */
    SetRemoteNodeAction(NodeList2 owner, DicomNode node)
    {
        this.owner = owner;
        this.node = node;
    }

    public void actionPerformed(ActionEvent ev)
    {
        if (this.owner.localEntity instanceof LocalApplicationEntity)
            ((LocalApplicationEntity)this.owner.localEntity).setRemoteNode(this.node);
    } // actionPerformed()
}
