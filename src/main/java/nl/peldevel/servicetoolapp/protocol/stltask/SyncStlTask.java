/*
 * Base for tasks whose reply comes back directly from the library call, so handleResponse is
 * sealed to throw and isAsync is fixed to false; subclasses handle the answer inside
 * executeRequest.
 */
package nl.peldevel.servicetoolapp.protocol.stltask;

public abstract class SyncStlTask extends StlTask
{
    public SyncStlTask(final String device)
    {
        super(device);
    }

    @Override
    public final void handleResponse(String serializedResponse)
    {
        throw new UnsupportedOperationException("This cannot be called on an STL SyncTask, Sync calls should call the callback in the request function, since a direct answer is provided by the STL!");
    }

    @Override
    public final boolean isAsync()
    {
        return false;
    }
}
