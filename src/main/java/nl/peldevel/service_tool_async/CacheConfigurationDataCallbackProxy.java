/*
 * Pairs this Java object with a native callback object: the public constructor allocates the
 * native side, owning it, and connects it back to this instance; onCacheConfigurationData forwards
 * its arguments with the native address; delete, called directly or from finalize, frees the
 * native side only while swigCMemOwn is set, then clears swigCPtr.
 */
package nl.peldevel.service_tool_async;

/**
 * Wraps a native configuration cache callback whose onCacheConfigurationData calls are passed to this Java object. swigCPtr holds the
 * native address, and swigCMemOwn says whether this object must free it.
 */
public class CacheConfigurationDataCallbackProxy {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  protected CacheConfigurationDataCallbackProxy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CacheConfigurationDataCallbackProxy obj) {
    // A null proxy yields address 0.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // The flag is cleared before the native free and the address zeroed after, so a second
        // delete, as from finalize after an explicit call, does nothing.
        swigCMemOwn = false;
        ServiceToolLibJNI.delete_CacheConfigurationDataCallbackProxy(swigCPtr);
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
    ServiceToolLibJNI.CacheConfigurationDataCallbackProxy_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    ServiceToolLibJNI.CacheConfigurationDataCallbackProxy_change_ownership(this, swigCPtr, true);
  }

  public CacheConfigurationDataCallbackProxy() {
    this(ServiceToolLibJNI.new_CacheConfigurationDataCallbackProxy(), true);
    ServiceToolLibJNI.CacheConfigurationDataCallbackProxy_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void onCacheConfigurationData(byte[] s, long offset, long length, String message) {
    ServiceToolLibJNI.CacheConfigurationDataCallbackProxy_onCacheConfigurationData(swigCPtr, this, s, offset, length, message);
  }

}
