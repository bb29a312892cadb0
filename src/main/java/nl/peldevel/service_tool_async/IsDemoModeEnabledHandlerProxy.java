/*
 * Ties a Java object to a native demo mode handler: construction creates and owns the native
 * object and registers this instance with it, onIsDemoModeEnabled calls the native function with
 * the address and this and returns its short result, and delete or finalize release the native
 * object once, and only if this proxy owns it.
 */
package nl.peldevel.service_tool_async;

/**
 * Wraps a native demo mode query handler whose onIsDemoModeEnabled calls are passed to this Java object. swigCPtr holds the
 * native address, and swigCMemOwn says whether this object must free it.
 */
public class IsDemoModeEnabledHandlerProxy {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  protected IsDemoModeEnabledHandlerProxy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(IsDemoModeEnabledHandlerProxy obj) {
    // Null gives address 0.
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
        ServiceToolLibJNI.delete_IsDemoModeEnabledHandlerProxy(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    // Ownership is dropped first, so the delete that follows only clears the address and leaves
    // the native object allocated.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    ServiceToolLibJNI.IsDemoModeEnabledHandlerProxy_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    ServiceToolLibJNI.IsDemoModeEnabledHandlerProxy_change_ownership(this, swigCPtr, true);
  }

  public IsDemoModeEnabledHandlerProxy() {
    this(ServiceToolLibJNI.new_IsDemoModeEnabledHandlerProxy(), true);
    ServiceToolLibJNI.IsDemoModeEnabledHandlerProxy_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public short onIsDemoModeEnabled() {
    return ServiceToolLibJNI.IsDemoModeEnabledHandlerProxy_onIsDemoModeEnabled(swigCPtr, this);
  }

}
