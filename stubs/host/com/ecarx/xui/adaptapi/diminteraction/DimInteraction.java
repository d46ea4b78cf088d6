// Stand-in for the cluster adapter SDK's entry class (car system jar, absent here): the app loads it only to find the SDK's class loader.
package com.ecarx.xui.adaptapi.diminteraction;

public class DimInteraction {
}
