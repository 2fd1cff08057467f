/*
 * Kinds of request body, each holding the media type string that getType returns.
 */
package fr.fendazo.fgl.launcher.request;

public enum BodyType {
   JSON("application/json");

   private final String type;

   BodyType(String type) {
	  this.type = type;
   }

   public String getType() {
	  return this.type;
   }
}
