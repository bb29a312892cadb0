/*
 * Binds a Java object to a native commandos configuration handler: the public constructor
 * allocates and owns the native object and connects it to this instance,
 * onPushDeviceCommandosConfiguration forwards to it, and delete or finalize free it once while
 * owned.
 */
package nl.peldevel.service_tool_async;

/**
 * Wraps a native commandos configuration request handler whose onPushDeviceCommandosConfiguration calls are passed to this Java object. swigCPtr holds the
 * native address, and swigCMemOwn says whether this object must free it.
 */
public class PushDeviceCommandosConfigurationHandlerProxy {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  protected PushDeviceCommandosConfigurationHandlerProxy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(PushDeviceCommandosConfigurationHandlerProxy obj) {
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
        // Ownership is cleared before the native free and the address zeroed after it, so a later
        // delete or finalize finds 0 and does nothing.
        swigCMemOwn = false;
        ServiceToolLibJNI.delete_PushDeviceCommandosConfigurationHandlerProxy(swigCPtr);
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
    ServiceToolLibJNI.PushDeviceCommandosConfigurationHandlerProxy_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    ServiceToolLibJNI.PushDeviceCommandosConfigurationHandlerProxy_change_ownership(this, swigCPtr, true);
  }

  public PushDeviceCommandosConfigurationHandlerProxy() {
    // Passing true marks the newly allocated object as owned, so delete or finalize will free it.
    this(ServiceToolLibJNI.new_PushDeviceCommandosConfigurationHandlerProxy(), true);
    ServiceToolLibJNI.PushDeviceCommandosConfigurationHandlerProxy_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  /**
   * Passes all five arguments through unchanged, in order, with the address and this.
   */
  public void onPushDeviceCommandosConfiguration(int successSections, int failureSections, int nrTimedOutSections, int nrSectionsDeleted, short a) {
    ServiceToolLibJNI.PushDeviceCommandosConfigurationHandlerProxy_onPushDeviceCommandosConfiguration(swigCPtr, this, successSections, failureSections, nrTimedOutSections, nrSectionsDeleted, a);
  }

}
