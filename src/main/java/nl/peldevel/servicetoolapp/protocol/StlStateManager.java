package nl.peldevel.servicetoolapp.protocol;

import nl.peldevel.servicetoolapp.protocol.stltask.StlTask;

/**
 * A task runs only when its allowed states contain the current state or ALL.
 */
public class StlStateManager implements StlStateUpdater
{
	/**
	 * Starts as not connected, so at first only tasks allowing INIT or ALL pass.
	 */
	private STL_STATE current = STL_STATE.INIT;

	/**
	 * Can the given task be executed in the current state?
	 *
	 * @param stlTask The StlTask to execute
	 * @return true if it can be executed
	 */
	public synchronized boolean isStlTaskAllowed(StlTask stlTask)
	{
			for (STL_STATE state : stlTask.getAllowedStates())
			{
				if (state.equals(this.current) || state.equals(STL_STATE.ALL))
				{
					return true;
				}
			}
			return false;

	}

	public synchronized STL_STATE getCurrentState()
	{
		return current;
	}

	@Override
	public synchronized void setCurrentState(STL_STATE newState)
	{
		current = newState;
	}
}
