/*
 * Holds an opaque native address that this class never frees or deletes. getCPtr returns 0 for
 * null, which is also what the no-argument constructor stores.
 */
package nl.peldevel.service_tool_async;

public class SWIGTYPE_p_f_p_q_const__unsigned_char_unsigned_int_unsigned_int_unsigned_int__void {
  private transient long swigCPtr;

  protected SWIGTYPE_p_f_p_q_const__unsigned_char_unsigned_int_unsigned_int_unsigned_int__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_p_q_const__unsigned_char_unsigned_int_unsigned_int_unsigned_int__void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_p_q_const__unsigned_char_unsigned_int_unsigned_int_unsigned_int__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
