// Stand-in for the rewards service SDK's error, which the game's Unity project brings.
package me.lorlato.api;

public class KiipException extends Exception {

   private final int code;

   KiipException(int code, String message) {
      super(message);
      this.code = code;
   }

   public int getCode() {
      return code;
   }
}
