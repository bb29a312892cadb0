/*
 * Keeps a native device configuration handler alive alongside this Java object: the public
 * constructor allocates it, owns it and connects it to this instance, onPushDeviceConfiguration
 * forwards its five arguments to the native function, and delete, also reached from finalize,
 * frees the handler only while swigCMemOwn is set before zeroing swigCPtr.
 */
package nl.peldevel.service_tool_async;

/**
 * Wraps a native device configuration request handler whose onPushDeviceConfiguration calls are passed to this Java object. swigCPtr holds the
 * native address, and swigCMemOwn says whether this object must free it.
 */
public class PushDeviceConfigurationHandlerProxy {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  protected PushDeviceConfigurationHandlerProxy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(PushDeviceConfigurationHandlerProxy obj) {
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
        ServiceToolLibJNI.delete_PushDeviceConfigurationHandlerProxy(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    // Ownership goes first, so delete then just zeroes the address and the native object stays
    // allocated.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    ServiceToolLibJNI.PushDeviceConfigurationHandlerProxy_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    // Ownership is taken back, so delete and finalize free the native object again, and the native
    // side is told with true.
    swigCMemOwn = true;
    ServiceToolLibJNI.PushDeviceConfigurationHandlerProxy_change_ownership(this, swigCPtr, true);
  }

  public PushDeviceConfigurationHandlerProxy() {
    this(ServiceToolLibJNI.new_PushDeviceConfigurationHandlerProxy(), true);
    ServiceToolLibJNI.PushDeviceConfigurationHandlerProxy_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void onPushDeviceConfiguration(int successSections, int failureSections, int nrTimedOutSections, int nrSectionsDeleted, short a) {
    ServiceToolLibJNI.PushDeviceConfigurationHandlerProxy_onPushDeviceConfiguration(swigCPtr, this, successSections, failureSections, nrTimedOutSections, nrSectionsDeleted, a);
  }

}
