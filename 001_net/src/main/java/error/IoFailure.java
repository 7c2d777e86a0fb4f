/*
 * IOException subtype carrying an optional message and no cause.
 */
package error;

import java.io.IOException;

public class IoFailure extends IOException {
   public IoFailure() {
      super();
   }

   public IoFailure(String msg) {
      super(msg);
   }
}
