/*
 * Manages a native datapoints configuration handler through its address and an ownership flag: the
 * public constructor creates and owns the native object and links it to this instance,
 * onPushDeviceDatapointsConfiguration forwards its arguments with the address and this, and delete
 * or finalize free the native object only while it is owned.
 */
package nl.peldevel.service_tool_async;

/**
 * Wraps a native datapoints configuration request handler whose onPushDeviceDatapointsConfiguration calls are passed to this Java object. swigCPtr holds the
 * native address, and swigCMemOwn says whether this object must free it.
 */
public class PushDeviceDatapointsConfigurationHandlerProxy {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  protected PushDeviceDatapointsConfigurationHandlerProxy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(PushDeviceDatapointsConfigurationHandlerProxy obj) {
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
        // The flag is cleared before the native free and the address zeroed afterwards, so
        // repeated delete calls, explicit or from finalize, free at most once.
        swigCMemOwn = false;
        ServiceToolLibJNI.delete_PushDeviceDatapointsConfigurationHandlerProxy(swigCPtr);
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
    // After this, delete and finalize leave the native object allocated; change_ownership with
    // false informs the native side.
    ServiceToolLibJNI.PushDeviceDatapointsConfigurationHandlerProxy_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    ServiceToolLibJNI.PushDeviceDatapointsConfigurationHandlerProxy_change_ownership(this, swigCPtr, true);
  }

  public PushDeviceDatapointsConfigurationHandlerProxy() {
    this(ServiceToolLibJNI.new_PushDeviceDatapointsConfigurationHandlerProxy(), true);
    ServiceToolLibJNI.PushDeviceDatapointsConfigurationHandlerProxy_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void onPushDeviceDatapointsConfiguration(int successSections, int failureSections, int nrTimedOutSections, int nrSectionsDeleted, short a) {
    ServiceToolLibJNI.PushDeviceDatapointsConfigurationHandlerProxy_onPushDeviceDatapointsConfiguration(swigCPtr, this, successSections, failureSections, nrTimedOutSections, nrSectionsDeleted, a);
  }

}
