// Stand-in for the Facebook SDK (com.facebook): an object of the Facebook graph.
package com.facebook.model;

public interface GraphObject {
	<T extends GraphObject> T cast(Class<T> graphObjectClass);
}
