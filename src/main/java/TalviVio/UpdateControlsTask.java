/*
 * Runnable wrapper that calls the adjuster's updateControls when run, so the refresh can be posted
 * to another thread or queue.
 */
package TalviVio;

class UpdateControlsTask implements Runnable
{
	final CompositeAdjuster adjuster;
	
	UpdateControlsTask(CompositeAdjuster adjuster)
	{
		this.adjuster = adjuster;
	}
	
	public void run()
	{
		adjuster.updateControls();
	}
}
