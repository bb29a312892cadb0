/*
 * Holds the native address of a cached configuration handler together with an ownership flag; the
 * public constructor creates and links the native object, onPushCachedConfiguration forwards the
 * message to it, and delete, also run by finalize, frees it only while owned, then zeroes the
 * address so later calls skip the free.
 */
package nl.peldevel.service_tool_async;

/**
 * Wraps a native cached configuration request handler whose onPushCachedConfiguration calls are passed to this Java object. swigCPtr holds the
 * native address, and swigCMemOwn says whether this object must free it.
 */
public class PushCachedConfigurationHandlerProxy {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  /**
   * Wraps an existing address; with cMemoryOwn false, delete never frees it.
   */
  protected PushCachedConfigurationHandlerProxy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(PushCachedConfigurationHandlerProxy obj) {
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
        ServiceToolLibJNI.delete_PushCachedConfigurationHandlerProxy(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    // Clearing ownership first makes the following delete drop the address without freeing the
    // native object.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    ServiceToolLibJNI.PushCachedConfigurationHandlerProxy_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    ServiceToolLibJNI.PushCachedConfigurationHandlerProxy_change_ownership(this, swigCPtr, true);
  }

  public PushCachedConfigurationHandlerProxy() {
    this(ServiceToolLibJNI.new_PushCachedConfigurationHandlerProxy(), true);
    ServiceToolLibJNI.PushCachedConfigurationHandlerProxy_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void onPushCachedConfiguration(String message) {
    ServiceToolLibJNI.PushCachedConfigurationHandlerProxy_onPushCachedConfiguration(swigCPtr, this, message);
  }

}
