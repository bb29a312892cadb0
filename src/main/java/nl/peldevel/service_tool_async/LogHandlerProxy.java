package nl.peldevel.service_tool_async;

/**
 * Wraps a native log handler whose onLogMessage calls are passed to this Java object. swigCPtr holds the
 * native address, and swigCMemOwn says whether this object must free it.
 */
public class LogHandlerProxy {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  protected LogHandlerProxy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(LogHandlerProxy obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ServiceToolLibJNI.delete_LogHandlerProxy(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    ServiceToolLibJNI.LogHandlerProxy_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    ServiceToolLibJNI.LogHandlerProxy_change_ownership(this, swigCPtr, true);
  }

  public LogHandlerProxy() {
    this(ServiceToolLibJNI.new_LogHandlerProxy(), true);
    ServiceToolLibJNI.LogHandlerProxy_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void onLogMessage(String message) {
    ServiceToolLibJNI.LogHandlerProxy_onLogMessage(swigCPtr, this, message);
  }

}
