/*
 * Wraps one native direct-channel data callback like the other handler proxies: construction
 * allocates and connects the native object, native code delivers data through
 * onTransferDirectChannelData, which subclasses override, and delete() frees the native object
 * only while swigCMemOwn is true.
 */
package nl.peldevel.service_tool_async;

public class TransferDirectChannelDataCallbackProxy {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  protected TransferDirectChannelDataCallbackProxy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(TransferDirectChannelDataCallbackProxy obj) {
    // A null proxy maps to native address 0.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ServiceToolLibJNI.delete_TransferDirectChannelDataCallbackProxy(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    // Clearing ownership first makes delete() drop the pointer without freeing the native object.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    ServiceToolLibJNI.TransferDirectChannelDataCallbackProxy_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    ServiceToolLibJNI.TransferDirectChannelDataCallbackProxy_change_ownership(this, swigCPtr, true);
  }

  public TransferDirectChannelDataCallbackProxy() {
    this(ServiceToolLibJNI.new_TransferDirectChannelDataCallbackProxy(), true);
    ServiceToolLibJNI.TransferDirectChannelDataCallbackProxy_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void onTransferDirectChannelData(byte[] s, long offset, long length) {
    ServiceToolLibJNI.TransferDirectChannelDataCallbackProxy_onTransferDirectChannelData(swigCPtr, this, s, offset, length);
  }

}
