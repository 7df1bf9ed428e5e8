package com.velsavia.apps.convert;

/**
 * Thread to start a send from the pending list.
 * <p>
 * The constructor adds the sender to the list of waiting sends. When run, this thread waits
 * for the current send to complete, then starts the next waiting send.
 */
class SendQueueThread extends Thread
{
	final DicomSendFrame owner;

    /**
     * Queuing happens in the constructor, under the list's lock; the sender is not started until
     * run() takes it from the list.
     */
    SendQueueThread(final DicomSendFrame owner, final ImageSender sender)
    {
    	super();

    	this.owner = owner;
        this.setName(this.getClass().getSimpleName());

        // Every queued send runs at minimum priority.
        sender.setPriority(MIN_PRIORITY);

        synchronized (this.owner.pendingSends)
        {
        	this.owner.showStatus("image send queued");
            this.owner.pendingSends.add(sender);
        }
    }

	@Override
	public void run()
    {
		// Waits for the send in progress to finish; an interrupt is reported as an error, but the
		// next send is still started.
		if (this.owner.sendWorker != null && this.owner.sendWorker.isAlive())
        {
			try
            {
				this.owner.sendWorker.join();
			}
			catch (InterruptedException e)
            {
				this.owner.showError("send failed: " + e.getMessage());
			}
        }

		if (this.owner.pendingSends != null && this.owner.pendingSends.size() > 0)
        {
			synchronized (this.owner.pendingSends)
            {
				// Takes the head of the list, so sends start in the order they were queued.
				ImageSender thisSend = this.owner.pendingSends.remove(0);
				thisSend.start();
                // Recorded so the next queue thread waits for this send.
                this.owner.sendWorker = thisSend;
                this.owner.showStatus("send job started ...");
			}
		}
	}
}
