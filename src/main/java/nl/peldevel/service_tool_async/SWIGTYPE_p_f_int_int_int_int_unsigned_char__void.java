/*
 * Holds an opaque native address with no ownership or cleanup; getCPtr turns null into 0, and the
 * no-argument constructor leaves the address at 0.
 */
package nl.peldevel.service_tool_async;

public class SWIGTYPE_p_f_int_int_int_int_unsigned_char__void {
  private transient long swigCPtr;

  protected SWIGTYPE_p_f_int_int_int_int_unsigned_char__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_int_int_int_int_unsigned_char__void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_int_int_int_int_unsigned_char__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
