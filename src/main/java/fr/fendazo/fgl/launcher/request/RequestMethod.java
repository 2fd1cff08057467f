/*
 * HTTP methods a request can use, each holding the verb string that getMethod returns; only GET
 * and POST exist.
 */
package fr.fendazo.fgl.launcher.request;

public enum RequestMethod {
   GET("GET"),
   POST("POST");

   private final String method;

   RequestMethod(String method) {
	  this.method = method;
   }

   public String getMethod() {
	  return this.method;
   }
}
