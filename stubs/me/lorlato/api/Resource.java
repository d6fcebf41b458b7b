// Stand-in for what the rewards service sends back to show: a fullscreen promo or a notification.
package me.lorlato.api;

public class Resource {

   final boolean fullscreen;
   final String title;

   Resource(boolean fullscreen, String title) {
      this.fullscreen = fullscreen;
      this.title = title;
   }

   @Override
   public String toString() {
      return (fullscreen ? "fullscreen " : "notification ") + title;
   }
}
