/*
 * Links a Java object to a native OBD configuration handler: the public constructor allocates and
 * owns the native object and registers this instance with it, onPushOBDConfiguration calls the
 * native function with the address and this, and delete, which finalize also runs, frees the
 * native object only while swigCMemOwn is set.
 */
package nl.peldevel.service_tool_async;

/**
 * Wraps a native OBD configuration request handler whose onPushOBDConfiguration calls are passed to this Java object. swigCPtr holds the
 * native address, and swigCMemOwn says whether this object must free it.
 */
public class PushOBDConfigurationHandlerProxy {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  protected PushOBDConfigurationHandlerProxy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(PushOBDConfigurationHandlerProxy obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // Once the address is 0 delete does nothing, so a repeated call changes nothing.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ServiceToolLibJNI.delete_PushOBDConfigurationHandlerProxy(swigCPtr);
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
    ServiceToolLibJNI.PushOBDConfigurationHandlerProxy_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    ServiceToolLibJNI.PushOBDConfigurationHandlerProxy_change_ownership(this, swigCPtr, true);
  }

  public PushOBDConfigurationHandlerProxy() {
    // The new native object starts out owned, and the address and ownership flag are handed on to
    // director_connect.
    this(ServiceToolLibJNI.new_PushOBDConfigurationHandlerProxy(), true);
    ServiceToolLibJNI.PushOBDConfigurationHandlerProxy_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void onPushOBDConfiguration() {
    ServiceToolLibJNI.PushOBDConfigurationHandlerProxy_onPushOBDConfiguration(swigCPtr, this);
  }

}
