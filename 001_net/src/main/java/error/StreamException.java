/*
 * Final FilterException subtype for malformed stream data, with an optional message.
 */
package error;

public final class StreamException extends FilterException {
   static final long serialVersionUID = -3387516993124221023L;

   public StreamException() {
      super();
   }

   public StreamException(String msg) {
      super(msg);
   }
}
