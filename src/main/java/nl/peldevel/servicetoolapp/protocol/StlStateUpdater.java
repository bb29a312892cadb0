package nl.peldevel.servicetoolapp.protocol;

public interface StlStateUpdater
{
	enum STL_STATE
	{
		INIT,		// Not connected
		UNKNOWN, 	// Connected, but the boiler has not been identified yet
		IDLE, 		// Connected and the boiler has been identified
		/**
		 * Used in a task's allowed set to match any current state.
		 */
		ALL,		// This is a specific "state" which means that the task can be executed in all above modes.
	}

	/**
	 * Sets a new STL state.
	 *
	 * @param newState The new STL state
	 */
	void setCurrentState(STL_STATE newState);
}
