/*
 * Holds the changeable API base URL and the fixed app identifier.
 */
package com.melberix.libnetwork

object NetWorkConstants {

    var BASE_URL = "https://tz.app.example/";

    const val APP_ID = "102";
}
