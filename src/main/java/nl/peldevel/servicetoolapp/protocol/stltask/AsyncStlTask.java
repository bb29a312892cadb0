/*
 * Base for asynchronous tasks: isAsync is final and always returns true.
 */
package nl.peldevel.servicetoolapp.protocol.stltask;

public abstract class AsyncStlTask extends StlTask
{

    @Override
    public final boolean isAsync()
    {
        return true;
    }

    public AsyncStlTask(String m_deviceId)
    {
        super(m_deviceId);
    }
}
