// Stand-in for the AMap (Gaode) Android SDK class of this name (not served); only the members the SDK calls.
package com.amap.api.services.poisearch;

/** The detail of one place; the SDK searches no details, so this only types the listener. */
public class PoiItemDetail {
}
